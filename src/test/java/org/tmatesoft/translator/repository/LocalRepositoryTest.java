/*
 * Drives local mode through both the Java API and the command line, against Subversion
 * repositories made with svnadmin in a temporary folder. configure and readConfig work on
 * conf/subgit.conf inside the SVN repository. program starts the command-line main class in a
 * fresh JVM whose home is the temporary folder. output captures what an external process prints,
 * with a 60-second limit. svnCommitAppearsInGitRepository uses only external commands, because it
 * needs the installed hook and the daemon.
 */
package org.tmatesoft.translator.repository;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.translator.SubGit;
import org.tmatesoft.translator.sync2.AbstractRepositoryOptions;
import org.tmatesoft.translator.sync2.RegistrationInstaller;
import org.tmatesoft.translator.sync2.RepositoryLocator;
import org.tmatesoft.translator.util.ConfigException;
import org.tmatesoft.translator.util.PlatformEnvironment;
import org.tmatesoft.translator.util.TranslatorException;

import static org.junit.Assert.*;

/**
 * Local mode: a Subversion repository on this machine is configured for translation, found again
 * from its directory or from one of its Git repositories, and refused a second configure.
 */
public class LocalRepositoryTest {

    /**
     * Each test gets a fresh folder, removed afterwards, so repositories and the fake user home do
     * not carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** C3: configure SVN_REPOS_PATH, as ConfigureCommand.configureLocal runs it. */
    @Test
    public void configureWritesOneLocationForAStandardLayout() throws Exception {
        File svnDir = new File(tmp.getRoot(), "svn");
        svnadmin("create", svnDir.getAbsolutePath());
        // With trunk, branches and tags present, configure is expected to write the standard
        // mapping checked below.
        svn("mkdir", "-m", "layout", url(svnDir) + "/trunk", url(svnDir) + "/branches", url(svnDir) + "/tags");

        configure(svnDir);

        assertTrue(RepositoryLocator.find(svnDir) instanceof SvnRepository);
        FileBasedConfig config = new FileBasedConfig(new File(svnDir, "conf/subgit.conf"), FS.DETECTED);
        config.load();
        // The Git path is stored as the relative name .git.
        assertEquals(".git", config.getString("git", "default", "repository"));
        assertEquals("trunk:refs/heads/master", config.getString("git", "default", "trunk"));
        assertEquals("branches/*:refs/heads/*", config.getString("git", "default", "branches"));
        assertEquals("tags/*:refs/tags/*", config.getString("git", "default", "tags"));
        assertTrue(new File(svnDir, "conf/authors.txt").isFile());
    }

    @Test
    public void configuredRepositoryIsNotConfiguredAgain() throws Exception {
        File svnDir = new File(tmp.getRoot(), "svn");
        svnadmin("create", svnDir.getAbsolutePath());
        configure(svnDir);
        // The text from before the refused second call is kept, so it can be compared with the
        // text afterwards.
        Config before = readConfig(svnDir);
        try {
            configure(svnDir);
            fail("a configured repository must be refused");
        } catch (TranslatorException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("already configured"));
        }
        // A refusal must leave the file exactly as it was.
        assertEquals(before.toText(), readConfig(svnDir).toText());
    }

    @Test
    public void gitRepositoryLeadsToTheConfiguredSubversionRepository() throws Exception {
        File svnDir = tmp.newFolder("svn");
        // A db directory and a format file are all this directory gets; svnadmin is not run.
        assertTrue(new File(svnDir, "db").mkdir());
        Files.write(new File(svnDir, "format").toPath(), "5\n".getBytes(StandardCharsets.UTF_8));
        // The Git directory lies inside the SVN directory and is never created.
        File gitDir = new File(svnDir, "git/project.git");
        try {
            SvnRepository.forGitDir(gitDir);
            fail("an unconfigured Subversion repository must not claim the Git repository");
        } catch (ConfigException expected) {
            // not linked
        }
        assertTrue(new File(svnDir, "conf").mkdir());
        // Once conf/subgit.conf exists, even with only an empty core section, forGitDir resolves
        // to the SVN repository's canonical root.
        Files.write(new File(svnDir, "conf/subgit.conf").toPath(), "[core]\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(svnDir.getCanonicalFile(), SvnRepository.forGitDir(gitDir).getRootDir());
    }

    /** C11: a key file is refused and nothing is installed into the repository. */
    @Test
    public void registerRefusesTheKeyFile() throws Exception {
        File svnDir = new File(tmp.getRoot(), "svn");
        svnadmin("create", svnDir.getAbsolutePath());
        configure(svnDir);
        // A one-line text file is offered as the key; install is expected to refuse it.
        File keyFile = tmp.newFile("mirror.key");
        Files.write(keyFile.toPath(), "key\n".getBytes(StandardCharsets.UTF_8));

        SvnTranslatorRepository repository = SvnTranslatorRepository.open(SvnRepository.forPath(svnDir), PlatformEnvironment.forCurrentPlatform());
        RegistrationInstaller installer = repository.createProcessor();
        installer.setRegistrationFile(keyFile);
        try {
            installer.install();
            fail("the key file must be refused");
        } catch (TranslatorException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("registration key"));
        }
        // The refusal comes before anything is put in place: the layout's key file is still
        // absent.
        assertFalse(repository.getLayout().getRegistrationKeyFile().exists());
    }

    /** C10: uninstall --purge of a configured repository removes its configuration, not the repository. */
    @Test
    public void uninstallWithPurgeRemovesTheConfiguration() throws Exception {
        File svnDir = new File(tmp.getRoot(), "svn");
        svnadmin("create", svnDir.getAbsolutePath());
        configure(svnDir);

        SvnTranslatorRepository repository = SvnTranslatorRepository.open(SvnRepository.forPath(svnDir), PlatformEnvironment.forCurrentPlatform());
        repository.uninstall(true, null, null, null);

        // The configuration file is gone, while isHomeCurrent still reports true.
        assertFalse(new File(svnDir, "conf/subgit.conf").exists());
        assertTrue(repository.isHomeCurrent());
    }

    /** C8: after configure and install, an svn commit into the repository appears in its Git repository. */
    @Test
    public void svnCommitAppearsInGitRepository() throws Exception {
        File svnDir = new File(tmp.getRoot(), "svn");
        svnadmin("create", svnDir.getAbsolutePath());
        svn("mkdir", "-m", "layout", url(svnDir) + "/trunk", url(svnDir) + "/branches", url(svnDir) + "/tags");
        // configure runs as a separate process and is judged by its printed success line.
        assertTrue(program("configure", svnDir.getAbsolutePath()).contains("CONFIGURATION SUCCESSFUL"));
        // run from class directories, install has no jar to copy into subgit/lib: the daemon and hook use this class path
        FileBasedConfig config = readConfig(svnDir);
        config.setString("daemon", null, "lib", System.getProperty("java.class.path"));
        // the one direction allowed is the one of this commit
        config.setString("svn", null, "direction", "svn-to-git");
        // Saved before install, so the daemon and hook that install sets up read this class path
        // and direction.
        config.save();
        // shutdown runs in finally, so the daemon does not outlive a failed assertion.
        try {
            String installed = program("install", svnDir.getAbsolutePath());
            assertTrue(installed, installed.contains("INSTALLATION SUCCESSFUL"));
            File file = tmp.newFile("a.txt");
            // Importing one file into trunk makes a single revision whose message the Git log must
            // show.
            svn("import", "-m", "from svn", file.getAbsolutePath(), url(svnDir) + "/trunk/a.txt");

            File gitDir = new File(svnDir, ".git");
            String log = "";
            // Translation happens in the background, so the master log is polled every 500 ms for
            // up to 30 s until the message appears.
            for (long deadline = System.currentTimeMillis() + 30000; !log.contains("from svn") && System.currentTimeMillis() < deadline; Thread.sleep(500)) {
                log = output("git", "--git-dir", gitDir.getAbsolutePath(), "log", "--format=%s", "master");
            }
            assertTrue(log, log.contains("from svn"));
        } finally {
            program("shutdown", svnDir.getAbsolutePath());
        }
    }

    /** Runs the command-line program in its own JVM, as a user does, and returns what it printed. */
    private String program(String... args) throws Exception {
        // Five fixed slots come before the arguments: java, user home, -cp, class path and main
        // class. For example, configure DIR gives seven entries.
        String[] command = new String[args.length + 5];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        // Any per-user files the program writes land in the temporary folder, not the real home.
        command[1] = "-Duser.home=" + tmp.getRoot().getAbsolutePath();
        command[2] = "-cp";
        command[3] = System.getProperty("java.class.path");
        command[4] = SubGit.class.getName();
        System.arraycopy(args, 0, command, 5, args.length);
        return output(command);
    }

    /** Output of the command; a command still running after 60 seconds is ended and fails the test. */
    private static String output(String... command) throws Exception {
        File log = File.createTempFile("command", ".out");
        try {
            // Output and errors go to one temp file, so the process cannot stall on a full pipe
            // while the test waits.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
            if (!process.waitFor(60, java.util.concurrent.TimeUnit.SECONDS)) {
                process.destroyForcibly();
                // The failure message includes the partial output, to show where the process
                // stopped.
                fail("did not stop in 60 s: " + java.util.Arrays.toString(command) + "\n" + new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
            }
            return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        } finally {
            // The temp file is removed whether the command succeeded, failed or timed out.
            log.delete();
        }
    }

    /**
     * Configures through the API: it opens the repository for the directory, takes its options and
     * executes them.
     */
    private static void configure(File svnDir) throws Exception {
        SvnTranslatorRepository repository = SvnTranslatorRepository.open(SvnRepository.forPath(svnDir), PlatformEnvironment.forCurrentPlatform());
        AbstractRepositoryOptions options = repository.createOptions();
        options.execute();
    }

    private static FileBasedConfig readConfig(File svnDir) throws Exception {
        FileBasedConfig config = new FileBasedConfig(new File(svnDir, "conf/subgit.conf"), FS.DETECTED);
        config.load();
        return config;
    }

    private static String url(File dir) {
        return dir.getAbsoluteFile().toURI().toString().replace("file:/", "file:///");
    }

    private static void svnadmin(String... args) throws Exception {
        run("svnadmin", args);
    }

    private static void svn(String... args) throws Exception {
        run("svn", args);
    }

    /**
     * The tool name goes first. Output is read to the end before waiting, and is shown when the
     * exit code is not 0.
     */
    private static void run(String tool, String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = tool;
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] output = readAll(process);
        assertEquals(new String(output, StandardCharsets.UTF_8), 0, process.waitFor());
    }

    private static byte[] readAll(Process process) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        // read returns -1 only at end of stream, so the loop drains everything the process wrote.
        while ((read = process.getInputStream().read(buffer)) >= 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
