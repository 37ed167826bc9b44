/*
 * Handles HTTP requests for a global, project or repository scope parsed from the path info. Every
 * request is checked in three steps: authentication, scope lookup and admin permission. GET passes
 * the scope-relative path and a context map to SgMirrorRenderer. POST runs the JSON command named
 * by the "command" parameter, reading a scheduler snapshot from the body through SgJsonService and
 * calling the Subversion service or the task scheduler. Every POST answers with status 200, and
 * any failure becomes an {"error": ...} object. The poll command streams successive state diffs
 * from the scheduler's per-scope queue, opening the JSON session and obtaining the queue before
 * streaming and releasing both afterwards.
 */
package org.tmatesoft.subgit.stash.web;

import com.atlassian.stash.exception.AuthorisationException;
import com.atlassian.stash.nav.NavBuilder;
import com.atlassian.stash.project.Project;
import com.atlassian.stash.project.ProjectService;
import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.repository.RepositoryService;
import com.atlassian.stash.user.Permission;
import com.atlassian.stash.user.PermissionValidationService;
import com.google.common.base.Strings;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.json.SgJsonService;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTask;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskSchedulerSnapshot;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskState;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.subgit.stash.mirror.svn.SgSubversionService;
import org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorScope;
import org.tmatesoft.subgit.stash.mirror.util.SgLoggerFactory;
import org.tmatesoft.subgit.stash.mirror.util.SgLongPollOptions;

public class SgMirrorServlet extends HttpServlet {

    private final Logger log;

    private final RepositoryService repositoryService;
    private final ProjectService projectService;
    private final PermissionValidationService permissionValidationService;
    private final SgTaskScheduler taskScheduler;
    private final SgSubversionService subversionService;
    private final SgJsonService jsonService;
    private final SgMirrorService mirrorService;
    private final SgMirrorRenderer mirrorRenderer;
    private final NavBuilder navBuilder;

    public SgMirrorServlet(RepositoryService repositoryService, ProjectService projectService,
                           PermissionValidationService permissionValidationService, NavBuilder navBuilder,
                           SgSubversionService subversionService, SgTaskScheduler taskScheduler,
                           SgJsonService jsonService, SgMirrorService mirrorService, SgLoggerFactory loggerFactory,
                           SgMirrorRenderer mirrorRenderer) {
        this.log = loggerFactory.getLogger("servlet");
        this.navBuilder = navBuilder;
        this.mirrorRenderer = mirrorRenderer;

        this.repositoryService = repositoryService;
        this.permissionValidationService = permissionValidationService;
        this.taskScheduler = taskScheduler;
        this.subversionService = subversionService;
        this.jsonService = jsonService;
        this.mirrorService = mirrorService;
        this.projectService = projectService;
    }

    /**
     * params becomes the template context. Passing it non-null to validateAccess makes an
     * unauthenticated user be redirected to login, and it makes getRequestScope store the scope
     * and its object in the map.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map params = new HashMap();

        SgMirrorScope scope = validateAccess(request, response, params);
        if (scope == null) {
            return;
        }

        Object options = mirrorService.createSettings(scope).get(SgMirrorOption.LONG_POLL_OPTIONS);
        params.put(TITLE_LONG_POLL_OPTIONS, options);

        // Only the segments after the scope prefix reach the renderer. For example,
        // /projects/P/repos/r/log becomes ["log"].
        String[] path = getScopePath(scope, getPathParts(request));
        mirrorRenderer.render(scope, params, path, request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The null context makes an unauthenticated POST get a 401 instead of a login redirect.
        SgMirrorScope scope = validateAccess(request, response, null);
        if (scope == null) {
            return;
        }

        String action = request.getParameter(PARAM_COMMAND);

        // The status is set to 200 before dispatch, so failures caught below still reply 200 with
        // an error object. Clients must inspect the JSON body rather than the status code.
        response.setStatus(HttpServletResponse.SC_OK);
        try {
            if (action == null) {
                throw new SgException("Command name parameter missing");
            } else if (SUBVERSION_TREE.equals(action)) {
                doSendSubversionTreeNodes(scope, request, response);
            } else if (TEST_CONNECTION.equals(action)) {
                doTestConnection(scope, request, response);
            } else if (POLL.equals(action)) {
                doPollMirrorState(scope, request, response);
            } else if (UPLOAD_FILE.equals(action)) {
                doReceiveFile(scope, request, response);
            } else if (CANCEL.equals(action)) {
                // The task id to cancel is taken from the snapshot in the request body, and the
                // reply is {"taskId": <result of cancelTask>}.
                SgTaskSchedulerSnapshot snapshot = readSnapshot(scope, request);
                writeObject(scope, Collections.singletonMap("taskId", taskScheduler.cancelTask(scope, snapshot.getTask().getId())), response.getWriter());
            } else {
                // Any other command name is scheduled as a task of that name. Bootstrap carries no
                // data, while every other command takes its data from the snapshot in the body.
                Object data = null;
                if (!BOOTSTRAP.equals(action)) {
                    SgTaskSchedulerSnapshot snapshot = readSnapshot(scope, request);
                    data = snapshot.getData();
                }

                SgTask task = taskScheduler.schedule(scope, action, -1, data);
                // A null task and a REJECTED task are both turned into an SgException, so the
                // client gets the error object from the catch below.
                if (task == null || task.getState() == SgTaskState.REJECTED) {
                    throw new SgException("Failed to schedule task '" + action + "'");
                }

                writeObject(scope, Collections.singletonMap("taskId", task.getId()), response.getWriter());
            }
        } catch (Throwable e) {
            log.info(e.getMessage());

            try {
                writeObject(scope, Collections.singletonMap("error", subversionService.getErrorMessage(e)), response.getWriter());
                response.getWriter().write("\r\n");
            } catch (IOException ex) {
                log.info(ex.getMessage());
            }
        }
    }

    /**
     * The checks run in order: authenticated, then scope resolved (404 if not), then permission
     * (403). A null return means the response has already been committed, so callers must stop.
     */
    @SuppressWarnings("unchecked")
    private SgMirrorScope validateAccess(HttpServletRequest request, HttpServletResponse response, Map ctx) throws IOException {
        try {
            permissionValidationService.validateAuthenticated();
        } catch (AuthorisationException e) {
            if (ctx != null) {
                String url = request.getRequestURL().toString();
                response.sendRedirect(navBuilder.login().next(url).buildRelative());
            } else {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            }
            return null;
        }

        SgMirrorScope scope = getRequestScope(request, ctx);
        if (scope == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return null;
        }

        try {
            validateAccess(scope);

            return scope;
        } catch (AuthorisationException e) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return null;
        }
    }

    /**
     * Parses the leading path segments. For example, ["projects","P","repos","r",...] gives
     * repository scope, ["projects","P"] gives project scope, and any other shape, including an
     * empty path, gives global scope. An unknown project or repository returns null.
     */
    @SuppressWarnings("unchecked")
    private SgMirrorScope getRequestScope(HttpServletRequest request, Map ctx) {
        SgMirrorScope scope = null;

        Object object = null;

        String[] path = getPathParts(request);

        String projectKey = (path.length > 1 && SERVLET_PROJECTS.equalsIgnoreCase(path[0]))
                ? path[1]
                : null;
        // A repository slug is read only when a project key was found and the third segment is
        // "repos".
        String repositorySlug = (projectKey != null && path.length > 3 && SERVLET_REPOS.equalsIgnoreCase(path[2]))
                ? path[3]
                : null;

        if (projectKey != null && repositorySlug != null) {
            Repository repository = repositoryService.getBySlug(projectKey, repositorySlug);
            // A repository without an id is treated the same as one that was not found.
            if (repository != null && repository.getId() != null) {
                scope = SgMirrorScope.forRepository(repository);
                object = repository;
            }
        } else if (projectKey != null) {
            Project project = projectService.getByKey(projectKey);
            if (project != null) {
                scope = SgMirrorScope.forProject(project);
                object = project;
            }
        } else {
            scope = SgMirrorScope.global();
        }

        // The data attribute holds the Repository or Project object, and it is null in global
        // scope.
        if (ctx != null) {
            ctx.put(ATTR_DATA, object);
            ctx.put(ATTR_SCOPE, scope);
        }

        return scope;
    }

    /**
     * The required permission depends on the scope: REPO_ADMIN for a repository, PROJECT_ADMIN for
     * a project and ADMIN for global scope. A failed check throws AuthorisationException, which
     * the caller turns into a 403.
     */
    private void validateAccess(SgMirrorScope scope) {
        if (scope.isRepository()) {
            Repository repository = repositoryService.getById(scope.getRepositoryId());
            if (repository != null) {
                permissionValidationService.validateForRepository(repository, Permission.REPO_ADMIN);
            }
        } else if (scope.isProject()) {
            Project project = projectService.getById(scope.getProjectId());
            if (project != null) {
                permissionValidationService.validateForProject(project, Permission.PROJECT_ADMIN);
            }
        } else if (scope.isGlobal()) {
            permissionValidationService.validateForGlobal(Permission.ADMIN);
        }
    }

    private void doReceiveFile(SgMirrorScope scope, HttpServletRequest request, HttpServletResponse response) {
        boolean fileSent = false;

        try {
            boolean isMultipart = ServletFileUpload.isMultipartContent(request);
            if (!isMultipart) {
                throw new IOException("Unexpected request; multipart expected");
            }

            final DiskFileItemFactory factory = new DiskFileItemFactory();
            final ServletFileUpload upload = new ServletFileUpload(factory);
            // The per-file and whole-request limits are both UPLOAD_FILE_SIZE_LIMIT (10 KiB).
            // Exceeding either raises a FileUploadException, which becomes an errorMessage reply
            // below.
            upload.setFileSizeMax(UPLOAD_FILE_SIZE_LIMIT);
            upload.setSizeMax(UPLOAD_FILE_SIZE_LIMIT);

            try {
                List<FileItem> parsedRequest = upload.parseRequest(request);

                if (parsedRequest != null && parsedRequest.size() > 0) {
                    // Only the first parsed item is used, and any further items are ignored.
                    FileItem item = parsedRequest.get(0);

                    byte[] bytes = item.get();
                    if (bytes != null) {
                        // The uploaded bytes are handed to the scope's storage in exchange for a
                        // key. The client receives that key under "fileName" rather than the
                        // file's own name.
                        final Object toWrite = Collections.singletonMap(FILE_NAME, jsonService.getStorage(scope).exchangeForKey(bytes));
                        writeObject(scope, toWrite, response.getWriter());
                        fileSent = true;
                    }
                }

                // This covers an empty parse result and an item without bytes alike, replying
                // {"errorMessage": "No File Received"}.
                if (!fileSent) {
                    final Object toWrite = Collections.singletonMap(KEY_ERROR_MESSAGE, ERROR_NO_FILE_RECEIVED);
                    writeObject(scope, toWrite, response.getWriter());
                }
            } catch (FileUploadException e) {
                final Object toWrite = Collections.singletonMap(KEY_ERROR_MESSAGE, e.getMessage());
                writeObject(scope, toWrite, response.getWriter());
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * The settings come from the body's snapshot merged with the scope's defaults, and the
     * service's result is serialized unchanged.
     */
    private void doTestConnection(SgMirrorScope scope, HttpServletRequest request, HttpServletResponse response) throws Exception {
        SgSettingsSnapshot settings = readSettings(scope, request);

        Object result = subversionService.testConnection(settings);

        writeObject(scope, result, response.getWriter());
    }

    private void doSendSubversionTreeNodes(SgMirrorScope scope, HttpServletRequest request, HttpServletResponse response) throws Exception {
        SgSettingsSnapshot settings = readSettings(scope, request);

        Object nodes = subversionService.loadNodes(settings);

        writeObject(scope, nodes, response.getWriter());
    }

    /**
     * With long polling the request stays open and streams one JSON diff per queued snapshot until
     * a deadline or a data limit is reached. Without it, the loop runs once and returns after at
     * most one wait.
     */
    private void doPollMirrorState(SgMirrorScope scope, HttpServletRequest request, HttpServletResponse response) throws Exception {
        SgLongPollOptions options = (SgLongPollOptions) mirrorService.createSettings(scope).get(SgMirrorOption.LONG_POLL_OPTIONS);
        // Long polling needs the option to be enabled and the client not to have sent "Connection:
        // close".
        boolean longPolling = options.isEnabled() && !hasConnectionCloseHeader(request);
        // The interval is in seconds. For example, an interval of 30 gives a deadline 30000 ms
        // from now.
        long timeout = options.getInterval() * 1000;

        long timestamp = System.currentTimeMillis();
        long deadline = timestamp + timeout;
        long written = 0;

        BlockingQueue<SgTaskSchedulerSnapshot> queue = taskScheduler.obtainQueue(scope);
        log.debug("poll queue obtained by servlet");

        // An Expires date one second in the past, together with the no-cache headers, keeps
        // proxies and browsers from caching the stream.
        final Date expires = new Date(System.currentTimeMillis() - 1000);
        response.setHeader(HEADER_EXPIRES, formatDate(expires));

        final Date lastModified = new Date();
        response.setHeader(HEADER_LAST_MODIFIED, formatDate(lastModified));
        response.setHeader(HEADER_CACHE_CONTROL, "no-cache, must-revalidate");
        response.setHeader(HEADER_PRAGMA, "no-cache");

        JsonElement previousElement = null;

        jsonService.openSession(scope);
        try {
            boolean channelExpired;

            do {
                SgTaskSchedulerSnapshot snapshot;
                try {
                    // Each wait lasts at least 100 ms. For example, with 20 ms left before the
                    // deadline the poll still waits 100 ms, and the expiry check afterwards then
                    // ends the loop.
                    long waitTime = Math.max(100, deadline - System.currentTimeMillis());
                    log.debug("waiting on poll queue for at most {}ms", waitTime);
                    snapshot = queue.poll(waitTime, TimeUnit.MILLISECONDS);
                    // A shutdown snapshot or a MISSING stage aborts with an SgException. doPost
                    // reports it as an error object, and the finally block below still releases
                    // the queue.
                    if (snapshot != null && snapshot.isShutdown()) {
                        throw new SgException("Add-on has been disabled");
                    }

                    if (snapshot != null) {
                        SgSettingsSnapshot settingsSnapshot = (SgSettingsSnapshot) snapshot.getData();
                        if (settingsSnapshot.get(SgMirrorOption.STAGE) == SgMirrorStage.MISSING) {
                            throw new SgException("This repository no longer exists");
                        }
                    }

                    log.debug("new state obtained from queue");
                } catch (InterruptedException e) {
                    log.error(e.getMessage(), e);
                    Thread.currentThread().interrupt();
                    // The method returns without writing a body; the finally block still releases
                    // the session and the queue.
                    return;
                }

                if (snapshot != null) {
                    // CountingWriter counts the characters of this one diff. Its flush appends a
                    // CRLF only if something was written, separating messages on the stream. Its
                    // close leaves the response writer open for the next iteration.
                    try (CountingWriter writer = new CountingWriter(this, response.getWriter())) {
                        // Each diff is computed against the element returned by the previous
                        // write, so previousElement must be carried across iterations. It starts
                        // as null.
                        JsonElement diff = jsonService.writeDiff(previousElement, snapshot, scope, writer);

                        previousElement = diff;

                        writer.flush();
                        // written accumulates characters, not bytes, and it is compared with
                        // MAX_CHANNEL_DATA.
                        written += writer.getCount();
                    }
                }

                channelExpired = isChannelExpired(written, deadline);
            } while (longPolling && !channelExpired);
        } finally {
            // These releases pair with openSession and obtainQueue above and run on every exit,
            // whether the method returns normally, is interrupted or throws.
            jsonService.releaseSession(scope);
            taskScheduler.releaseQueue(scope);
            log.debug("poll queue released by servlet");
        }
    }


    /**
     * The client's settings from the body get the scope's current settings as defaults, using all
     * options of SgMirrorOption.
     */
    private SgSettingsSnapshot readSettings(SgMirrorScope scope, HttpServletRequest request) throws Exception {
        SgTaskSchedulerSnapshot snapshot = readSnapshot(scope, request);
        SgSettingsSnapshot settingsSnapshot = (SgSettingsSnapshot) snapshot.getData();

        settingsSnapshot.setDefaults(mirrorService.createSettings(scope).snapshot(SgMirrorOption.all()));

        return settingsSnapshot;
    }

    private SgTaskSchedulerSnapshot readSnapshot(SgMirrorScope scope, HttpServletRequest request) throws Exception {
        return (SgTaskSchedulerSnapshot) jsonService.read(request.getReader(), scope, SgTaskSchedulerSnapshot.class);
    }

    private void writeObject(SgMirrorScope scope, Object object, Writer w) throws IOException {
        jsonService.write(object, scope, w);
    }

    /**
     * Each Connection header value is trimmed and compared case-insensitively with "close"; no
     * header at all gives false.
     */
    private static boolean hasConnectionCloseHeader(HttpServletRequest request) {
        final Enumeration<String> theHeaders = request.getHeaders(HEADER_CONNECTION);
        while (theHeaders != null && theHeaders.hasMoreElements()) {
            final String value = theHeaders.nextElement().trim();
            if (VALUE_CONNECTION_CLOSE.equalsIgnoreCase(value)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Both comparisons are strict. For example, with MAX_CHANNEL_DATA at 102400 the channel ends
     * once more than 102400 characters have been written, or once the deadline has passed.
     */
    private static boolean isChannelExpired(long bytesWritten, long deadline) {
        final boolean channelDataLimitReached = bytesWritten > MAX_CHANNEL_DATA;
        final boolean channelExpired = System.currentTimeMillis() > deadline;
        return channelDataLimitReached || channelExpired;
    }

    /**
     * This produces an HTTP-style date in GMT with US day and month names. A new SimpleDateFormat
     * is created per call because that class is not thread-safe.
     */
    private static String formatDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }
    /**
     * The leading slash is dropped and the rest is split on "/". For example, "/projects/A/" gives
     * ["projects","A"], because split discards trailing empty strings. A null, empty or "/" path
     * gives an empty array.
     */
    @NotNull
    private static String[] getPathParts(HttpServletRequest request) {
        String path = request.getPathInfo();

        String[] pathParts;
        if (Strings.isNullOrEmpty(path) || path.equals("/")) {
            pathParts = new String[0];
        } else {
            pathParts = path.substring(1).split("/");
        }

        return pathParts;
    }

    /**
     * Global scope keeps every segment, project scope drops two and repository scope drops four.
     * For example, in repository scope ["projects","P","repos","r","files","x"] becomes
     * ["files","x"]. A path with no segments beyond the prefix gives an empty array.
     */
    @NotNull
    private static String[] getScopePath(SgMirrorScope scope, String[] pathParts) {
        String[] scopePath;

        if (scope.isGlobal() && pathParts.length > 0) {
            scopePath = pathParts;
        } else if (scope.isProject() && pathParts.length > 2) {
            scopePath = new String[pathParts.length - 2];
            System.arraycopy(pathParts, 2, scopePath, 0, scopePath.length);
        } else if (scope.isRepository() && pathParts.length > 4) {
            scopePath = new String[pathParts.length - 4];
            System.arraycopy(pathParts, 4, scopePath, 0, scopePath.length);
        } else {
            scopePath = new String[0];
        }

        return scopePath;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * MAX_CHANNEL_DATA is 102400 characters per poll stream, and UPLOAD_FILE_SIZE_LIMIT is 10240
     * bytes per upload.
     */
    private static final long MAX_CHANNEL_DATA = 100 * 1024;
    private static final long UPLOAD_FILE_SIZE_LIMIT = 10 * 1024;

    private static final String PARAM_COMMAND = "command";

    private static final String SUBVERSION_TREE = "get-subversion-tree";
    private static final String POLL = "poll";
    private static final String TEST_CONNECTION = "test-connection";
    private static final String UPLOAD_FILE = "upload-file";
    private static final String BOOTSTRAP = "bootstrap";
    private static final String CANCEL = "cancel";

    private static final String SERVLET_REPOS = "repos";
    private static final String SERVLET_PROJECTS = "projects";
    private static final String ATTR_SCOPE = "scope";
    private static final String ATTR_DATA = "data";

    private static final String ERROR_NO_FILE_RECEIVED = "No File Received";

    private static final String FILE_NAME = "fileName";
    private static final String KEY_ERROR_MESSAGE = "errorMessage";

    private static final String HEADER_CONNECTION = "Connection";
    private static final String VALUE_CONNECTION_CLOSE = "close";

    private static final String HEADER_EXPIRES = "Expires";
    private static final String HEADER_LAST_MODIFIED = "Last-Modified";
    private static final String HEADER_CACHE_CONTROL = "Cache-Control";
    private static final String HEADER_PRAGMA = "Pragma";

    /**
     * This is the template context key under which doGet stores the scope's long-poll options.
     */
    private static final String TITLE_LONG_POLL_OPTIONS = "longPollOptions";

}
