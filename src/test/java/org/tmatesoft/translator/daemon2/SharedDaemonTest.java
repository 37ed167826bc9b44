package org.tmatesoft.translator.daemon2;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.translator.SubGit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * C13: `daemon start`, `daemon list` and `daemon stop` of a shared daemon directory, the program run in its own JVM.
 */
public class SharedDaemonTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startListAndStop() throws Exception {
        File svnDir = new File(tmp.getRoot(), "svn");
        exec("svnadmin", "create", svnDir.getAbsolutePath());
        assertTrue(program("configure", svnDir.getAbsolutePath()).contains("CONFIGURATION SUCCESSFUL"));

        File daemonDir = startDaemon(60);
        File pidFile = new File(daemonDir, "shared-daemon.pid");
        try {
            // as install registers a repository with the running daemon
            new DaemonConfig(new File(daemonDir, "config")).addRepository(svnDir);
            String listed = program("daemon", "list", daemonDir.getAbsolutePath());
            assertTrue(listed, listed.contains(svnDir.getAbsolutePath()));
        } finally {
            String stopped = program("daemon", "stop", daemonDir.getAbsolutePath());
            assertTrue(stopped, stopped.contains("SHUTDOWN SUCCESSFUL"));
        }
        // the daemon removes its pid file as it exits, just after answering
        for (long deadline = System.currentTimeMillis() + 10000; pidFile.exists() && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(200);
        }
        assertFalse(pidFile.exists());
    }

    /** install -d DIR serves a mirror with the running shared daemon: no own daemon, listed, SVN commits polled into Git. */
    @Test
    public void installWithSharedDaemonServesMirror() throws Exception {
        String url = "file://" + new File(tmp.getRoot(), "svn").getAbsolutePath();
        exec("svnadmin", "create", new File(tmp.getRoot(), "svn").getAbsolutePath());
        exec("svn", "mkdir", "-m", "init", url + "/trunk", url + "/branches", url + "/tags");
        File daemonDir = startDaemon(1);
        File mirror = new File(tmp.getRoot(), "mirror.git");
        try {
            program("configure", "--layout", "std", url, mirror.getAbsolutePath());
            String installed = program("install", "-d", daemonDir.getAbsolutePath(), mirror.getAbsolutePath());
            assertTrue(installed, installed.contains("INSTALLATION SUCCESSFUL") && !new File(mirror, "subgit/daemon.pid").exists());
            String listed = program("daemon", "list", daemonDir.getAbsolutePath());
            assertTrue(listed, listed.contains(mirror.getAbsolutePath()));

            File file = tmp.newFile("s.txt");
            exec("svn", "import", "-m", "from svn", file.getAbsolutePath(), url + "/trunk/s.txt");
            String log = "";
            for (int i = 0; i < 60 && !log.contains("from svn"); i++, Thread.sleep(500)) {
                log = exec("git", "--git-dir", mirror.getAbsolutePath(), "log", "--format=%s", "master");
            }
            assertTrue(log, log.contains("from svn"));
        } finally {
            program("daemon", "stop", daemonDir.getAbsolutePath());
        }
    }

    private String program(String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + tmp.getRoot().getAbsolutePath(), "-cp", System.getProperty("java.class.path"), SubGit.class.getName()));
        command.addAll(Arrays.asList(args));
        return exec(command.toArray(new String[0]));
    }

    /** Starts the shared daemon of a new directory, polling every fetchInterval seconds, and returns the directory. */
    private File startDaemon(int fetchInterval) throws Exception {
        File daemonDir = new File(tmp.getRoot(), "shared");
        new DaemonConfig(new File(daemonDir, "config")).initialize();
        // run from class directories, start has no jar to copy into lib: the daemon uses this class path
        FileBasedConfig file = new FileBasedConfig(new File(daemonDir, "config"), FS.DETECTED);
        file.load();
        file.setString("daemon", null, "lib", System.getProperty("java.class.path"));
        file.setInt("core", null, "fetchInterval", fetchInterval);
        file.save();
        String started = program("daemon", "start", daemonDir.getAbsolutePath());
        assertTrue(started, started.contains("STARTED") && new File(daemonDir, "shared-daemon.pid").isFile());
        return daemonDir;
    }

    /** Output of the command; a command still running after 60 seconds is ended and fails the test. */
    private String exec(String... command) throws Exception {
        File log = tmp.newFile();
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            fail("did not stop in 60 s: " + Arrays.toString(command));
        }
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }
}
