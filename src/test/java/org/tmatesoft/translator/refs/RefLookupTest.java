/*
 * Runs RefLookup end to end against a real Subversion repository made with svnadmin and a JGit
 * repository, then reads the results back through the Subversion library. The Git refs are turned
 * into RefName entries through the layout and handed to RefLookup together with a mapping
 * collector, branch mapping and search order. It is run once. The assertions then check the
 * revision count, paths, author, file content and the refs under refs/svn/root.
 */
package org.tmatesoft.translator.refs;

import com.bridge.core.lib.model.GitRef;
import com.bridge.core.lib.model.SkipRecord;
import com.bridge.core.lib.translation.CancellationHandler;
import com.bridge.core.lib.translation.SearchOrder;
import com.bridge.core.lib.translation.TranslationContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.Test;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.translator.graph.RefIndexBuilder;
import org.tmatesoft.translator.graph.RefName;
import org.tmatesoft.translator.sync2.MappingCollector;
import org.tmatesoft.translator.sync2.RepositoryLayout;

import static org.junit.Assert.assertEquals;

public class RefLookupTest {

    /**
     * Commits on master and on a new branch become SVN revisions on trunk and under branches/,
     * with the Git author and message; a tag on a sent commit becomes a copy under tags/, and the
     * refs that mirror SVN follow.
     */
    @Test
    public void pushesMasterAndNewBranch() throws Exception {
        File dir = Files.createTempDirectory("push").toFile();
        File svnDir = new File(dir, "svn");
        // Needs svnadmin and svn on the PATH; any nonzero exit fails the test.
        run("svnadmin", "create", svnDir.getPath());
        String url = SVNURL.fromFile(svnDir).toString();
        // Revision 1 creates the layout, so pushed commits start at revision 2.
        run("svn", "mkdir", "-q", "-m", "layout", url + "/trunk", url + "/branches", url + "/tags");

        Git git = Git.init().setDirectory(new File(dir, "git")).call();
        // first and second go on master, topic branches from first, and v1 is a lightweight tag on
        // second.
        RevCommit first = commit(git, "a.txt", "1", "first");
        RevCommit second = commit(git, "a.txt", "2", "second");
        git.checkout().setCreateBranch(true).setName("topic").setStartPoint(first).call();
        RevCommit topic = commit(git, "t.txt", "t", "topic work");
        git.tag().setName("v1").setObjectId(second).setAnnotated(false).call();
        StoredConfig config = git.getRepository().getConfig();
        config.setString("svn-remote", "svn", "url", url);
        config.setStringList("svn-remote", "svn", "root", Arrays.asList("trunk:refs/heads/master", "branches/*:refs/heads/*", "tags/*:refs/tags/*"));
        config.save();

        TranslationContext context = new TranslationContext(git.getRepository());
        RepositoryLayout layout = RepositoryLayout.create("/");
        RefIndexBuilder gitRefs = new RefIndexBuilder();
        // Every ref under refs/, here master, topic and v1, is located through the layout and
        // indexed by its commit id.
        for (Ref ref : git.getRepository().getRefDatabase().getRefs("refs/").values()) {
            RefName name = layout.findEntryByLocation(GitRef.create(ref.getName()));
            gitRefs.add(name, SkipRecord.of(ref.getObjectId()));
        }
        RefLookup lookup = new RefLookup(context);
        lookup.setMappingCollector(new MappingCollector(layout));
        lookup.setRefIndex(gitRefs.build());
        lookup.setBranchMapping(layout);
        lookup.setSearchOrder(SearchOrder.DEFAULT);
        lookup.run(CancellationHandler.NONE);

        SVNRepository repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(url));
        // Four revisions follow the layout: the three commits and the tag copy, which the next
        // check places at revision 5.
        assertEquals(5, repository.getLatestRevision());
        assertEquals(SVNNodeKind.FILE, repository.checkPath("tags/v1/a.txt", 5));
        // The topic commit is found by message among revisions 3 and 4, with changed paths
        // included.
        SVNLogEntry branch = (SVNLogEntry) repository.log(new String[]{""}, null, 3, 4, true, false).stream()
                .filter(e -> "topic work".equals(((SVNLogEntry) e).getMessage())).findFirst().get();
        assertEquals("Alice", branch.getAuthor());
        // Exactly one changed path is /branches/topic itself.
        assertEquals(1, branch.getChangedPaths().keySet().stream().filter(p -> p.equals("/branches/topic")).count());
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // Revision -1 reads the youngest revision, where trunk holds the content of second.
        repository.getFile("trunk/a.txt", -1, null, text);
        assertEquals("2", text.toString("UTF-8"));
        // These mirror refs hold the last commit sent for each SVN location.
        assertEquals(second, git.getRepository().getRef("refs/svn/root/trunk").getObjectId());
        assertEquals(topic, git.getRepository().getRef("refs/svn/root/branches/topic").getObjectId());
    }

    /**
     * Writes, stages and commits the file on the current branch under one fixed author.
     */
    private static RevCommit commit(Git git, String path, String text, String message) throws Exception {
        Files.write(new File(git.getRepository().getWorkTree(), path).toPath(), text.getBytes("UTF-8"));
        git.add().addFilepattern(path).call();
        return git.commit().setMessage(message).setAuthor("Alice", "alice@example.com").call();
    }

    private static void run(String... command) throws Exception {
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }
}
