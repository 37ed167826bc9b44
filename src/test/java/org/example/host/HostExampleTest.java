package org.example.host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts the example host with the plug-in enabled, as its main method does, and uses the
 * plug-in's servlets and REST resource over HTTP as user admin.
 */
public class HostExampleTest {

    private static final String BASE = "http://localhost:7993";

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

    /** A sync request by SVN UUID schedules nothing for a repository that mirrors no such SVN repository. */
    @Test
    public void syncByUuidSkipsOtherRepositories() throws Exception {
        assertEquals(204, open("POST", "/rest/svnmirror/1.0/svnUUID/55cbda21-0000?command=sync", "").getResponseCode());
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

    private static HttpURLConnection open(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
        c.setRequestProperty("Connection", "close");
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/plain");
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
