/*
 * Covers remote mirror setup through RepositoryLayout, which opens a repository for a directory
 * that is then configured, installed or uninstalled. The configure test points a fresh Git
 * directory at a local SVN repository and checks the files written under subgit/. The other two
 * act on an empty folder and expect a CommandException whose message names the problem.
 */
package org.tmatesoft.translator.setup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.bridge.core.lib.model.RepoLocation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.PlatformEnvironment;

import static org.junit.Assert.*;

/**
 * Remote mirror setup: configure writes the control folder; install and uninstall refuse a
 * directory that was never configured.
 */
public class MirrorSetupTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Opens the repository for dir with the current platform's settings, which every test does
     * before acting.
     */
    private SubGitRepository open(File dir) {
        return RepositoryLayout.forDirectory(dir).openRepository(PlatformEnvironment.forCurrentPlatform());
    }

    @Test
    public void configureWritesStandardLayout() throws Exception {
        File svnDir = tmp.newFolder("svn");
        Process process = new ProcessBuilder("svnadmin", "create", svnDir.getAbsolutePath()).inheritIO().start();
        assertEquals(0, process.waitFor());

        // The prepared mirror.git directory later holds an objects directory, as the last check
        // shows.
        File gitDir = RepositoryConfigurator.prepareRepositoryDirectory(new File(tmp.getRoot(), "mirror.git"));
        RepositoryConfigurator configurator = open(gitDir).isHomeCurrent();
        configurator.setSourceUrl(RepoLocation.fromFile(svnDir));
        // std selects trunk, branches and tags, whose mappings appear in the written config.
        configurator.setLayout("std");
        configurator.execute();

        String config = new String(Files.readAllBytes(new File(gitDir, "subgit/config").toPath()), StandardCharsets.UTF_8);
        // The SVN path appears with forward slashes whatever the platform separator; for example,
        // C:\x becomes C:/x.
        assertTrue(config, config.contains(svnDir.getAbsolutePath().replace(File.separatorChar, '/')));
        assertTrue(config, config.contains("trunk:refs/heads/master"));
        assertTrue(config, config.contains("branches/*:refs/heads/*"));
        assertTrue(new File(gitDir, "subgit/authors.txt").isFile());
        assertTrue(new File(gitDir, "objects").isDirectory());
    }

    @Test
    public void installRefusesUnconfiguredDirectory() throws Exception {
        File dir = tmp.newFolder("plain");
        try {
            open(dir).getHookDirectory().execute();
            fail("install ran in a directory that was never configured");
        } catch (CommandException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("is not a configured location"));
            // The message must also point the user to configure.
            assertTrue(e.getMessage(), e.getMessage().contains("configure"));
        }
    }

    @Test
    public void uninstallRefusesUnconfiguredDirectory() throws Exception {
        File dir = tmp.newFolder("plain");
        try {
            open(dir).uninstall(true, null, null, null);
            fail("uninstall ran in a directory that was never configured");
        } catch (CommandException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("is not a SubGit configured repository"));
        }
    }
}
