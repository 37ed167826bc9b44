/*
 * Serves the plugin's import page, its pull-request merge page and its JSON endpoints inside the
 * Stash web UI. GET requests are routed by the request wrapper to a log download, a pull-request
 * page opened on the manual-merge tab, a status poll that streams one JSON status per line, or the
 * import page. Every GET first resolves a repository from project key and slug, and answers 404 if
 * none is found. POST requests carry a JSON message in the "request" parameter, which is
 * dispatched to the job manager. Each answer is the resulting status as JSON. The job manager is
 * the state shared by all requests, and destroy cancels all of its jobs.
 */
package org.tmatesoft.subgit.stash.web;

import com.shared.lib.core.errors.CoreException;
import com.translation.core.api.mapping.authors.AuthorEntry;
import com.translation.core.api.mapping.authors.AuthorsFile;
import com.translation.core.api.mapping.authors.AuthorsFiles;
import org.tmatesoft.translator.util.FileUtils;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.stash.nav.NavBuilder;
import com.atlassian.stash.pull.PullRequest;
import com.atlassian.stash.pull.PullRequestService;
import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.repository.RepositoryService;
import com.atlassian.stash.server.ApplicationPropertiesService;
import com.atlassian.stash.user.StashAuthenticationContext;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.google.common.collect.ImmutableMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;
import org.tmatesoft.subgit.stash.web.admin.SgJobManager;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class SgServlet extends HttpServlet {
    
    /**
     * Module and template key of Stash's own pull-request page, reused by renderPullRequest;
     * MANUAL_MERGE_KEY selects the tab that page opens on.
     */
    private static final String ATLASSIAN_SOY_MODULE = "com.atlassian.stash.stash-web-plugin:server-soy-templates";
    private static final String PULL_REQUEST_VIEW = "stash.page.pullRequest.view";
    private static final String MANUAL_MERGE_KEY = "stash.pull-request.nav.merge";

    private static final Logger LOG
        = LoggerFactory.getLogger("sg-servlet");
    
    /**
     * Default lifetime of a poll channel when the client sends no positive expiry: 3 × 60 × 1000 =
     * 180000 ms.
     */
    private static final long MAX_CHANNEL_LIFETIME
        = 3L * 60L * 1000L; // 3 minutes
    
    /**
     * Cap on what one poll channel may send, 102400, counted in characters of JSON plus one per
     * newline rather than in encoded bytes.
     */
    private static final long MAX_CHANNEL_DATA
        = 1024L * 100L; // 100K
    
    private final SgJobManager jobManager;
    private final RepositoryService repositoryService;
    private final PullRequestService pullRequestService;
    private final NavBuilder navBuilder;
    private final SoyTemplateRenderer soyTemplateRenderer;
    private final StashAuthenticationContext stashAuthenticationContext;
    private final ApplicationPropertiesService applicationPropertiesService;
    private final PageBuilderService webResourceManager;
    private final PluginSettingsFactory pluginSettingsFactory;

    public SgServlet(SgJobManager jobManager,
        RepositoryService repositoryService,
        PullRequestService pullRequestService,
        SoyTemplateRenderer soyTemplateRenderer,
        PageBuilderService webResourceManager,
        NavBuilder navBuilder,
        StashAuthenticationContext stashAuthenticationContext,
        PluginSettingsFactory pluginSettingsFactory,
        ApplicationPropertiesService applicationPropertiesService) {
        
        this.repositoryService = repositoryService;
        this.pullRequestService = pullRequestService;
        this.jobManager = jobManager;
        this.soyTemplateRenderer = soyTemplateRenderer;
        this.webResourceManager = webResourceManager;
        this.navBuilder = navBuilder;
        this.stashAuthenticationContext = stashAuthenticationContext;
        this.applicationPropertiesService = applicationPropertiesService;
        this.pluginSettingsFactory = pluginSettingsFactory;
    }
    
    @Override
    protected void doGet(final HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The encoding must be set before getWriter is first called anywhere below, or the writer
        // would not use UTF-8.
        response.setCharacterEncoding("UTF-8");
        
        SgRequest sgRequest = new SgRequest(request);
        
        // A missing project key, a missing slug or an unknown repository all yield null here, so
        // each of them ends in 404 before any branch runs.
        Repository repository = findRepository(sgRequest);
        if (repository == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        
        LOG.debug("processing GET request");
        
        if (sgRequest.isLogRequest()) {
            LOG.debug("log download");
            doDownloadLog(sgRequest, response, repository);
        } else if (sgRequest.isMergePullRequestRequest()) {
            LOG.debug("merge pull request");
            doMergePullRequest(sgRequest, response, repository);
        } else if (sgRequest.isPollRequest()) {
            LOG.debug("status poll request");
            
            try {
                // The client's expiry is an absolute epoch-millisecond time, compared against
                // System.currentTimeMillis. A missing parameter makes parseLong throw
                // NumberFormatException just as non-numeric text does, so both leave -1, which the
                // feed replaces with now plus three minutes.
                String expiresToken = request.getParameter("expires");
                
                long expires = -1;
                try {
                    expires = Long.parseLong(expiresToken);
                } catch (NumberFormatException ignore) {
                    // ignore and use default expiry date;
                }
                
                // I/O failures while streaming are only logged, and the outer catch logs any other
                // Throwable, so a failing poll never reaches the container as an exception.
                try {
                    feedStatusContinuosly(response, repository, expires);
                } catch (IOException error) {
                    // just log it
                    LOG.info("poll channel interrupted", error);
                }
            } catch (Throwable error) {
                LOG.info("poll request error", error);
            }
        } else {
            LOG.debug("view render request");
            doView(repository, response);
        }
    }
    
    /**
     * Reads an authors file from the request body as UTF-8, copies each entry's SVN name, full
     * name and email into an SgAuthor, and writes the collected mapping back as JSON with status
     * 200. An IOException becomes a 500 carrying its message; Lombok's SneakyThrows lets any other
     * checked exception propagate without being declared.
     */
    @lombok.SneakyThrows
    private void doParseAuthors(HttpServletRequest request, HttpServletResponse response) {
        try {
            AuthorsFile authorsData = AuthorsFiles.read(request.getInputStream(), null, "UTF-8");
            SgAuthorsMapping authors = new SgAuthorsMapping();
            
            for (Iterator<AuthorEntry> authorsDataIterator = authorsData.iterator(); authorsDataIterator.hasNext(); ) {
                AuthorEntry authorData = authorsDataIterator.next();
                SgAuthor author = new SgAuthor(authorData.getSvnName(), authorData.getFullName(), authorData.getEmail());
                authors.addAuthor(author);
            }
            
            response.setStatus(HttpServletResponse.SC_OK);
            response.getWriter().write(authors.asJson().toString());
            response.flushBuffer();
        } catch (IOException e) {
            LOG.info("error parsing authors: ", e);
            
            try {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            } catch (IOException e1) {
                // eat it
            }
        }
    }

    private void doMergePullRequest(SgRequest request, HttpServletResponse response, Repository repository) throws IOException, ServletException {

        // With no repository id the method returns without writing a body or setting an error
        // status.
        Integer repositoryId = repository.getId();
        if (repositoryId == null) {
            return;
        }

        long pullRequestId = request.getPullRequestId();
        // The pull request is looked up by the repository's id together with the id carried by the
        // request, so an id from another repository is not found here.
        final PullRequest pullRequrst = pullRequestService.getById(repositoryId,
            pullRequestId);

        if (pullRequrst == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // The page is rendered with fixed values: up to 1000 changes and the viewer shown as not
        // watching.
        renderPullRequest(response,
            PULL_REQUEST_VIEW,
                ImmutableMap.<String, Object>builder()
                        .put("repository", repository)
                        .put("pullRequest", pullRequrst)
                        .put("startingTabKey", MANUAL_MERGE_KEY)
                        .put("maxChanges", 1000)
                        .put("isWatching", false)
                        .build());
    }

    /**
     * Renders a template from Stash's own Soy module, passing the global parameters that such
     * pages expect. A SoyException caused by an IOException is unwrapped so that write failures
     * surface as IOException; any other Soy failure is wrapped in a ServletException.
     */
    private void renderPullRequest(HttpServletResponse response, String templateName, Map objects) throws IOException, ServletException {
        webResourceManager.assembler().resources().requireContext("plugin.page.subgit");
        response.setContentType("text/html;charset=UTF-8");

        try {
            soyTemplateRenderer.render(response.getWriter(), ATLASSIAN_SOY_MODULE, templateName, objects, getGlobalContextParameters());
        } catch (SoyException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }

            throw new ServletException(e);
        }
    }

    /**
     * The timezone is the server's default offset in minutes with its sign flipped: a zone two
     * hours east of GMT gives 7200000 ms, then 120 minutes, then -120.
     */
    private Map getGlobalContextParameters() {
        return ImmutableMap.builder()
                .put("instanceName", applicationPropertiesService.getDisplayName())
                .put("principal", stashAuthenticationContext.getCurrentUser())
                .put("timezone", -(applicationPropertiesService.getDefaultTimeZone().getOffset(System.currentTimeMillis()) / (60 * 1000)))
                .put("language", LocaleContextHolder.getLocale().getLanguage())
                .build();
    }
    
    /**
     * The setting is read again on every call, and the poll loop calls it on each iteration.
     */
    private boolean isLongPollingEnabled() {
        return SgPluginSettings.getInstance(pluginSettingsFactory).isUseLongPolling();
    }
    
    /**
     * Writes the repository's queue status as newline-separated JSON, then keeps the response open
     * for long polling. Each pass builds a status, writes it, flushes it and waits for an update.
     * A null status ends the method at once without closing the writer. Otherwise the loop stops
     * after the first write once long polling is off, the channel has expired, or the status is no
     * longer a progress kind.
     */
    private void feedStatusContinuosly(HttpServletResponse response,
        Repository repository, long expires) throws IOException {
        
        LOG.debug("poll channel opened");
        
        long totalSent = 0L;
        response.setStatus(HttpServletResponse.SC_OK);

        final String expiresString = formatDate(new Date(System.currentTimeMillis() - 1000L));
        final String currentTimeString = formatDate(new Date());

        // An Expires value one second in the past, together with the no-cache headers, keeps
        // browsers and proxies from caching the stream.
        response.setHeader("Expires", expiresString);
        response.setHeader("Last-Modified", currentTimeString);
        response.setHeader("Cache-Control", "no-cache, must-revalidate");
        response.setHeader("Pragma", "no-cache");

        // A zero or negative expiry, including the -1 passed when parsing failed, becomes now plus
        // MAX_CHANNEL_LIFETIME.
        if (expires <= 0) expires = System.currentTimeMillis() + MAX_CHANNEL_LIFETIME;
        
        while (true) {
            SgMessage status = jobManager.buildQueueStatus(repository);
            if (status == null) {
                LOG.debug("no status to report");
                return;
            }
            
            LOG.debug("status obtained");

            // The log path is expanded on every pass, so the client always receives a servlet URL
            // rather than a bare log name.
            status = expandLogPath(repository, status);
            
            // drop authors mapping while in progress
            if (status.getStatus().getKind().isProgress()) status = status.noAuthorsMapping();
            
            String statusJson = status.asJson().toString();
            
            // The +1 counts the newline written after the JSON. With 300-character statuses, 340
            // lines total 102340 and stay under the cap, but the 341st brings the total to 102641
            // and expires the channel.
            totalSent += statusJson.length() + 1;
            
            response.getWriter().write(statusJson);
            response.getWriter().write('\n');
            
            
            LOG.debug("status sent:\n" + statusJson);
            
            if (!isLongPollingEnabled()) LOG.debug("polling disabled");
            boolean isChannelExpired = isChannelExpired(totalSent, expires);
            if (isChannelExpired) LOG.debug("poll channel expired");
            
            // A status that is not a progress kind is sent once, and the channel then closes, so a
            // finished job ends the poll.
            if (!isLongPollingEnabled() ||
                isChannelExpired ||
                !status.getStatus().getKind().isProgress()) break;
            
            // The flush pushes the line to the client before the thread blocks in the wait below.
            response.getWriter().flush();
            
            // wait at least 100ms
            long pollTimeLeft = Math.max(100L, expires - System.currentTimeMillis());
            jobManager.waitForStatusUpdate(pollTimeLeft);
        }
        
        // Only the break path reaches this close; the early return for a null status skips it.
        response.getWriter().close();
        
        LOG.debug("poll channel closed");
    }

    /**
     * Formats an HTTP header date in GMT, using the US locale so that day and month names stay
     * English whatever the server locale. A new formatter is created per call because
     * SimpleDateFormat is not thread-safe.
     */
    private String formatDate(Date time) {
        SimpleDateFormat sdf;
        sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(time);
    }

    /**
     * The channel is expired once the data sent exceeds MAX_CHANNEL_DATA, or once the current time
     * is past the expiry; either condition is enough.
     */
    private boolean isChannelExpired(long totalSent, long expires) {
        return totalSent > MAX_CHANNEL_DATA || System.currentTimeMillis() > expires;
    }

    /**
     * The import page receives the absolute URL of the plugin's configure servlet, the path of the
     * repository's subgit/passwd file and SVNKit's default configuration directory.
     */
    private void doView(Repository repository, HttpServletResponse response) throws IOException, ServletException {
        File svnAuthorsFile = new File(jobManager.getRepositoryManager().getRepositoryPath(repository), "subgit/passwd");
        String configureURL = navBuilder.pluginServlets().buildAbsolute() + "/org.tmatesoft.subgit.stash-svn-importer/configure";
        
        render(response, "plugin.page.importPage",
            ImmutableMap.<String, Object>builder()
                .put("repository", repository)
                .put("configureURL", configureURL)
                .put("subversionConfigDirectory",
                        SVNWCUtil.getDefaultConfigurationDirectory().getAbsolutePath())
                .put("passwdFile", svnAuthorsFile.getAbsolutePath())
                .build()
        );
    }

    /**
     * Unlike renderPullRequest, this uses the plugin's own resource module and passes no global
     * context parameters.
     */
    private void render(HttpServletResponse response, String template, Map<String, Object> data) throws IOException, ServletException {
        webResourceManager.assembler().resources().requireContext("plugin.page.subgit");
        response.setContentType("text/html;charset=UTF-8");
        
        try {
            soyTemplateRenderer.render(response.getWriter(),
                    "org.tmatesoft.subgit.stash-svn-importer:subgitResources",
                    template,
                    data);
        } catch (SoyException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }

            throw new ServletException(e);
        }
    }

    /**
     * Streams one log file, named by the request's action, as a download. Names that are missing
     * or not safely relative get 404 before anything is written. The MIME type comes from the
     * servlet context by extension and falls back to octet-stream.
     */
    private void doDownloadLog(SgRequest request, HttpServletResponse response, Repository repository) throws IOException {
        String logName = request.getAction();
        
        if (logName == null || !isRelativeLogName(logName)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        
        String mimeType = getServletContext().getMimeType(logName);
        if (mimeType == null) mimeType = "application/octet-stream";
        
        // reset clears any headers and buffered output set earlier, so the download response
        // starts from a clean state.
        response.reset();
        response.setBufferSize(1024 * 10);
        response.setContentType(mimeType);
        // Only the last path segment is used as the file name, with quotes, backslashes, CR and LF
        // replaced by underscores so the header stays one well-formed line. For example,
        // logs/a"b.log becomes a_b.log.
        String fileName = new File(logName).getName().replaceAll("[\"\\\\\\r\\n]", "_");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");

        BufferedInputStream input = null;
        BufferedOutputStream output = null;
    
        try {
            InputStream logStream = jobManager.readLogFile(repository, logName);
            // The 404 for a missing log comes after the content headers were set; sendError
            // replaces them.
            if (logStream == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            input = new BufferedInputStream(logStream, 1024 * 10);
            output = new BufferedOutputStream(response.getOutputStream(), 1024 * 10);
            FileUtils.copy(input, output);
        } catch (CoreException e) {
            // copy failed, nothing more to send
        } finally {
            // Both streams are closed in finally whether the copy succeeds or fails; the output is
            // closed first, which also flushes its buffer.
            SVNFileUtil.closeFile(output);
            SVNFileUtil.closeFile(input);
        }
    }
    
    /**
     * Rejects names that are empty, contain NUL, start with a slash or backslash, or are absolute
     * for the platform, such as C:\x on Windows. It also rejects any segment that is exactly "..",
     * splitting on both separators. So logs/../x is refused, while a..b/x.log is accepted because
     * its segment is a..b.
     */
    private static boolean isRelativeLogName(String logName) {
        if (logName.length() == 0 || logName.indexOf('\0') >= 0
            || logName.startsWith("/") || logName.startsWith("\\")
            || new File(logName).isAbsolute()) {
            return false;
        }
        for (String segment : logName.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    private Repository findRepository(SgRequest request) {
        String projectKey = request.getProjectKey();
        if (projectKey == null) return null;
        String repositorySlug = request.getRepositorySlug();
        if (repositorySlug == null) return null;
        
        return repositoryService.getBySlug(projectKey, repositorySlug);
    }

    @Override
    protected void doPost(final HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setCharacterEncoding("UTF-8");
        
        SgRequest sgRequest = new SgRequest(request);
        
        // A request not aimed at a repository gets no body and no explicit status.
        if (!sgRequest.isRepositoryRequest()) return;
        
        // Author parsing is handled before the repository lookup, so it works even when the
        // repository cannot be found.
        if (sgRequest.isParseAuthorsRequest()) {
            doParseAuthors(request, response);
            return;
        }
        
        // The repository may be null here. It is checked only after the JSON parses, so that the
        // error can name the project and slug.
        Repository repository = findRepository(sgRequest);
        
        SgMessage status;
        
        try {
            // The parameter is parsed twice, here and again below. Malformed JSON throws from the
            // JSONObject constructor and ends in the generic error status, while a missing
            // parameter yields the "Cannot parse" error.
            if (parseAsJson(request) == null) {
                status = new SgMessage(SgMessage.Request.STATUS, new SgStatus(SgStatus.Kind.ERROR,
                        "Cannot parse HTTP request.", -1, -1, null), null, null);
            } else {
                SgMessage requestMessage = SgMessage.fromJson(parseAsJson(request));
                if (repository == null) {
                    status = new SgMessage(SgMessage.Request.STATUS, new SgStatus(SgStatus.Kind.ERROR, "Repository object for '"
                            + sgRequest.getProjectKey() + "/" + sgRequest.getRepositorySlug() + "' not found.", -1, -1, null), null, null);
                } else if (requestMessage.getRequest() == SgMessage.Request.STATUS) {
                    status = jobManager.buildQueueStatus(repository);
                } else if (requestMessage.getRequest() == SgMessage.Request.IMPORT ||
                        requestMessage.getRequest() == SgMessage.Request.INSTALL ||
                        requestMessage.getRequest() == SgMessage.Request.UNINSTALL) {
                    
                    if (requestMessage.getSettings() != null) {
                        status = jobManager.submitJob(repository, requestMessage.getRequest(), requestMessage.getSettings());
                    } else {
                        status = new SgMessage(SgMessage.Request.STATUS, new SgStatus(SgStatus.Kind.ERROR,
                                "No configuration for translation is provided.", -1, -1, null), null, null);
                    }
                    
                } else if (requestMessage.getRequest() == SgMessage.Request.CANCEL) {
                    status = jobManager.cancelJob(repository);
                } else if (requestMessage.getRequest() == SgMessage.Request.RESET) {
                    // RESET installs config and authors into a proxy repository before clearing
                    // the translation status, then reports the fresh queue status. Without
                    // settings it fails like IMPORT does.
                    if (requestMessage.getSettings() != null) {
                        File repositoryDirectory = jobManager.getRepositoryManager().getRepositoryPath(repository);
                        org.tmatesoft.translator.setup.SubGitRepository proxyRepository = jobManager.createProxyRepository(repositoryDirectory);
                        
                        jobManager.installConfig(proxyRepository, requestMessage.getSettings());
                        jobManager.installAuthors(proxyRepository, requestMessage.getSettings());
                        jobManager.clearTranslationStatus(repositoryDirectory);
                        
                        status = jobManager.buildQueueStatus(repository);
                    } else {
                        status = new SgMessage(SgMessage.Request.STATUS, new SgStatus(SgStatus.Kind.ERROR,
                                "No configuration for translation is provided.", -1, -1, null), null, null);
                    }
                } else if (requestMessage.getRequest() == SgMessage.Request.AUTHORS) {
                    // no response
                    status = null;
                } else if (requestMessage.getRequest() == SgMessage.Request.STORE) {
                    // STORE hands the whole message to the job manager and, like AUTHORS, answers
                    // with an empty body.
                    jobManager.writeStatus(requestMessage, repository);
                    
                    status = null;
                } else {
                    status = new SgMessage(SgMessage.Request.STATUS, new SgStatus(SgStatus.Kind.ERROR,
                            "Request '" + requestMessage.getRequest() + "' is not supported.", -1, -1, null), null, null);
                }
            }
        } catch (Exception ex) {
            status = new SgMessage(SgMessage.Request.STATUS, new SgStatus(SgStatus.Kind.ERROR,
                    "Error processing request: " + ex.getMessage(), -1, -1, null), null, null);
        }
        
        if (status != null) status = expandLogPath(repository, status);
        
        // ok, now send response
        
        response.setStatus(HttpServletResponse.SC_OK);
        if (status != null) response.getWriter().write(status.asJson().toString());
        // The writer is closed even when no status was written, ending the response with an empty
        // body.
        response.getWriter().close();
    }

    /**
     * Rewrites a status's log path into a servlet URL for the download branch of doGet. With
     * servlet root R, project PRJ, slug repo and log x.log, the result is
     * R/subgit_mirror/projects/PRJ/repos/repo/settings/x.log. A status without a log path, or a
     * null repository, is returned as given.
     */
    private SgMessage expandLogPath(Repository repository, SgMessage status) {
        if (status.getLogPath() != null && repository != null) {
            String absoluteRoot = navBuilder.pluginServlets().buildRelative();
            String absoluteLogPath = absoluteRoot + "/subgit_mirror"
                + "/projects/" + repository.getProject().getKey()
            + "/repos/" + repository.getSlug() + "/settings/" + status.getLogPath();
            
            status = status.setLogPath(absoluteLogPath);
        }
        return status;
    }
    
    /**
     * Returns null only when the parameter is absent; surrounding whitespace is trimmed, and
     * malformed text throws from the JSONObject constructor.
     */
    private static JSONObject parseAsJson(HttpServletRequest request) {
        if (request.getParameter("request") != null) {
            return new JSONObject(request.getParameter("request").trim());
        } else {
            return null;
        }
    }
    
    @Override
    public void destroy() {
        // All jobs held by the job manager are cancelled when the servlet is taken down.
        if (jobManager != null) {
            jobManager.cancelAll();
        }
        
        super.destroy();
    }
    
}
