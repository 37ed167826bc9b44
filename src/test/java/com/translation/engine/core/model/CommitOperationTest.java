package com.translation.engine.core.model;

import com.bridge.core.lib.model.RootInfo;
import com.bridge.core.lib.model.SkipRecord;
import com.bridge.core.lib.translation.RepositoryProvider;
import com.bridge.core.lib.translation.SectionName;
import com.bridge.core.lib.translation.TranslationContext;
import com.translation.engine.core.errors.OperationException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.Test;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class CommitOperationTest {

    /**
     * Two Git commits become two SVN revisions on trunk: files are added, changed, moved and
     * deleted, and a branch made from trunk is a copy of it. A change based on an older revision
     * of a branch that SVN changed since is refused.
     */
    @Test
    public void sendsTreeChangesAsRevisions() throws Exception {
        File dir = Files.createTempDirectory("commit-op").toFile();
        File svnDir = new File(dir, "svn");
        run("svnadmin", "create", svnDir.getPath());
        String url = SVNURL.fromFile(svnDir).toString();
        run("svn", "mkdir", "-q", "-m", "layout", url + "/trunk", url + "/branches");

        Git git = Git.init().setDirectory(new File(dir, "git")).call();
        write(git, "src/a.txt", "a");
        write(git, "old.txt", "old");
        RevCommit first = commit(git);
        git.rm().addFilepattern("old.txt").addFilepattern("src/a.txt").call();
        write(git, "src/b.txt", "a");
        RevCommit second = commit(git);

        StoredConfig config = git.getRepository().getConfig();
        config.setString("svn-remote", "svn", "url", url);
        config.setStringList("svn-remote", "svn", "root", java.util.Arrays.asList("trunk:refs/heads/master", "branches/*:refs/heads/*"));
        config.save();
        TranslationContext context = new TranslationContext(git.getRepository());
        RepositoryProvider provider = context.getProvider(context.getSpecStore().getSpec(SectionName.DEFAULT));
        RootInfo trunk = new RootInfo("trunk", "refs/heads/master");

        assertEquals(2, send(context, provider, null, first, trunk, 1));
        assertEquals(3, send(context, provider, first, second, trunk, 2));

        CommitOperation branch = new CommitOperation(context, provider, SkipRecord.of(second), SkipRecord.of(second), trunk, 3);
        branch.setTargetRoot(new RootInfo("branches/topic", "refs/heads/topic"));
        branch.setMergeInfo(3);
        branch.setCreatingRoot(true);
        branch.setMessage("branch");
        branch.run(CommitOptions.DEFAULT);

        SVNRepository repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(url));
        assertEquals(SVNNodeKind.NONE, repository.checkPath("trunk/old.txt", -1));
        assertEquals(SVNNodeKind.FILE, repository.checkPath("trunk/src/b.txt", -1));
        assertEquals(SVNNodeKind.FILE, repository.checkPath("branches/topic/src/b.txt", 4));
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        repository.getFile("trunk/src/b.txt", -1, null, text);
        assertEquals("a", text.toString("UTF-8"));

        try {
            send(context, provider, first, second, trunk, 1);
            fail("trunk changed after r1");
        } catch (OperationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("out of date"));
        }
    }

    private static long send(TranslationContext context, RepositoryProvider provider, RevCommit from, RevCommit to,
                             RootInfo root, long base) {
        CommitOperation operation = new CommitOperation(context, provider, from == null ? null : SkipRecord.of(from),
                SkipRecord.of(to), root, base);
        operation.setMessage(to.getFullMessage());
        operation.setAuthor("alice");
        operation.setCheckConflicts(true);
        operation.run(CommitOptions.DEFAULT);
        return operation.getCommitInfo().getNewRevision();
    }

    private static void write(Git git, String path, String text) throws Exception {
        File file = new File(git.getRepository().getWorkTree(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        git.add().addFilepattern(path).call();
    }

    private static RevCommit commit(Git git) throws Exception {
        return git.commit().setMessage("change").setAuthor("Alice", "alice@example.com").call();
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).inheritIO().start();
        assertEquals(0, process.waitFor());
    }
}
