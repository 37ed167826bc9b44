/*
 * Serves the pages and raw files behind the servlet's GET requests for one mirror scope, choosing
 * the response from the first segment of the scope-relative path. An empty path renders the index
 * template. Info and snapshot render debug templates, and a snapshot page embeds JSON for the next
 * state taken from the scheduler's per-scope queue. Files lists a directory or streams a file
 * under the repository directory, and log streams a log file. Every template goes through
 * renderTemplate, which rethrows Soy failures as unchecked IOExceptions.
 */
package org.tmatesoft.subgit.stash.web;

import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.repository.RepositoryService;
import com.atlassian.stash.server.ApplicationPropertiesService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.json.SgJsonService;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskSchedulerSnapshot;
import org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorScope;
import org.tmatesoft.subgit.stash.mirror.util.SgFileUtil;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

public class SgMirrorRenderer {

    private final SgJsonService jsonService;
    private final SgTaskScheduler taskScheduler;
    private final SoyTemplateRenderer soyTemplateRenderer;
    private final RepositoryService repositoryService;
    private final ApplicationPropertiesService applicationPropertiesService;

    public SgMirrorRenderer(SgJsonService jsonService, SgTaskScheduler taskScheduler,
                            SoyTemplateRenderer soyTemplateRenderer,
                            RepositoryService repositoryService,
                            ApplicationPropertiesService applicationPropertiesService) {
        this.jsonService = jsonService;
        this.taskScheduler = taskScheduler;
        this.soyTemplateRenderer = soyTemplateRenderer;
        this.repositoryService = repositoryService;
        this.applicationPropertiesService = applicationPropertiesService;
    }

    /**
     * The path holds only the segments after the scope prefix, as built by the servlet's
     * getScopePath. For example, a request to /projects/P/repos/r/files/a arrives here as
     * ["files","a"].
     */
    public void render(SgMirrorScope scope, Map ctx, String[] path, HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (path == null || path.length == 0) {
            renderTemplate(TEMPLATE_INDEX, ctx, response);
        } else if (path.length > 0) {
            // The no-cache headers are set only for sub-pages, not for the index page.
            response.setHeader(HEADER_CACHE_CONTROL, "no-cache, must-revalidate");
            response.setHeader(HEADER_PRAGMA, "no-cache");

            String uri = request.getRequestURI();
            // Trailing slashes are stripped so that /x/info/ and /x/info put the same "uri" value
            // into the context.
            while (uri.endsWith("/")) {
                uri = uri.substring(0, uri.length() - 1);
            }
            ctx.put("uri", uri);

            // The info and snapshot segments match case-insensitively, while files and log must
            // match exactly. Files is accepted only in repository scope; in other scopes it falls
            // through to the log check and then to a 404.
            if (SERVLET_INFO.equalsIgnoreCase(path[0])) {
                renderTemplate(TEMPLATE_INFO, ctx, response);
            } else if (SERVLET_SNAPSHOT.equalsIgnoreCase(path[0])) {
                renderSnapshot(scope, ctx, response);
            } else if (scope.isRepository() && SERVLET_FILES.equals(path[0])) {
                renderDirectory(scope, ctx, path, response);
            } else if (SERVLET_LOG.equals(path[0])) {
                renderLog(scope, response);
            } else {
                response.sendError(HTTP_NOT_FOUND);
            }
        } else {
            response.sendError(HTTP_NOT_FOUND);
        }
    }

    /**
     * obtainSnapshot waits up to TIMEOUT_SNAPSHOT (10) seconds. If no snapshot arrives in time, or
     * the queue cannot be obtained, the response is a 500 instead of a page.
     */
    private void renderSnapshot(SgMirrorScope scope, Map ctx, HttpServletResponse response) throws IOException {
        StringWriter writer = new StringWriter();

        SgTaskSchedulerSnapshot snapshot = obtainSnapshot(scope);
        if (snapshot != null) {
            jsonService.write(snapshot, scope, writer);
            ctx.put(FIELD_SNAPSHOT, writer.toString());

            renderTemplate(TEMPLATE_SNAPSHOT, ctx, response);
        } else {
            response.sendError(HTTP_SERVER_ERROR);
        }
    }

    /**
     * The target is the repository directory joined with path[1..]. A directory gets a listing
     * page, a readable file is streamed raw, and anything else returns 404.
     */
    private void renderDirectory(SgMirrorScope scope, Map ctx, String[] path, HttpServletResponse response) throws IOException {
        File repository = getRepositoryDirectory(scope);
        if (repository != null) {
            String subPath = getFilePath(path, 1);

            // getFilePath returns null when any segment is "." or "..", so such requests reach the
            // 404 branch.
            File target = subPath != null ? new File(repository, subPath) : null;
            if (target != null && target.isDirectory()) {
                ctx.put(FIELD_FILE_PATH, subPath);
                // File.list gives bare names in no guaranteed order, and it can be null if the
                // listing fails.
                ctx.put(FIELD_FILES, target.list());

                renderTemplate(TEMPLATE_DIR, ctx, response);
            } else if (target != null && SgFileUtil.isFileExistsAndReadable(target)) {
                // Files whose MIME type cannot be detected are served as plain text; all others
                // are served as an octet-stream download.
                String mimeType = isTextFile(target) ? MIME_TYPE_PLAIN_TEXT : MIME_TYPE_BINARY_DOWNLOAD;

                writeFileContents(response, target, mimeType);
            } else {
                response.sendError(HTTP_NOT_FOUND);
            }
        } else {
            response.sendError(HTTP_NOT_FOUND);
        }
    }

    /**
     * In repository scope the log is subgit/logs/svnmirror.log inside the repository directory. In
     * project and global scope it is log/svnmirror.log under the application home directory. The
     * file's existence is not checked here.
     */
    private void renderLog(SgMirrorScope scope, HttpServletResponse response) throws IOException {
        File log = null;

        if (scope.isRepository()) {
            File repository = getRepositoryDirectory(scope);
            if (repository != null) {
                log = new File(repository, SUBGIT_LOG);
            }
        } else {
            log = new File(applicationPropertiesService.getHomeDir(), ADDON_LOG);
        }

        if (log != null) {
            writeFileContents(response, log, MIME_TYPE_PLAIN_TEXT);
        } else {
            response.sendError(HTTP_NOT_FOUND);
        }
    }

    private File getRepositoryDirectory(SgMirrorScope scope) {
        if (scope.isRepository()) {
            Repository repository = repositoryService.getById(scope.getRepositoryId());
            if (repository != null) {
                return applicationPropertiesService.getRepositoryDir(repository);
            }
        }

        return null;
    }

    /**
     * The content type and the 200 status are set before any bytes are copied. The finally block
     * flushes the output stream even when the copy throws.
     */
    private void writeFileContents(HttpServletResponse response, File target, String mimeType) throws IOException {
        response.setContentType(mimeType);
        response.setStatus(HTTP_OK);

        try {
            writeFileContents(target, response.getOutputStream());
        } finally {
            response.getOutputStream().flush();
        }
    }

    /**
     * obtainQueue is always paired with releaseQueue in the finally block, whether the poll
     * succeeds, times out or fails. On interrupt, the thread's interrupt flag is restored before
     * returning null.
     */
    private SgTaskSchedulerSnapshot obtainSnapshot(SgMirrorScope scope) {
        try {
            BlockingQueue<SgTaskSchedulerSnapshot> queue = taskScheduler.obtainQueue(scope);
            return queue.poll(TIMEOUT_SNAPSHOT, TimeUnit.SECONDS);
        } catch (SgException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            taskScheduler.releaseQueue(scope);
        }
    }

    /**
     * A SoyException whose cause is an IOException rethrows that cause directly; any other
     * SoyException is wrapped in a new IOException. Both escape unchecked, so render's throws
     * clause still covers them at runtime.
     */
    private void renderTemplate(String template, Map ctx, HttpServletResponse response) {
        try {
            response.setContentType(HTML_CHARSET_UTF_8);
            response.setStatus(HTTP_OK);
            soyTemplateRenderer.render(response.getWriter(), SOY_RESOURCE, template, ctx);
        } catch (SoyException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw sneakyThrow(cause);
            } else {
                throw sneakyThrow(new IOException(e));
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * The file is copied in 8 KiB chunks until read returns -1. An open or read failure ends the
     * copy without an exception, leaving whatever was already written as the body.
     */
    private static void writeFileContents(File src, OutputStream os) {
        InputStream is = null;

        try {
            is = SVNFileUtil.openFileForReading(src);
            byte[] buffer = new byte[8192];

            int r;
            while ((r = is.read(buffer)) >= 0) {
                os.write(buffer, 0, r);
            }
        } catch (SVNException e) {
        } catch (IOException e) {
        } finally {
            SVNFileUtil.closeFile(is);
        }
    }

    /**
     * detectMimeType returning null is taken to mean text. If the file cannot be opened or read,
     * the result stays false, so the file is served as binary.
     */
    private static boolean isTextFile(File file) {
        boolean textFile = false;

        InputStream is = null;
        try {
            is = SVNFileUtil.openFileForReading(file);

            String mimeType = SVNFileUtil.detectMimeType(is);
            textFile = mimeType == null ? true : false;
        } catch (SVNException e) {
        } catch (IOException e) {
        } finally {
            SVNFileUtil.closeFile(is);
        }

        return textFile;
    }

    /**
     * Segments from start onward are joined with a leading slash each. For example,
     * ["files","a","b"] with start 1 gives "/a/b", while ["files","..","x"] gives null.
     */
    private static String getFilePath(String[] path, int start) {
        String subPath = "";
        for (int i = start; i < path.length; i++) {
            if ("..".equals(path[i]) || ".".equals(path[i])) {
                return null;
            }
            subPath += "/" + path[i];
        }

        return subPath;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * These are the keys under which renderDirectory and renderSnapshot place values in the
     * template context.
     */
    private static final String FIELD_SNAPSHOT = "snapshot";
    private static final String FIELD_FILE_PATH = "filePath";
    private static final String FIELD_FILES = "files";

    private static final String TEMPLATE_INDEX = "tmatesoft.svn";
    private static final String TEMPLATE_INFO = "tmatesoft.debug.view";
    private static final String TEMPLATE_SNAPSHOT = "tmatesoft.debug.snapshot";
    private static final String TEMPLATE_DIR = "tmatesoft.debug.dir";

    private static final String SOY_RESOURCE = "org.tmatesoft.subgit.stash-svn-importer:svn-server";

    /**
     * Measured in seconds, as passed to queue.poll in obtainSnapshot.
     */
    private static final int TIMEOUT_SNAPSHOT = 10;

    private static final int HTTP_OK = 200;
    private static final int HTTP_NOT_FOUND = 404;
    private static final int HTTP_SERVER_ERROR = 500;

    private static final String SERVLET_FILES = "files";
    private static final String SERVLET_SNAPSHOT = "snapshot";
    private static final String SERVLET_INFO = "info";
    private static final String SERVLET_LOG = "log";

    private static final String HEADER_PRAGMA = "Pragma";
    private static final String HEADER_CACHE_CONTROL = "Cache-Control";

    private static final String HTML_CHARSET_UTF_8 = "text/html;charset=UTF-8";
    private static final String MIME_TYPE_PLAIN_TEXT = "text/plain;charset=UTF-8";
    private static final String MIME_TYPE_BINARY_DOWNLOAD = "application/octet-stream";

    /**
     * Resolved against the repository directory, whereas ADDON_LOG is resolved against the
     * application home directory.
     */
    private static final String SUBGIT_LOG = "subgit/logs/svnmirror.log";
    private static final String ADDON_LOG = "log/svnmirror.log";

}
