/*
 * Drives the mirror end to end through external tools that must be on the path: svnadmin, svn,
 * svnmucc, svnlook, svnserve and git, plus SubGit in a child JVM. exec runs one command in a
 * directory, with HOME set to the temporary folder, and returns its merged output. subgit builds
 * the java command line and runs it from the temporary root. configureMirror makes an SVN
 * repository with trunk, branches, tags and a feature branch, then configures a mirror of it.
 * Tests that install a mirror shut it down in a finally block so its daemon does not outlive the
 * test.
 */
package org.tmatesoft.translator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs the mirror's jobs as a user does: the program in its own JVM on a repository made with svnadmin, then git push
 * into the installed mirror.
 */
public class MirrorJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The exit status is never checked; callers assert on the returned text instead. Output is
     * read to the end before the 180-second wait so a full pipe cannot stall the child.
     */
    private String exec(File dir, String... command) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
        // With HOME in the temporary folder, git and svn read and write their user configuration
        // there rather than in the real home.
        builder.environment().put("HOME", tmp.getRoot().getAbsolutePath());
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue("did not stop: " + Arrays.toString(command), process.waitFor(180, TimeUnit.SECONDS));
        return output;
    }

    private String subgit(String... args) throws Exception {
        // a class path relative to the working directory, as `java -jar target/...jar` gives
        StringBuilder classPath = new StringBuilder();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            // The separator goes only between entries. Each absolute entry is made relative to the
            // temporary root; for example, /w/target/classes seen from /tmp/j1 becomes
            // ../../w/target/classes.
            classPath.append(classPath.length() == 0 ? "" : File.pathSeparator)
                    .append(tmp.getRoot().toPath().relativize(new File(entry).getAbsoluteFile().toPath()));
        }
        List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + tmp.getRoot().getAbsolutePath(), "-cp", classPath.toString(), SubGit.class.getName()));
        command.addAll(Arrays.asList(args));
        // The child runs in the temporary root, the base against which the relative class path
        // entries were computed.
        return exec(tmp.getRoot(), command.toArray(new String[0]));
    }

    /** An SVN repository with trunk and a branch, and its mirror configured with the standard layout. */
    private String configureMirror(String url) throws Exception {
        File root = tmp.getRoot();
        // The repository is created as "svn" under the root, which is the path every file URL in
        // these tests points at.
        exec(root, "svnadmin", "create", "svn");
        // This commit is r1 and the branch copy below is r2; later assertions count revisions from
        // these two.
        exec(root, "svn", "mkdir", "-m", "init", url + "/trunk", url + "/branches", url + "/tags");
        exec(root, "svn", "cp", "-m", "branch", url + "/trunk", url + "/branches/feature");
        String mirror = new File(root, "mirror.git").getAbsolutePath();
        // Standard layout maps trunk to master and branches/feature to feature, the refs checked
        // after import and install.
        assertTrue(subgit("configure", "--layout", "std", url, mirror).contains("CONFIGURATION SUCCESSFUL"));
        return mirror;
    }

    @Test
    public void importTranslatesOnceAndLeavesNoSyncHooks() throws Exception {
        String mirror = configureMirror("file://" + new File(tmp.getRoot(), "svn").getAbsolutePath());
        String imported = subgit("import", mirror);
        assertTrue(imported, imported.contains("IMPORT SUCCESSFUL"));
        // the time is counted from the start of the import, not from the epoch
        assertFalse(imported, imported.matches("(?s).*Total time: \\d{4,} seconds.*"));
        String refs = exec(tmp.getRoot(), "git", "--git-dir", mirror, "for-each-ref", "--format=%(refname)");
        assertTrue(refs, refs.contains("refs/heads/master") && refs.contains("refs/heads/feature"));
        // Import translates without installing, so unlike install it leaves no pre-receive hook
        // behind.
        assertFalse(new File(mirror, "hooks/pre-receive").exists());
    }

    @Test
    public void pushSetsIgnoresAndLineEndingsAndDaemonFetches() throws Exception {
        File root = tmp.getRoot();
        String url = "file://" + new File(root, "svn").getAbsolutePath();
        String mirror = configureMirror(url);
        // An interval of one second lets the daemon pick up the SVN commits made later within the
        // short polling loop below.
        exec(root, "git", "config", "-f", mirror + "/subgit/config", "git.fetchInterval", "1");
        try {
            subgit("install", mirror);
            exec(root, "git", "clone", "-q", mirror, "clone");
            File clone = new File(root, "clone");
            new File(clone, "sub").mkdir();
            Files.write(new File(clone, "sub/.gitignore").toPath(), "# objects\n/*.o\n\nbuild\n".getBytes(StandardCharsets.UTF_8));
            // The eol=crlf rule for .txt files becomes svn:eol-style CRLF, and SVN stores the
            // content with CRLF, as the svnlook check shows.
            Files.write(new File(clone, ".gitattributes").toPath(), "*.txt text eol=crlf\n".getBytes(StandardCharsets.UTF_8));
            Files.write(new File(clone, "sub/My File.txt").toPath(), "b\n".getBytes(StandardCharsets.UTF_8));
            exec(clone, "git", "add", "-A");
            exec(clone, "git", "-c", "user.name=Alice", "-c", "user.email=alice@example.com", "commit", "-qm", "rules");
            exec(clone, "git", "push", "origin", "master");
            assertEquals("*.o\nbuild\n\n", exec(root, "svn", "propget", "svn:ignore", url + "/trunk/sub"));
            assertEquals("CRLF\n", exec(root, "svn", "propget", "svn:eol-style", url + "/trunk/sub/My File.txt"));
            assertEquals("b\r\n", exec(root, "svnlook", "cat", new File(root, "svn").getPath(), "trunk/sub/My File.txt"));
            // the two files stand for the properties: a later push of generated ones has no SVN file to change
            assertEquals("sub/\nsub/My File.txt\n", exec(root, "svn", "ls", "-R", url + "/trunk"));

            // the daemon fetches new revisions every fetchInterval seconds
            exec(root, "svnmucc", "-m", "polled", "mkdir", url + "/trunk/polled");
            exec(root, "svnmucc", "-m", "polled", "put", "/dev/null", url + "/trunk/polled/p.txt");
            String log = "";
            // Reads the mirror's log up to 30 times, sleeping 500 ms after each read, about 15
            // seconds in all, and stops early once the polled commit appears.
            for (int i = 0; i < 30 && !log.contains("polled"); i++, Thread.sleep(500)) {
                log = exec(root, "git", "--git-dir", mirror, "log", "--format=%s", "master");
            }
            assertTrue(log, log.contains("polled"));
        } finally {
            subgit("shutdown", mirror);
        }
    }

    @Test
    public void fileNamesWithSpacesKeepTheirAttributes() throws Exception {
        File root = tmp.getRoot();
        String url = "file://" + new File(root, "svn").getAbsolutePath();
        String mirror = configureMirror(url);
        // The file already holds a CRLF line, matching the CRLF eol-style set on it in the same
        // svnmucc revision.
        Files.write(new File(root, "r.txt").toPath(), "r\r\n".getBytes(StandardCharsets.UTF_8));
        exec(root, "svnmucc", "-m", "crlf", "put", "r.txt", url + "/trunk/Read Me.txt", "propset", "svn:eol-style", "CRLF", url + "/trunk/Read Me.txt");
        try {
            subgit("install", mirror);
            exec(root, "git", "clone", "-q", mirror, "clone");
            File clone = new File(root, "clone");
            // SVN's CRLF eol-style shows in Git as the attributes text set and eol crlf on the
            // file whose name has a space.
            assertEquals("Read Me.txt: text: set\nRead Me.txt: eol: crlf\n", exec(clone, "git", "check-attr", "-a", "Read Me.txt"));
            // a property change replaces the file's one line
            exec(root, "svnmucc", "-m", "lf", "propset", "svn:eol-style", "LF", url + "/trunk/Read Me.txt");
            subgit("fetch", mirror);
            // The line is rooted with a slash and the space is written as [[:space:]], because a
            // literal space would split a gitattributes line into pattern and attributes.
            assertEquals("/Read[[:space:]]Me.txt text eol=lf\n", exec(root, "git", "--git-dir", mirror, "show", "master:.gitattributes"));
        } finally {
            subgit("shutdown", mirror);
        }
    }

    @Test
    public void pushedMergeRecordsBranchRevisionsInMergeInfo() throws Exception {
        File root = tmp.getRoot();
        String url = "file://" + new File(root, "svn").getAbsolutePath();
        String mirror = configureMirror(url);
        try {
            subgit("install", mirror);
            exec(root, "git", "clone", "-q", mirror, "clone");
            File clone = new File(root, "clone");
            exec(clone, "git", "checkout", "-q", "feature");
            Files.write(new File(clone, "f.txt").toPath(), "f\n".getBytes(StandardCharsets.UTF_8));
            exec(clone, "git", "add", "f.txt");
            exec(clone, "git", "-c", "user.name=Alice", "-c", "user.email=alice@example.com", "commit", "-qm", "on feature");
            // The feature commit is pushed first, so it exists in SVN as r3 before master merges
            // it.
            exec(clone, "git", "push", "origin", "feature");
            exec(clone, "git", "checkout", "-q", "master");
            // --no-ff forces a real merge commit, so the push makes a merge revision (r4) that
            // carries svn:mergeinfo.
            exec(clone, "git", "-c", "user.name=Alice", "-c", "user.email=alice@example.com", "merge", "-q", "--no-ff", "-m", "merge", "feature");
            exec(clone, "git", "push", "origin", "master");
            // the branch begins at r2 (its copy), its commit is r3
            assertEquals("/branches/feature:2-3\n", exec(root, "svn", "propget", "svn:mergeinfo", url + "/trunk"));
            // the branch, copied from trunk@1, gets trunk's revisions after that copy, up to the merge r4
            exec(clone, "git", "checkout", "-q", "feature");
            exec(clone, "git", "-c", "user.name=Alice", "-c", "user.email=alice@example.com", "merge", "-q", "--no-ff", "-m", "back", "master");
            exec(clone, "git", "push", "origin", "feature");
            assertEquals("/trunk:2-4\n", exec(root, "svn", "propget", "svn:mergeinfo", url + "/branches/feature"));
        } finally {
            subgit("shutdown", mirror);
        }
    }

    @Test
    public void installFetchPushAndPurge() throws Exception {
        File root = tmp.getRoot();
        String url = "file://" + new File(root, "svn").getAbsolutePath();
        String mirror = configureMirror(url);
        try {
            String installed = subgit("install", mirror);
            assertTrue(installed, installed.contains("INSTALLATION SUCCESSFUL"));
            String refs = exec(root, "git", "--git-dir", mirror, "for-each-ref", "--format=%(refname)");
            assertTrue(refs, refs.contains("refs/heads/master") && refs.contains("refs/heads/feature"));

            Files.write(new File(root, "s.txt").toPath(), "s\n".getBytes(StandardCharsets.UTF_8));
            // This import is r3, made directly in SVN, so fetch must report it as "r3 => " with
            // its Git commit.
            exec(root, "svn", "import", "-m", "from svn", "--username", "bob", "s.txt", url + "/trunk/s.txt");
            String fetched = subgit("fetch", mirror);
            assertTrue(fetched, fetched.contains("r3 => "));
            // a branch deleted in SVN goes from Git, and its commits, in SVN already, are not unsynced
            exec(root, "svn", "rm", "-m", "gone", url + "/branches/feature");
            subgit("fetch", mirror);
            refs = exec(root, "git", "--git-dir", mirror, "for-each-ref", "--format=%(refname)");
            // After the SVN deletion, no ref containing "feature" remains in the mirror.
            assertFalse(refs, refs.contains("feature"));

            exec(root, "git", "clone", "-q", mirror, "clone");
            File clone = new File(root, "clone");
            Files.write(new File(clone, "a.txt").toPath(), "a\n".getBytes(StandardCharsets.UTF_8));
            // A symbolic link is committed with a relative target, a.txt.
            Files.createSymbolicLink(new File(clone, "l").toPath(), new File("a.txt").toPath());
            exec(clone, "git", "add", "a.txt", "l");
            exec(clone, "git", "-c", "user.name=Alice", "-c", "user.email=alice@example.com", "commit", "-qm", "from git");
            exec(clone, "git", "push", "origin", "master");
            String log = exec(root, "svn", "log", "-v", "-l", "1", url);
            assertTrue(log, log.contains("A /trunk/a.txt") && log.contains("from git"));
            // SVN stores the link as a special file whose content is "link " followed by the
            // target.
            assertEquals("link a.txt", exec(root, "svnlook", "cat", new File(root, "svn").getPath(), "trunk/l"));
            // an annotated tag stays in SVN after the push that made it
            exec(clone, "git", "-c", "user.name=Alice", "-c", "user.email=alice@example.com", "tag", "-a", "-m", "t", "t1");
            exec(clone, "git", "push", "origin", "t1");
            subgit("fetch", mirror);
            assertEquals("t1/\n", exec(root, "svn", "ls", url + "/tags"));
            // The youngest SVN revision, the one made for the tag, has a non-empty author.
            assertFalse(exec(root, "svnlook", "author", new File(root, "svn").getPath()).trim().isEmpty());

            // The refs/svn namespace is refused on push, and the message names the rejected ref.
            String refused = exec(clone, "git", "push", "origin", "master:refs/svn/x");
            assertTrue(refused, refused.contains("REJECTED") && refused.contains("refs/svn/x"));

            // --purge also strips the svn-remote entries from the mirror's Git config, besides
            // removing the hook.
            subgit("uninstall", "--purge", mirror);
            assertFalse(new File(mirror, "hooks/pre-receive").exists());
            String config = exec(root, "git", "--git-dir", mirror, "config", "--list");
            assertFalse(config, config.contains("svn-remote"));
        } finally {
            subgit("shutdown", mirror);
        }
    }

    @Test
    public void pushOverSvnProtocolTakesPasswdFileCredentials() throws Exception {
        File root = tmp.getRoot();
        exec(root, "svnadmin", "create", "svn");
        exec(root, "svn", "mkdir", "-m", "init", "file://" + new File(root, "svn").getAbsolutePath() + "/trunk");
        Files.write(new File(root, "svn/conf/svnserve.conf").toPath(), "[general]\npassword-db = passwd\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(root, "svn/conf/passwd").toPath(), "[users]\nbob = pw\n".getBytes(StandardCharsets.UTF_8));
        int port;
        // Binding port 0 makes the system pick a free port; the socket is closed so svnserve can
        // listen on that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // svnserve serves the temporary root, so the URL path /svn names the repository created
        // above.
        Process server = new ProcessBuilder("svnserve", "-d", "--foreground", "-r", root.getPath(), "--listen-host", "localhost",
                "--listen-port", String.valueOf(port)).start();
        String url = "svn://localhost:" + port + "/svn";
        String mirror = new File(root, "mirror.git").getAbsolutePath();
        try {
            // Waits up to 50 times 100 ms until svn info reports a UUID, meaning the server
            // answers.
            for (int i = 0; i < 50 && !exec(root, "svn", "info", url).contains("UUID"); i++) {
                Thread.sleep(100);
            }
            subgit("configure", "--layout", "std", url, mirror);
            // Appends a name-and-password line to the mirror's passwd file so the hook can
            // authenticate to svnserve as the user in the server's passwd database.
            Files.write(new File(mirror, "subgit/passwd").toPath(), "\nbob pw\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
            subgit("install", mirror);
            exec(root, "git", "clone", "-q", mirror, "clone");
            File clone = new File(root, "clone");
            Files.write(new File(clone, "a.txt").toPath(), "a\n".getBytes(StandardCharsets.UTF_8));
            exec(clone, "git", "add", "a.txt");
            exec(clone, "git", "-c", "user.name=Bob", "-c", "user.email=bob@example.com", "commit", "-qm", "over svn");
            String pushed = exec(clone, "git", "push", "origin", "master");
            // r1 was the trunk mkdir, so the pushed commit is r2, and its author is the user from
            // the passwd file.
            assertTrue(pushed, exec(root, "svn", "log", "-l", "1", url).contains("r2 | bob"));
        } finally {
            subgit("shutdown", mirror);
            // The mirror's daemon is shut down before the server it talks to is stopped.
            server.destroy();
        }
    }

    @Test
    public void svnIgnoresAndEolsReachGitUnlessSwitchedOff() throws Exception {
        File root = tmp.getRoot();
        String url = "file://" + new File(root, "svn").getAbsolutePath();
        String mirror = configureMirror(url);
        String off = new File(root, "off.git").getAbsolutePath();
        // a minimal revision in the config must not make install refuse the new repository
        subgit("configure", "--layout", "std", "--minimal-revision", "1", url, off);
        // Both settings are switched off only for the second mirror, so the same SVN history can
        // be compared with and without generated files.
        exec(root, "git", "config", "-f", off + "/subgit/config", "svn.processIgnores", "false");
        exec(root, "git", "config", "-f", off + "/subgit/config", "svn.processEols", "false");
        Files.write(new File(root, "a.txt").toPath(), "a\n".getBytes(StandardCharsets.UTF_8));
        // One revision, r3, adds a.txt with eol-style native and sets svn:ignore on trunk.
        exec(root, "svnmucc", "-m", "props", "put", "a.txt", url + "/trunk/a.txt", "propset", "svn:eol-style", "native",
                url + "/trunk/a.txt", "propset", "svn:ignore", "*.o\nbuild\n", url + "/trunk");
        try {
            subgit("install", mirror);
            subgit("install", off);
            // Each ignore pattern gets a leading slash, since svn:ignore applies only to its own
            // directory.
            assertEquals("/*.o\n/build\n", exec(root, "git", "--git-dir", mirror, "show", "master:.gitignore"));
            // eol-style native turns into the text attribute alone, with no eol value.
            assertEquals("/a.txt text\n", exec(root, "git", "--git-dir", mirror, "show", "master:.gitattributes"));

            exec(root, "svnmucc", "-m", "ignore", "propset", "svn:ignore", "*.tmp", url + "/trunk");
            String fetched = subgit("fetch", mirror);
            // The new svn:ignore value is r4, and it replaces the earlier patterns rather than
            // adding to them.
            assertTrue(fetched, fetched.contains("r4 => "));
            assertEquals("/*.tmp\n", exec(root, "git", "--git-dir", mirror, "show", "master:.gitignore"));
            subgit("fetch", off);
            // With both settings off, the mirror holds only a.txt, with no generated .gitignore or
            // .gitattributes.
            assertEquals("a.txt\n", exec(root, "git", "--git-dir", off, "ls-tree", "-r", "--name-only", "master"));
            // a .gitattributes added in SVN keeps the lines of the directory's files
            Files.write(new File(root, "attributes").toPath(), "*.bin binary\n".getBytes(StandardCharsets.UTF_8));
            exec(root, "svnmucc", "-m", "attributes", "put", "attributes", url + "/trunk/.gitattributes");
            subgit("fetch", mirror);
            // The file committed in SVN comes first, and the generated line for a.txt follows it.
            assertEquals("*.bin binary\n/a.txt text\n", exec(root, "git", "--git-dir", mirror, "show", "master:.gitattributes"));
        } finally {
            subgit("shutdown", mirror);
            subgit("shutdown", off);
        }
    }
}
