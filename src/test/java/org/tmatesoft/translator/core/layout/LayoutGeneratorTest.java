package org.tmatesoft.translator.core.layout;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jgit.lib.RepositoryBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.translator.history.RepositoryConnectionFactory;
import org.tmatesoft.translator.sync2.CancellationCheck;
import org.tmatesoft.translator.util.TranslatorException;
import com.bridge.core.lib.model.RootInfo;

/**
 * configure --layout auto: the layout and authors found in the history of an SVN repository whose
 * project lives below the root.
 */
public class LayoutGeneratorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void findsTrunkBranchesTagsAndAuthorsOfNonStandardLayout() throws Exception {
        File repos = tmp.newFolder("svn");
        run("svnadmin", "create", repos.getPath());
        String url = SVNURL.fromFile(repos).toString();
        File file = tmp.newFile("a.txt");
        Files.write(file.toPath(), "a\n".getBytes());
        run("svnmucc", "-U", url, "--username", "alice", "-m", "init", "mkdir", "project", "mkdir", "project/trunk",
                "mkdir", "project/branches", "mkdir", "project/tags", "put", file.getPath(), "project/trunk/a.txt");
        run("svnmucc", "-U", url, "--username", "bob", "-m", "branch", "cp", "1", "project/trunk", "project/branches/x");
        run("svnmucc", "-U", url, "--username", "alice", "-m", "edit", "put", file.getPath(), "project/trunk/b.txt");
        run("svnmucc", "-U", url, "--username", "bob", "-m", "tag", "cp", "3", "project/trunk", "project/tags/1.0");

        File gitDir = tmp.newFolder("git");
        new RepositoryBuilder().setGitDir(gitDir).setBare().build().create(true);
        LayoutGenerator generator = new LayoutGenerator();
        generator.setRepositoryProvider(new RepositoryConnectionFactory() {
            public SVNRepository createRepository(SVNURL location) throws TranslatorException {
                try {
                    return SVNRepositoryFactory.create(location);
                } catch (SVNException e) {
                    throw TranslatorException.wrap(e);
                }
            }
        });
        generator.setGitDir(gitDir);
        generator.setUrl(SVNURL.parseURIEncoded(url));
        generator.setMinRevisions(1);
        generator.setPathAndRevision(null, -1);
        generator.setSettings(CancellationCheck.NONE);
        generator.generate();

        assertEquals("project/trunk:refs/heads/master", generator.getLayout().getFetchBinding().toString());
        assertEquals("[project/branches/*:refs/heads/*]", strings(generator.getLayout().getBranchesBindings()));
        assertEquals("[project/tags/*:refs/tags/*]", strings(generator.getLayout().getTagsBindings()));
        assertEquals(Arrays.asList("alice", "bob"), new ArrayList<Object>(generator.getAuthors()));
    }

    private static String strings(List<RootInfo> bindings) {
        List<String> result = new ArrayList<String>();
        for (RootInfo binding : bindings) {
            result.add(binding.toString());
        }
        return result.toString();
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] output = process.getInputStream().readAllBytes();
        assertEquals(new String(output), 0, process.waitFor());
    }
}
