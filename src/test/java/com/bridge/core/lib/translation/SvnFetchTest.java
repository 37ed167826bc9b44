package com.bridge.core.lib.translation;

import com.bridge.core.lib.model.RepoLocation;
import com.bridge.core.lib.model.RootInfo;
import com.bridge.core.lib.model.SkipRecord;
import com.translation.core.api.mapping.authors.AuthorsFiles;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.translator.sync2.MetadataStorage;
import org.tmatesoft.translator.sync2.PersonIdentProvider;
import org.tmatesoft.translator.sync2.ProgressTracker;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import static org.junit.Assert.*;

/**
 * SVN to Git fetch on a repository made with svnadmin: trunk, a branch, a tag, a copied and a
 * deleted file, two authors; then a later revision fetched alone.
 */
public class SvnFetchTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void translatesHistoryThenOnlyNewRevisions() throws Exception {
        String url = createRepository();
        File wc = new File(tmp.getRoot(), "wc");
        File gitDir = tmp.newFolder("git");
        Git.init().setBare(true).setDirectory(gitDir).call().close();
        File authorsFile = tmp.newFile("authors.txt");
        write(authorsFile, "# svn name = Git name <email>\nalice = Alice Liddell <alice@wonderland.example>\n");
        SearchOrder authors = AuthorsFiles.read(authorsFile, new PersonIdentProvider("example.com"), "UTF-8");
        assertEquals(6, fetch(gitDir, url, 0, authors));

        Repository git = Git.open(gitDir).getRepository();
        RevWalk walk = new RevWalk(git);
        RevCommit master = walk.parseCommit(git.resolve("refs/heads/master"));
        assertEquals("delete b\n", master.getFullMessage());
        assertEquals("Alice Liddell", master.getAuthorIdent().getName());
        assertEquals("alice@wonderland.example", master.getAuthorIdent().getEmailAddress());
        assertNull(TreeWalk.forPath(git, "b.txt", master.getTree()));
        assertEquals(FileMode.EXECUTABLE_FILE, TreeWalk.forPath(git, "run.sh", master.getTree()).getFileMode(0));

        RevCommit feature = walk.parseCommit(git.resolve("refs/heads/feature"));
        RevCommit copy = walk.parseCommit(feature.getParent(0));
        assertEquals("copy\n", copy.getFullMessage());
        assertEquals("bob@example.com", copy.getAuthorIdent().getEmailAddress());
        assertNotNull(TreeWalk.forPath(git, "b.txt", feature.getTree()));
        assertEquals(master, walk.parseCommit(git.resolve("refs/tags/v1")).getParent(0));

        RepositorySession session = RepositorySession.open(gitDir);
        try {
            MetadataStorage map = new MetadataStorage(session.getContext(), ProgressTracker.NONE);
            assertEquals(4, map.findMapping(SkipRecord.of(feature)).getRevision());
        } finally {
            session.close();
        }

        write(new File(wc, "a.txt"), "changed\n");
        run(wc, "svn", "commit", "-m", "later", "--username", "bob");
        assertEquals(7, fetch(gitDir, url, 0, authors));
        RevCommit later = new RevWalk(git).parseCommit(git.resolve("refs/heads/master"));
        assertEquals(master, later.getParent(0));
    }

    @Test
    public void minimalRevisionStartsFromTheTreeThen() throws Exception {
        String url = createRepository();
        File gitDir = tmp.newFolder("git");
        Git.init().setBare(true).setDirectory(gitDir).call().close();
        assertEquals(6, fetch(gitDir, url, 5, SearchOrder.DEFAULT));

        Repository git = Git.open(gitDir).getRepository();
        RevWalk walk = new RevWalk(git);
        RevCommit master = walk.parseCommit(git.resolve("refs/heads/master"));
        assertEquals("delete b\n", master.getFullMessage());
        RevCommit first = walk.parseCommit(master.getParent(0));
        assertEquals(0, first.getParentCount());
        assertNotNull(TreeWalk.forPath(git, "b.txt", first.getTree()));
        RevCommit feature = walk.parseCommit(git.resolve("refs/heads/feature"));
        assertEquals("branch\n", feature.getFullMessage());
        assertEquals(0, feature.getParentCount());
    }

    @Test
    public void limitStopsEarlyUnlessFetchingAll() throws Exception {
        String url = createRepository();
        File gitDir = tmp.newFolder("git");
        Git.init().setBare(true).setDirectory(gitDir).call().close();
        RepositorySession session = RepositorySession.open(gitDir);
        try {
            EditorContext layout = new EditorContext(new RootInfo("trunk", "refs/heads/master"), null, null, null);
            session.createSetup(new RemoteMapping(RepoLocation.parse(url), null), layout, SectionName.DEFAULT, null).run();
            SyncRequestBuilder request = session.createFetch(SectionName.DEFAULT);
            request.setLimit(2);
            assertEquals(2, request.run());
            request = session.createFetch(SectionName.DEFAULT);
            request.setLimit(1);
            request.setFetchAll(true);
            assertEquals(6, request.run());
        } finally {
            session.close();
        }
    }

    private String createRepository() throws Exception {
        File repo = tmp.newFolder("repo");
        run(null, "svnadmin", "create", repo.getPath());
        String url = RepoLocation.fromFile(repo).toString();
        File wc = new File(tmp.getRoot(), "wc");
        run(null, "svn", "mkdir", "-m", "layout", url + "/trunk", url + "/branches", url + "/tags", "--username", "alice");
        run(null, "svn", "checkout", url + "/trunk", wc.getPath());
        write(new File(wc, "a.txt"), "hello\n");
        write(new File(wc, "run.sh"), "#!/bin/sh\n");
        run(wc, "svn", "add", "a.txt", "run.sh");
        run(wc, "svn", "propset", "svn:executable", "*", "run.sh");
        run(wc, "svn", "commit", "-m", "add files", "--username", "alice");
        run(wc, "svn", "copy", "a.txt", "b.txt");
        run(wc, "svn", "commit", "-m", "copy", "--username", "bob");
        run(null, "svn", "copy", "-m", "branch", url + "/trunk", url + "/branches/feature", "--username", "bob");
        run(wc, "svn", "delete", "b.txt");
        run(wc, "svn", "commit", "-m", "delete b", "--username", "alice");
        run(null, "svn", "copy", "-m", "tag", url + "/trunk", url + "/tags/v1", "--username", "alice");
        return url;
    }

    private static long fetch(File gitDir, String url, long minimalRevision, SearchOrder authors) throws Exception {
        RepositorySession session = RepositorySession.open(gitDir);
        try {
            TranslationContext context = session.getContext();
            if (context.getSpecStore().findSpec(SectionName.DEFAULT) == null) {
                EditorContext layout = new EditorContext(new RootInfo("trunk", "refs/heads/master"),
                        new RootInfo("branches/*", "refs/heads/*"), new RootInfo("tags/*", "refs/tags/*"), null);
                session.createSetup(new RemoteMapping(RepoLocation.parse(url), null), layout, SectionName.DEFAULT, null).run();
            }
            context.setMetadataStore(new MetadataStorage(context, ProgressTracker.NONE));
            SyncRequestBuilder request = session.createFetch(SectionName.DEFAULT);
            request.setSearchOrder(authors);
            request.setMinimalRevision(minimalRevision);
            return request.run();
        } finally {
            session.close();
        }
    }

    private static void write(File file, String text) throws IOException {
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
    }

    private static void run(File dir, String... command) throws Exception {
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        byte[] output = process.getInputStream().readAllBytes();
        assertEquals(new String(output), 0, process.waitFor());
    }
}
