/*
 * Admin-only servlet behind the plugin's configure page. On GET it renders the settings page or
 * downloads the global authors mapping; on POST it stores the long-polling flag or merges an
 * uploaded authors file into the global mapping. Both verbs first check that the caller is a
 * system administrator, then dispatch on whether the request URI ends in /configure or
 * /authors.txt. The global mapping file's location comes from SgRepositoryManager, and the
 * long-polling flag lives in SgPluginSettings built from the plugin settings factory. The page
 * receives a download link and a one-line summary of the mapping's record count.
 */
package org.tmatesoft.subgit.stash.web;

import com.shared.lib.core.errors.CoreException;
import com.translation.core.api.mapping.authors.MappingException;
import com.translation.core.api.mapping.authors.AuthorsFile;
import com.translation.core.api.mapping.authors.AuthorEntry;
import com.translation.core.api.mapping.authors.AuthorsFiles;
import org.tmatesoft.translator.util.FileUtils;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

public class SgConfigureServlet extends HttpServlet {

    private static final String USE_LONG_POLLING_PARAM = "useLongPolling";
    private static final String MAPPING_LINK_PARAM = "mappingLink";
    private static final String MAPPING_DESCRIPTION_PARAM = "mappingDescription";

    private final SoyTemplateRenderer soyTemplateRenderer;
    private final PageBuilderService webResourceManager;

    private final PluginSettingsFactory pluginSettingsFactory;
    private final SgRepositoryManager repositoryManager;

    private final LoginUriProvider loginUriProvider;
    private final UserManager userManager;

    public SgConfigureServlet(UserManager userManager, LoginUriProvider loginUriProvider, PluginSettingsFactory pluginSettingsFactory,
                              SoyTemplateRenderer soyTemplateRenderer,
                              PageBuilderService webResourceManager,
                              SgRepositoryManager repositoryManager) {
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;

        this.soyTemplateRenderer = soyTemplateRenderer;
        this.webResourceManager = webResourceManager;

        this.pluginSettingsFactory = pluginSettingsFactory;
        this.repositoryManager = repositoryManager;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        UserKey userKey = userManager.getRemoteUserKey(request);
        // Anonymous users and non-admins are sent to login, with the full current URL as the place
        // to return to.
        if (userKey == null || !userManager.isSystemAdmin(userKey)) {
            redirectToLogin(request, response);
            return;
        }

        String requestURI = request.getRequestURI();
        if (requestURI.endsWith("/authors.txt")) {
            sendGlobalAuthorsFile(response);
        }
        else if (requestURI.endsWith("/configure")) {
            response.setCharacterEncoding("UTF-8");

            SgPluginSettings settings = SgPluginSettings.getInstance(pluginSettingsFactory);
            // A page at /x/configure links to /x/configure/authors.txt, which the first branch
            // above serves on a later GET.
            String mappingLink = request.getRequestURI() + "/authors.txt";
            String mappingDescription = generateGlobalAuthorsFileDescription();
            ImmutableMap<String, Object> params = ImmutableMap.<String, Object>builder()
                    .put(MAPPING_LINK_PARAM, mappingLink)
                    .put(MAPPING_DESCRIPTION_PARAM, mappingDescription)
                    .put(USE_LONG_POLLING_PARAM, settings.isUseLongPolling())
                    .build();
            render(response, "plugin.page.configurePage", params);
        }
        else {
            // Any other URI suffix gets a 404 with no body.
            response.setStatus(404);
        }
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        UserKey userKey = userManager.getRemoteUserKey(request);
        // POST does not redirect; callers who are anonymous or not system admins just get 403.
        if (userKey == null || !userManager.isSystemAdmin(userKey)) {
            response.setStatus(403);
            return;
        }

        String requestURI = request.getRequestURI();
        if (requestURI.endsWith("/authors.txt")) {
            receiveGlobalAuthorsFile(request, response);
        }
        else if (requestURI.endsWith("/configure")) {
            String useLongPolling = request.getParameter(USE_LONG_POLLING_PARAM);

            SgPluginSettings settings = SgPluginSettings.getInstance(pluginSettingsFactory);
            // Only "true" or "on", in any letter case, turn long polling on; a missing parameter
            // or any other value turns it off.
            if (useLongPolling != null && ("true".equalsIgnoreCase(useLongPolling.toString())
                    || "on".equalsIgnoreCase(useLongPolling.toString()))) {
                settings.setUseLongPolling(true);
            }
            else {
                settings.setUseLongPolling(false);
            }
            response.setStatus(200);
            response.getWriter().close();
        }
    }

    /**
     * Parses the request body as a UTF-8 authors file and merges it using the strategy named by
     * the "merge" parameter. It replies with the updated summary line, and an I/O or mapping
     * failure gives 500.
     */
    private void receiveGlobalAuthorsFile(HttpServletRequest request, HttpServletResponse response) {
        try {
            InputStream incomingAuthors = request.getInputStream();
            AuthorsFile authorsFile = AuthorsFiles.read(incomingAuthors, null, "UTF-8");
            String mergeStrategy = request.getParameter("merge");
            MergeStrategy strategy = MergeStrategy.forName(mergeStrategy);
            mergeGlobalMapping(authorsFile, strategy);

            String description = generateGlobalAuthorsFileDescription();

            response.getWriter().write(description);
            response.setStatus(200);
        }
        catch (IOException e) {
            response.setStatus(500);
        }
        catch (MappingException e) {
            response.setStatus(500);
        }
    }

    private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        URI uri = getUri(request);
        response.sendRedirect(loginUriProvider.getLoginUri(uri).toASCIIString());
    }

    private URI getUri(HttpServletRequest request) {
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }

    private void mergeGlobalMapping(AuthorsFile newerAuthors, MergeStrategy strategy) throws IOException, MappingException {
        File globalMapping = repositoryManager.getGlobalAuthorsFile();

        AuthorsFile currentAuthors = null;
        if (globalMapping.isFile()) {
            currentAuthors = AuthorsFiles.read(globalMapping, "UTF-8");
        }

        // With no existing file, or with REPLACE_ALL, the upload is written over the global file
        // as it is.
        if (strategy == MergeStrategy.REPLACE_ALL || currentAuthors == null) {
            AuthorsFiles.write(newerAuthors, globalMapping, "UTF-8");
        }
        else if (strategy == MergeStrategy.ADD_NEW || strategy == MergeStrategy.MERGE) {
            List<AuthorEntry> builder = new ArrayList<AuthorEntry>();
            // entries of the first file win over entries of the second one with the same svn name
            AuthorsFile[] files = (strategy == MergeStrategy.ADD_NEW ? new AuthorsFile[]{currentAuthors, newerAuthors} :
                    new AuthorsFile[]{newerAuthors, currentAuthors});

            // Only the second file's entries are filtered against the first. Repeated SVN names
            // inside the first file are all copied.
            Set<String> existingAuthors = new HashSet<String>();
            for (AuthorEntry entry : files[0]) {
                builder.add(entry);
                existingAuthors.add(entry.getSvnName());
            }
            for (AuthorEntry entry : files[1]) {
                if (!existingAuthors.contains(entry.getSvnName())) {
                    builder.add(entry);
                }
            }

            AuthorsFile merged = new AuthorsFile(builder, null);
            AuthorsFiles.write(merged, globalMapping, "UTF-8");
        }
    }

    /**
     * Summarises the global mapping as a sentence for the page and for upload replies: no file
     * yet, empty, one record, N records, or not valid if parsing throws MappingException.
     */
    private String generateGlobalAuthorsFileDescription() {
        File globalMapping = repositoryManager.getGlobalAuthorsFile();
        if (!globalMapping.exists()) {
            return "no global authors mapping yet";
        }

        try {
            AuthorsFile globalAuthors = AuthorsFiles.read(globalMapping, "UTF-8");

            int count = 0;
            for (AuthorEntry author : globalAuthors) {
                count++;
            }

            if (count == 0) {
                return "global authors mapping is empty";
            }
            else if (count == 1) {
                return "global authors mapping contains single record";
            }
            else {
                return "global authors mapping contains " + count + " records";
            }
        }
        catch (MappingException e) {
            return "global authors mapping is not valid";
        }
    }

    private void render(HttpServletResponse response, String templateName, Map<String, Object> params) throws IOException, ServletException {
        // Requires the subgit web-resource context before rendering so the page includes its
        // resources.
        webResourceManager.assembler().resources().requireContext("plugin.page.subgit");

        response.setContentType("text/html;charset=UTF-8");

        try {
            soyTemplateRenderer.render(response.getWriter(), "org.tmatesoft.subgit.stash-svn-importer:subgitResources",
                    "plugin.page.configurePage", params);
        }
        catch (SoyException e) {
            // A renderer failure caused by I/O is rethrown as its original IOException; any other
            // failure is wrapped in ServletException.
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            throw new ServletException(e);
        }
    }

    /**
     * Streams the global mapping as an authors.txt attachment with status 200. If the file does
     * not exist, SVNFileUtil.DUMMY_IN is copied instead of the file.
     */
    private void sendGlobalAuthorsFile(HttpServletResponse response) throws IOException {
        File globalAuthors = repositoryManager.getGlobalAuthorsFile();

        response.setCharacterEncoding("UTF-8");
        response.setContentType("text/plain; charset=utf-8");
        response.addHeader("Content-Disposition", "attachment; filename=\"" + "authors.txt" + "\"");
        response.setStatus(200);

        InputStream in = null;
        try {
            in = globalAuthors.exists() ? FileUtils.openInputStream(globalAuthors) : SVNFileUtil.DUMMY_IN;
            FileUtils.copy(in, response.getOutputStream());
            response.getOutputStream().close();
        }
        catch (CoreException e) {
            // CoreException from opening or copying is wrapped so callers see only IOException.
            throw new IOException(e);
        }
        finally {
            // Closes the file stream whether or not the copy succeeded.
            FileUtils.closeQuietly(in);
        }
    }

    /**
     * Strategies selected by the "merge" request parameter. forName needs an exact lowercase name
     * and falls back to ADD_NEW for null or unknown values, so leaving the parameter out keeps
     * existing entries.
     */
    enum MergeStrategy {

        MERGE("merge"),
        REPLACE_ALL("replace-all"),
        ADD_NEW("add-new");

        private String name;

        private MergeStrategy(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

        public static MergeStrategy forName(String name) {
            for (MergeStrategy value : MergeStrategy.values()) {
                if (value.toString().equals(name)) {
                    return value;
                }
            }
            return MergeStrategy.ADD_NEW;
        }

    }

}
