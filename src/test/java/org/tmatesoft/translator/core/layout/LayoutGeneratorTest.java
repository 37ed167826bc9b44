/*
 * Builds a real Subversion repository with the svnadmin and svnmucc tools, with trunk, branches
 * and tags under "project" and commits by two users. It then prepares a Git directory and points a
 * RepositoryConfigurator at the repository with layout "auto". After running it, the test reads
 * the written subgit/config and subgit/authors.txt to check the detected mappings and one author
 * line per user. The tools must be on the PATH, and run fails the test on any nonzero exit.
 */
package org.tmatesoft.translator.core.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.translator.setup.RepositoryConfigurator;
import org.tmatesoft.translator.setup.RepositoryLayout;
import org.tmatesoft.translator.util.PlatformEnvironment;
import com.bridge.core.lib.model.RepoLocation;

/**
 * configure --layout auto: the layout and authors file written for an SVN repository whose
 * project lives below the root.
 */
public class LayoutGeneratorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void configureAutoWritesNonStandardLayoutAndAuthors() throws Exception {
        File repos = tmp.newFolder("svn");
        run("svnadmin", "create", repos.getPath());
        String url = RepoLocation.fromFile(repos).toString();
        File file = tmp.newFile("a.txt");
        Files.write(file.toPath(), "a\n".getBytes());
        // Revision 1, by alice, creates project with trunk, branches, tags and trunk/a.txt in a
        // single commit.
        run("svnmucc", "-U", url, "--username", "alice", "-m", "init", "mkdir", "project", "mkdir", "project/trunk",
                "mkdir", "project/branches", "mkdir", "project/tags", "put", file.getPath(), "project/trunk/a.txt");
        // Revision 2, by bob, copies trunk as of r1 into project/branches/x, so there is a branch
        // for detection to find.
        run("svnmucc", "-U", url, "--username", "bob", "-m", "branch", "cp", "1", "project/trunk", "project/branches/x");
        // Revision 3 adds b.txt on trunk; the tag below copies trunk at that revision.
        run("svnmucc", "-U", url, "--username", "alice", "-m", "edit", "put", file.getPath(), "project/trunk/b.txt");
        run("svnmucc", "-U", url, "--username", "bob", "-m", "tag", "cp", "3", "project/trunk", "project/tags/1.0");

        File gitDir = RepositoryConfigurator.prepareRepositoryDirectory(new File(tmp.getRoot(), "mirror.git"));
        RepositoryConfigurator configurator = RepositoryLayout.forDirectory(gitDir)
                .openRepository(PlatformEnvironment.forCurrentPlatform()).isHomeCurrent();
        configurator.setSourceUrl(RepoLocation.fromFile(repos));
        configurator.setLayout("auto");
        configurator.execute();

        String config = read(new File(gitDir, "subgit/config"));
        // Each mapping must end in a newline, so the asserted text has to be a whole config line.
        assertTrue(config, config.contains("trunk = project/trunk:refs/heads/master\n"));
        assertTrue(config, config.contains("branches = project/branches/*:refs/heads/*\n"));
        assertTrue(config, config.contains("tags = project/tags/*:refs/tags/*\n"));
        String authors = read(new File(gitDir, "subgit/authors.txt"));
        // Lines take the form "name = name <name@localhost>", alice before bob, at the end of the
        // file.
        assertTrue(authors, authors.endsWith("\nalice = alice <alice@localhost>\nbob = bob <bob@localhost>\n"));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void run(String... command) throws Exception {
        // Merging stderr into stdout puts all tool output into the assertion message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is read fully before waitFor, so a full pipe buffer cannot block the child.
        byte[] output = process.getInputStream().readAllBytes();
        // The exit code must be 0; the captured output serves as the failure message.
        assertEquals(new String(output), 0, process.waitFor());
    }
}
