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

        File daemonDir = new File(tmp.getRoot(), "shared");
        DaemonConfig config = new DaemonConfig(new File(daemonDir, "config"));
        config.initialize();
        // run from class directories, start has no jar to copy into lib: the daemon uses this class path
        FileBasedConfig file = new FileBasedConfig(new File(daemonDir, "config"), FS.DETECTED);
        file.load();
        file.setString("daemon", null, "lib", System.getProperty("java.class.path"));
        file.save();

        File pidFile = new File(daemonDir, "shared-daemon.pid");
        try {
            String started = program("daemon", "start", daemonDir.getAbsolutePath());
            assertTrue(started, started.contains("STARTED") && pidFile.isFile());

            // as install registers a repository with the running daemon
            config.addRepository(svnDir);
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

    private String program(String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + tmp.getRoot().getAbsolutePath(), "-cp", System.getProperty("java.class.path"), SubGit.class.getName()));
        command.addAll(Arrays.asList(args));
        return exec(command.toArray(new String[0]));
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
