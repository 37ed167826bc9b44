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

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** C3: configure SVN_REPOS_PATH, as ConfigureCommand.configureLocal runs it. */
    @Test
    public void configureWritesOneLocationForAStandardLayout() throws Exception {
        File svnDir = new File(tmp.getRoot(), "svn");
        svnadmin("create", svnDir.getAbsolutePath());
        svn("mkdir", "-m", "layout", url(svnDir) + "/trunk", url(svnDir) + "/branches", url(svnDir) + "/tags");

        configure(svnDir);

        assertTrue(RepositoryLocator.find(svnDir) instanceof SvnRepository);
        FileBasedConfig config = new FileBasedConfig(new File(svnDir, "conf/subgit.conf"), FS.DETECTED);
        config.load();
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
        Config before = readConfig(svnDir);
        try {
            configure(svnDir);
            fail("a configured repository must be refused");
        } catch (TranslatorException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("already configured"));
        }
        assertEquals(before.toText(), readConfig(svnDir).toText());
    }

    @Test
    public void gitRepositoryLeadsToTheConfiguredSubversionRepository() throws Exception {
        File svnDir = tmp.newFolder("svn");
        assertTrue(new File(svnDir, "db").mkdir());
        Files.write(new File(svnDir, "format").toPath(), "5\n".getBytes(StandardCharsets.UTF_8));
        File gitDir = new File(svnDir, "git/project.git");
        try {
            SvnRepository.forGitDir(gitDir);
            fail("an unconfigured Subversion repository must not claim the Git repository");
        } catch (ConfigException expected) {
            // not linked
        }
        assertTrue(new File(svnDir, "conf").mkdir());
        Files.write(new File(svnDir, "conf/subgit.conf").toPath(), "[core]\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(svnDir.getCanonicalFile(), SvnRepository.forGitDir(gitDir).getRootDir());
    }

    /** C11: a key file is refused and nothing is installed into the repository. */
    @Test
    public void registerRefusesTheKeyFile() throws Exception {
        File svnDir = new File(tmp.getRoot(), "svn");
        svnadmin("create", svnDir.getAbsolutePath());
        configure(svnDir);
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

        assertFalse(new File(svnDir, "conf/subgit.conf").exists());
        assertTrue(repository.isHomeCurrent());
    }

    private static void configure(File svnDir) throws Exception {
        SvnTranslatorRepository repository = SvnTranslatorRepository.open(SvnRepository.forPath(svnDir), PlatformEnvironment.forCurrentPlatform());
        AbstractRepositoryOptions options = repository.createOptions();
        options.execute();
    }

    private static Config readConfig(File svnDir) throws Exception {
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
        while ((read = process.getInputStream().read(buffer)) >= 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
