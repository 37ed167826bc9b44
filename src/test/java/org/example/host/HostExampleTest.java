package org.example.host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.junit.BeforeClass;
import org.junit.Test;
import org.tmatesoft.translator.util.ProductVersion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts the example host with the plug-in enabled, as its main method does, and uses the
 * plug-in's servlets and REST resource over HTTP as user admin; a second host holds a mirror.
 */
public class HostExampleTest {

    private static String base;
    private static File home;
    private static String mirrorBase;
    private static File mirrorRepository;
    private static String svnUuid;
    private static final String LOG = "/plugins/servlet/svn/log";
    private static final String STATUS = "{\"request\":\"STATUS\"}";

    private static String svnUrl;
    private static boolean mirrored;

    @BeforeClass
    public static void startHost() throws Exception {
        home = Files.createTempDirectory("hostexample").toFile();
        installBinaries(home);
        try (ServerSocket socket = new ServerSocket(0)) {
            base = "http://localhost:" + socket.getLocalPort();
        }
        HostExample.main(new String[]{home.getPath(), base.substring(base.lastIndexOf(':') + 1)});
    }

    /** The repository's mirror page is rendered by the plug-in's own servlet for the repository's scope. */
    @Test
    public void mirrorPageAnswersThroughPluginServlet() throws Exception {
        HttpURLConnection c = open("GET", "/plugins/servlet/svn/projects/PROJ/repos/repo/info", null);
        assertEquals(200, c.getResponseCode());
        String page = read(c);
        assertTrue(page, page.contains("PROJ/repo") && page.contains("R_1_1"));
    }

    /** Without a licence the page's polled state, settings included, shows the no-licence stage. */
    @Test
    public void pollShowsNoLicenseStage() throws Exception {
        String state = read(open("POST", "/plugins/servlet/svn/projects/PROJ/repos/repo?command=poll", ""));
        assertTrue(state, state.contains("\"stage\":\"NO_LICENSE\"") && state.contains("\"httpSpooling\":false"));
    }

    /** An uploaded authors file is merged into the global one: known names keep their entry, new ones are added. */
    @Test
    public void uploadedAuthorsFileMergesIntoDownload() throws Exception {
        String authors = "/plugins/servlet/org.tmatesoft.subgit.stash-svn-importer/configure/authors.txt";
        assertEquals(200, open("POST", authors, "alice = Alice A <alice@example.com>\n").getResponseCode());
        String merged = read(open("POST", authors, "alice = Other <other@example.com>\ncarol = Carol C <carol@example.com>\n"));
        assertEquals("global authors mapping contains 2 records", merged.trim());

        String download = read(open("GET", authors, null));
        assertTrue(download, download.contains("alice = Alice A <alice@example.com>") && download.contains("carol = Carol C"));
    }

    /** After a legacy install, with every branch binding given, the mirror's scheduled sync job runs and stops at the licence check, which it reports. */
    @Test
    public void legacySyncJobRunsUpToLicenceRefusal() throws Exception {
        waitFor(new File(legacyMirror(), "subgit/error"), "LICENSE ERROR", 120);
        String config = new String(Files.readAllBytes(new File(mirrorRepository, "subgit/stash.config").toPath()), StandardCharsets.UTF_8);
        assertTrue(config, config.contains("branches = branches/*:refs/heads/*") && config.contains("branches = features/*:refs/heads/features/*"));
    }

    /** A command for the mirror needs its administrator; SVN notifications (JSON or XML) schedule its sync only for its UUID, a revision not yet fetched, a path in its layout. */
    @Test
    public void svnNotificationsScheduleSyncOfMirrorOnly() throws Exception {
        legacyMirror();
        String rest = mirrorBase + "/rest/svnmirror/1.0/";
        HttpURLConnection anonymous = (HttpURLConnection) new URL(rest + "projects/PROJ/repos/repo?command=stop").openConnection();
        anonymous.setRequestMethod("POST");
        assertEquals(500, anonymous.getResponseCode());
        assertEquals(200, open("POST", rest + "projects/PROJ/repos/repo?command=sync", "").getResponseCode());
        assertEquals(200, open("POST", rest + "svnUUID/" + svnUuid, "").getResponseCode());
        assertEquals(204, open("POST", rest + "svnUUID/55cbda21-0000", "").getResponseCode());
        String sync = "{\"uuid\":\"" + svnUuid + "\",\"revision\":%d,\"changedPaths\":\"U   %s\\n\"}";
        assertEquals(200, open("POST", rest + "sync", String.format(sync, 2, "trunk/a.txt")).getResponseCode());
        assertEquals(204, open("POST", rest + "sync", String.format(sync, 1, "trunk/a.txt")).getResponseCode());
        assertEquals(204, open("POST", rest + "sync", String.format(sync, 2, "other/b.txt")).getResponseCode());
        assertEquals(200, open("POST", rest + "sync", "<sgSvnSyncInfo><uuid>" + svnUuid + "</uuid><revision>2</revision>"
                + "<changedPaths>U   trunk/a.txt\n</changedPaths></sgSvnSyncInfo>").getResponseCode());
    }

    /** An authors file applied globally shows on the configure page and is the global file the mirror's config names. */
    @Test
    public void globalAuthorsFileIsTheOneMirrorsRead() throws Exception {
        File repository = legacyMirror();
        assertTrue(read(open("POST", mirrorBase + "/plugins/servlet/svn?command=apply", "{\"data\":{\"authors\":\"dave = Dave D <dave@example.com>\\n\","
                + "\"logLevel\":\"INFO\",\"schedulerOptions\":{\"maxRunnersCount\":2,\"initialDelay\":60,\"initialInterval\":10}}}")).contains("taskId"));
        String page = "";
        for (int i = 0; i < 20 && !page.contains("single record"); i++, Thread.sleep(500)) {
            page = read(open("GET", mirrorBase + "/plugins/servlet/org.tmatesoft.subgit.stash-svn-importer/configure", null));
        }
        assertTrue(page, page.contains("global authors mapping contains single record"));
        String config = new String(Files.readAllBytes(new File(repository, "subgit/stash.config").toPath()), StandardCharsets.UTF_8);
        Matcher global = Pattern.compile("paths = (.*)").matcher(config);
        assertTrue(config, global.find() && new String(Files.readAllBytes(new File(global.group(1)).toPath()), StandardCharsets.UTF_8).contains("dave = Dave D"));
    }

    /** A push to a repository that is no active mirror passes the plug-in's repository hook and updates the ref. */
    @Test
    public void pushPassesRepositoryHookOfNoMirror() throws Exception {
        Git git = Git.init().setDirectory(Files.createTempDirectory("hostpush").toFile()).call();
        Files.write(new File(git.getRepository().getWorkTree(), "a.txt").toPath(), "a".getBytes(StandardCharsets.UTF_8));
        git.add().addFilepattern("a.txt").call();
        git.commit().setMessage("add a").setAuthor("alice", "alice@example.com").call();
        Iterable<PushResult> results = git.push().setRemote(base + "/scm/PROJ/repo.git").add("master")
                .setCredentialsProvider(new UsernamePasswordCredentialsProvider("admin", "admin")).call();
        assertEquals(RemoteRefUpdate.Status.OK, results.iterator().next().getRemoteUpdate("refs/heads/master").getStatus());
    }

    /**
     * A second host whose PROJ/repo is made, once, the mirror of a new SVN repository through the legacy settings page:
     * INSTALL configures it, INSTALL again translates it. Returns the mirror's directory.
     */
    private static synchronized File legacyMirror() throws Exception {
        if (mirrorBase == null) {
            File home = Files.createTempDirectory("hostmirror").toFile();
            mirrorRepository = new File(home, "shared/data/repositories/1");
            try (ServerSocket socket = new ServerSocket(0)) {
                mirrorBase = "http://localhost:" + socket.getLocalPort();
            }
            installBinaries(home);
            HostExample.main(new String[]{home.getPath(), mirrorBase.substring(mirrorBase.lastIndexOf(':') + 1)});
            String url = "file://" + new File(home, "svn").getAbsolutePath();
            run("svnadmin", "create", new File(home, "svn").getPath());
            run("svnmucc", "-m", "layout", "-U", url, "mkdir", "trunk", "mkdir", "branches", "mkdir", "tags", "mkdir", "other");
            svnUuid = run("svnlook", "uuid", new File(home, "svn").getPath()).trim();
            String install = mirrorBase + "/plugins/servlet/subgit_mirror/projects/PROJ/repos/repo/settings?request=" + URLEncoder.encode(
                    "{\"request\":\"INSTALL\",\"settings\":{\"url\":\"" + url + "\",\"trunk\":\"trunk:refs/heads/master\","
                    + "\"branches\":\"branches/*:refs/heads/*;features/*:refs/heads/features/*\",\"tags\":\"tags/*:refs/tags/*\",\"shelves\":\"shelves/*:refs/shelves/*\"}}",
                    "UTF-8");
            read(open("POST", install, ""));
            waitFor(new File(mirrorRepository, "subgit/status"), "COMPLETED_AUTHORS", 60);
            read(open("POST", install, ""));
            waitFor(new File(mirrorRepository, "subgit/status"), "PROGRESS_SYNC", 60);
        }
        return mirrorRepository;
    }

    /**
     * The plug-in starts a mirror's daemon from its binaries in <home>/subgit/lib/VERSION; run from class directories it
     * has none to put there, so a jar naming this class path stands in for them.
     */
    private static void installBinaries(File home) throws Exception {
        File lib = new File(home, "subgit/lib/" + ProductVersion.getInstance().getVersion() + "-" + ProductVersion.getInstance().getBuildNumber());
        assertTrue(lib.mkdirs());
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        StringBuilder classPath = new StringBuilder();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            classPath.append(new File(entry).toURI()).append(' ');
        }
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath.toString().trim());
        new JarOutputStream(new FileOutputStream(new File(lib, "classpath.jar")), manifest).close();
    }

    private static void waitFor(File file, String text, int seconds) throws Exception {
        for (int i = 0; i < seconds * 2; i++, Thread.sleep(500)) {
            if (file.isFile() && new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(text)) {
                return;
            }
        }
        fail(file + " never showed " + text);
    }

    private static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    /** A legacy job's status links the archive of its logs, and the download is that zip. */
    @Test
    public void logDownloadReturnsZipOfJobLogs() throws Exception {
        read(open("POST", "/rest/api/1.0/projects/PROJ/repos", "{\"name\":\"logged\"}"));
        configure("PROJ", "logged");
        String status = settings("PROJ", "logged", STATUS);
        Matcher log = Pattern.compile("\"log\":\"([^\"]+)\"").matcher(status);
        assertTrue(status, log.find());
        try (ZipInputStream zip = new ZipInputStream(open("GET", log.group(1), null).getInputStream())) {
            assertTrue(zip.getNextEntry().getName().matches("subgit-configure\\.\\d+\\.log"));
        }
    }

    /** Deleting a configured mirror, then its project, runs the plug-in's uninstall of each before the host deletes it. */
    @Test
    public void deletionRunsPluginUninstallFirst() throws Exception {
        infoLog();
        String project = id(read(open("POST", "/rest/api/1.0/projects", "{\"key\":\"DEL\"}")));
        String repository = id(read(open("POST", "/rest/api/1.0/projects/DEL/repos", "{\"name\":\"gone\"}")));
        configure("DEL", "gone");
        assertEquals(204, open("DELETE", "/rest/api/1.0/projects/DEL/repos/gone", null).getResponseCode());
        assertEquals(404, open("GET", "/projects/DEL/repos/gone", null).getResponseCode());
        assertEquals(204, open("DELETE", "/rest/api/1.0/projects/DEL", null).getResponseCode());
        String log = read(open("GET", LOG, null));
        assertTrue(log, log.matches("(?s).*\\[R_" + project + "_" + repository + "]\\[uninstall-\\d+] run completed"
                + ".*\\[P_" + project + "]\\[uninstall-\\d+] run completed.*"));
    }

    /** Renaming a repository and moving it to another project runs the plug-in's move from the old scope to the new. */
    @Test
    public void moveRunsPluginMove() throws Exception {
        infoLog();
        String project = id(read(open("POST", "/rest/api/1.0/projects", "{\"key\":\"MOVED\"}")));
        String repository = id(read(open("POST", "/rest/api/1.0/projects/PROJ/repos", "{\"name\":\"wanderer\"}")));
        String moved = read(open("PUT", "/rest/api/1.0/projects/PROJ/repos/wanderer", "{\"name\":\"Settled\",\"project\":{\"key\":\"MOVED\"}}"));
        assertTrue(moved, moved.contains("\"slug\":\"settled\""));
        String log = read(open("GET", LOG, null));
        assertTrue(log, log.contains("settings for R_1_" + repository + " copied to R_" + project + "_" + repository));
    }

    /**
     * A branch created and deleted through the branch API, a push, and a pull request's merge each run
     * the plug-in's push task on the mirror, which the missing licence refuses; the pull request shows its merge page.
     */
    @Test
    public void refChangesRunPushTasksUpToLicenceRefusal() throws Exception {
        infoLog();
        String repo = "/projects/PROJ/repos/" + mirror();
        String refused = "push was not ran for repository " + mirror() + " (rejected)";
        int before = read(open("GET", LOG, null)).split(Pattern.quote(refused), -1).length;
        assertEquals(201, open("POST", "/rest/branch-utils/1.0" + repo + "/branches", "{\"name\":\"gone\",\"startPoint\":\"master\"}").getResponseCode());
        assertEquals(204, open("DELETE", "/rest/branch-utils/1.0" + repo + "/branches", "{\"name\":\"gone\"}").getResponseCode());

        UsernamePasswordCredentialsProvider admin = new UsernamePasswordCredentialsProvider("admin", "admin");
        Git git = Git.cloneRepository().setURI(base + "/scm/PROJ/" + mirror() + ".git").setCredentialsProvider(admin)
                .setDirectory(Files.createTempDirectory("hostpr").toFile()).call();
        Files.write(new File(git.getRepository().getWorkTree(), "b.txt").toPath(), "b".getBytes(StandardCharsets.UTF_8));
        git.add().addFilepattern("b.txt").call();
        git.commit().setMessage("add b").setAuthor("alice", "alice@example.com").call();
        git.push().add("HEAD:refs/heads/topic").setCredentialsProvider(admin).call();
        String pr = id(read(open("POST", "/rest/api/1.0" + repo + "/pull-requests", "{\"fromRef\":{\"id\":\"refs/heads/topic\"},\"toRef\":{\"id\":\"refs/heads/master\"}}")));
        String page = read(open("GET", "/plugins/servlet/subgit_mirror" + repo + "/pull-requests/" + pr + "/merge", null));
        assertTrue(page, page.contains("stash.pull-request.nav.merge") && page.contains("refs/heads/topic"));
        assertEquals(204, open("POST", "/rest/api/1.0" + repo + "/pull-requests/" + pr + "/merge", "").getResponseCode());

        String log = read(open("GET", LOG, null));
        assertEquals(log, before + 5, log.split(Pattern.quote(refused), -1).length);
        assertTrue(log, log.matches("(?s).*\\[R_1_\\d+] not tracked \\(NO_LICENSE\\).*"));
    }

    /** Removing the licence on the licence page reaches the plug-in's licence listener. */
    @Test
    public void licenceRemovalReachesLicenceListener() throws Exception {
        infoLog();
        read(open("POST", "/plugins/servlet/org.tmatesoft.subgit.stash-svn-importer/license?license=", ""));
        String log = read(open("GET", LOG, null));
        assertTrue(log, log.contains("license event received (PluginLicenseRemovedEvent)"));
    }

    /** The files page lists the directory's files. */
    @Test
    public void filesPageListsFiles() throws Exception {
        String page = read(open("GET", "/plugins/servlet/svn/projects/PROJ/repos/repo/files", null));
        assertTrue(page, page.matches("(?s).*<dt>files</dt><dd>\\[[^<]*HEAD[^<]*]</dd>.*"));
    }

    /** The empty-repository panel shows on an empty repository. */
    @Test
    public void emptyRepositoryPanelShowsOnEmptyRepository() throws Exception {
        read(open("POST", "/rest/api/1.0/projects/PROJ/repos", "{\"name\":\"blank\"}"));
        String empty = read(open("GET", "/projects/PROJ/repos/blank", null));
        assertTrue(empty, empty.contains("Mirror or import existing Subversion Repository"));
    }

    /** The legacy page's plain branches and tags directories ("branches", "tags") translate the SVN branches and tags. */
    @Test
    public void legacyInstallWithPlainDirectoriesTranslatesBranchesAndTags() throws Exception {
        UsernamePasswordCredentialsProvider admin = new UsernamePasswordCredentialsProvider("admin", "admin");
        String url = base + "/scm/PROJ/" + mirror() + ".git";
        String refs = await(() -> Git.lsRemoteRepository().setRemote(url).setCredentialsProvider(admin).callAsMap().keySet().toString(), "refs/tags/t1");
        assertTrue(refs, refs.contains("refs/heads/b1") && refs.contains("refs/tags/t1"));
    }

    /** PROJ/mirror, a mirror of an SVN repository with one file on trunk, a branch and a tag, made active by the legacy settings page. */
    private static synchronized String mirror() throws Exception {
        if (!mirrored) {
            String id = id(read(open("POST", "/rest/api/1.0/projects/PROJ/repos", "{\"name\":\"mirror\"}")));
            configure("PROJ", "mirror");
            legacyInstall("PROJ", "mirror");
            waitFor(new File(home, "shared/data/repositories/" + id + "/subgit/status"), "PROGRESS_SYNC", 60);
            mirrored = true;
        }
        return "mirror";
    }

    /** Asks the legacy settings page to install, once the repository's previous job has ended: the first job configures. */
    private static synchronized void legacyInstall(String project, String slug) throws Exception {
        if (svnUrl == null) {
            File svn = Files.createTempDirectory("hostsvn").toFile();
            File file = new File(svn.getParentFile(), svn.getName() + ".txt");
            Files.write(file.toPath(), "a".getBytes(StandardCharsets.UTF_8));
            svnUrl = "file://" + svn.getAbsolutePath();
            assertEquals(0, new ProcessBuilder("svnadmin", "create", svn.getPath()).inheritIO().start().waitFor());
            assertEquals(0, new ProcessBuilder("svnmucc", "-m", "init", "mkdir", svnUrl + "/trunk", "mkdir", svnUrl + "/branches",
                    "mkdir", svnUrl + "/tags", "put", file.getPath(), svnUrl + "/trunk/a.txt").inheritIO().start().waitFor());
            assertEquals(0, new ProcessBuilder("svnmucc", "-m", "branch and tag", "cp", "1", svnUrl + "/trunk", svnUrl + "/branches/b1",
                    "cp", "1", svnUrl + "/trunk", svnUrl + "/tags/t1").inheritIO().start().waitFor());
        }
        // plain directories, as the legacy page keeps them
        String install = "{\"request\":\"INSTALL\",\"settings\":{\"url\":\"" + svnUrl + "\",\"trunk\":\"trunk\","
                + "\"branches\":\"branches\",\"tags\":\"tags\",\"shelves\":\"shelves\"}}";
        // any job in progress: a new job answers PROGRESS_START, or a later stage when it runs fast
        await(() -> settings(project, slug, install), "\"kind\":\"PROGRESS_");
    }

    /** Configures the repository as a mirror through the legacy settings page and waits for the job's log. */
    private static void configure(String project, String slug) throws Exception {
        legacyInstall(project, slug);
        await(() -> settings(project, slug, STATUS), "\"log\":");
    }

    /** The legacy settings page's answer to the request. */
    private static String settings(String project, String slug, String request) throws Exception {
        return read(open("POST", "/plugins/servlet/subgit_mirror/projects/" + project + "/repos/" + slug + "/settings?request="
                + URLEncoder.encode(request, "UTF-8"), ""));
    }

    /** The answer once it holds the text (after a minute, whatever it is). */
    private static String await(Callable<String> answer, String text) throws Exception {
        String page = answer.call();
        for (int i = 0; i < 300 && !page.contains(text); i++) {
            Thread.sleep(200);
            page = answer.call();
        }
        return page;
    }

    /** Logs the plug-in's work at INFO, as the host's option svnmirror.mirror.logLevel sets, from the next bootstrap on. */
    private static void infoLog() throws Exception {
        System.setProperty("svnmirror.mirror.logLevel", "INFO");
        read(open("POST", "/plugins/servlet/svn?command=bootstrap", ""));
        await(() -> read(open("GET", LOG, null)), "log level set to [INFO]");
    }

    private static String id(String json) {
        Matcher id = Pattern.compile("\"id\":(\\d+)").matcher(json);
        assertTrue(json, id.find());
        return id.group(1);
    }

    private static HttpURLConnection open(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("http") ? path : base + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
        c.setRequestProperty("Connection", "close");
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : body.startsWith("<") ? "application/xml" : "text/plain");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return c;
    }

    private static String read(HttpURLConnection c) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(bytes);
        }
        return bytes.toString("UTF-8");
    }
}
