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
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    private static final String BASE = "http://localhost:7993";
    private static String mirrorBase;
    private static File mirrorRepository;
    private static String svnUuid;

    @BeforeClass
    public static void startHost() throws Exception {
        File home = Files.createTempDirectory("hostexample").toFile();
        HostExample.main(new String[]{home.getPath(), "7993"});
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

    /** After a legacy install the mirror's scheduled sync job runs and stops at the licence check, which it reports. */
    @Test
    public void legacySyncJobRunsUpToLicenceRefusal() throws Exception {
        waitFor(new File(legacyMirror(), "subgit/error"), "LICENSE ERROR", 120);
    }

    /** SVN notifications schedule the mirror's sync only for its UUID, a revision not yet fetched, a path in its layout. */
    @Test
    public void svnNotificationsScheduleSyncOfMirrorOnly() throws Exception {
        legacyMirror();
        String rest = mirrorBase + "/rest/svnmirror/1.0/";
        assertEquals(200, open("POST", rest + "svnUUID/" + svnUuid, "").getResponseCode());
        assertEquals(204, open("POST", rest + "svnUUID/55cbda21-0000", "").getResponseCode());
        String sync = "{\"uuid\":\"" + svnUuid + "\",\"revision\":%d,\"changedPaths\":\"U   %s\\n\"}";
        assertEquals(200, open("POST", rest + "sync", String.format(sync, 2, "trunk/a.txt")).getResponseCode());
        assertEquals(204, open("POST", rest + "sync", String.format(sync, 1, "trunk/a.txt")).getResponseCode());
        assertEquals(204, open("POST", rest + "sync", String.format(sync, 2, "other/b.txt")).getResponseCode());
    }

    /** An authors file applied globally shows on the configure page and is the global file the mirror's config names. */
    @Test
    public void globalAuthorsFileIsTheOneMirrorsRead() throws Exception {
        File repository = legacyMirror();
        assertTrue(read(open("POST", mirrorBase + "/plugins/servlet/svn?command=apply", "{\"data\":{\"authors\":\"dave = Dave D <dave@example.com>\\n\","
                + "\"logLevel\":\"WARN\",\"schedulerOptions\":{\"maxRunnersCount\":2,\"initialDelay\":60,\"initialInterval\":10}}}")).contains("taskId"));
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
        Iterable<PushResult> results = git.push().setRemote(BASE + "/scm/PROJ/repo.git").add("master")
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
            // The plug-in starts a mirror's daemon from its binaries in <home>/subgit/lib/VERSION; run from class
            // directories it has none to put there, so a jar naming this class path stands in for them.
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
            HostExample.main(new String[]{home.getPath(), mirrorBase.substring(mirrorBase.lastIndexOf(':') + 1)});
            String url = "file://" + new File(home, "svn").getAbsolutePath();
            run("svnadmin", "create", new File(home, "svn").getPath());
            run("svnmucc", "-m", "layout", "-U", url, "mkdir", "trunk", "mkdir", "branches", "mkdir", "tags", "mkdir", "other");
            svnUuid = run("svnlook", "uuid", new File(home, "svn").getPath()).trim();
            String install = mirrorBase + "/plugins/servlet/subgit_mirror/projects/PROJ/repos/repo/settings?request=" + URLEncoder.encode(
                    "{\"request\":\"INSTALL\",\"settings\":{\"url\":\"" + url + "\",\"trunk\":\"trunk:refs/heads/master\","
                    + "\"branches\":\"branches/*:refs/heads/*\",\"tags\":\"tags/*:refs/tags/*\",\"shelves\":\"shelves/*:refs/shelves/*\"}}",
                    "UTF-8");
            read(open("POST", install, ""));
            waitFor(new File(mirrorRepository, "subgit/status"), "COMPLETED_AUTHORS", 60);
            read(open("POST", install, ""));
            waitFor(new File(mirrorRepository, "subgit/status"), "PROGRESS_SYNC", 60);
        }
        return mirrorRepository;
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

    private static HttpURLConnection open(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("http") ? path : BASE + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
        c.setRequestProperty("Connection", "close");
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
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
