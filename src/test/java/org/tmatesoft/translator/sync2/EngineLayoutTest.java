/*
 * Works on bare Git repositories fetched from a local SVN repository built by createRepository and
 * fetch. One test drives revision 3 into the RevisionUtil editor by hand and checks the commit it
 * writes on master. One runs LayoutMigrator to move the mirror refs under /project. One asks
 * findDivergentPath where a layout with branches and one with only trunk first differ. Each test
 * opens a RepositorySession on the Git directory and closes it in finally.
 */
package org.tmatesoft.translator.sync2;

import com.bridge.core.lib.model.RepoLocation;
import com.bridge.core.lib.model.RootInfo;
import com.bridge.core.lib.translation.EditorContext;
import com.bridge.core.lib.translation.RemoteMapping;
import com.bridge.core.lib.translation.RepositorySession;
import com.bridge.core.lib.translation.SearchOrder;
import com.bridge.core.lib.translation.SectionName;
import com.bridge.core.lib.translation.TranslationContext;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;

import static org.junit.Assert.*;

/**
 * The engine around a fetched mirror: an SVN revision driven through the editor chain, a layout
 * migration to another base path, and the first revision where two layouts differ.
 */
public class EngineLayoutTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void editorChainTurnsRevisionIntoCommit() throws Exception {
        String url = createRepository();
        File gitDir = fetch(url, new EditorContext(new RootInfo("trunk", "refs/heads/master"), null, null, null));
        Repository git = Git.open(gitDir).getRepository();
        RevCommit before = new RevWalk(git).parseCommit(git.resolve("refs/heads/master"));
        // Creating /other outside trunk makes revision 3, which supplies the log entry, message
        // and author that the editor uses.
        run(null, "svn", "mkdir", "-m", "edited", url + "/other", "--username", "carol");

        RepositorySession session = RepositorySession.open(gitDir);
        try {
            TranslationContext context = session.getContext();
            // A metadata store is set on the context before the editor is made; the last check
            // reads the mapping through a new store.
            context.setMetadataStore(new MetadataStorage(context, ProgressTracker.NONE));
            SVNRepository svn = context.getProvider(context.getSpecStore().getSpec(SectionName.DEFAULT)).openSession();
            SVNLogEntry entry;
            try {
                Collection entries = svn.log(new String[]{""}, null, 3, 3, true, false);
                entry = (SVNLogEntry) entries.iterator().next();
            } finally {
                svn.closeSession();
            }
            ISVNEditor editor = RevisionUtil.createEditor(context, entry, null, SearchOrder.DEFAULT);
            // Base revision 2 is the fetched state. The calls change a.txt, add an executable c.sh
            // and delete b.txt under trunk.
            editor.openRoot(2);
            editor.openDir("trunk", 2);
            editor.openFile("trunk/a.txt", 2);
            // One window carries each file's new content, with no base checksum.
            editor.applyTextDelta("trunk/a.txt", null);
            editor.textDeltaChunk("trunk/a.txt", new SVNDiffWindow("changed\n".getBytes("UTF-8")));
            editor.closeFile("trunk/a.txt", null);
            editor.addFile("trunk/c.sh", null, -1);
            // svn:executable on c.sh shows up as the executable Git file mode.
            editor.changeFileProperty("trunk/c.sh", "svn:executable", SVNPropertyValue.create("*"));
            editor.applyTextDelta("trunk/c.sh", null);
            editor.textDeltaChunk("trunk/c.sh", new SVNDiffWindow("#!/bin/sh\n".getBytes("UTF-8")));
            editor.closeFile("trunk/c.sh", null);
            editor.deleteEntry("trunk/b.txt", 2);
            // The two closeDir calls close trunk and then the root, balancing openDir and openRoot
            // before closeEdit.
            editor.closeDir();
            editor.closeDir();
            // closeEdit reports the revision of the log entry, 3.
            assertEquals(3, editor.closeEdit().getNewRevision());

            RevCommit after = new RevWalk(git).parseCommit(git.resolve("refs/heads/master"));
            // The new commit sits directly on the master commit fetched before.
            assertEquals(before, after.getParent(0));
            assertEquals("edited\n", after.getFullMessage());
            assertEquals("carol", after.getAuthorIdent().getName());
            assertEquals("changed\n", new String(git.open(TreeWalk.forPath(git, "a.txt", after.getTree()).getObjectId(0)).getBytes(), "UTF-8"));
            assertEquals(FileMode.EXECUTABLE_FILE, TreeWalk.forPath(git, "c.sh", after.getTree()).getFileMode(0));
            assertNull(TreeWalk.forPath(git, "b.txt", after.getTree()));
            // A fresh store maps the new commit back to revision 3, so the mapping was not kept
            // only in the first store object.
            assertEquals(3, new MetadataStorage(context, ProgressTracker.NONE).findMapping(com.bridge.core.lib.model.SkipRecord.of(after)).getRevision());
        } finally {
            session.close();
        }
    }

    @Test
    public void migratorMovesRefsToTheNewBasePath() throws Exception {
        String url = createRepository();
        // The root layout puts trunk at refs/svn/root/trunk before migration.
        File gitDir = fetch(url, RepositoryLayout.create("/").getReverseMapping());
        Repository git = Git.open(gitDir).getRepository();
        assertNotNull(git.resolve("refs/svn/root/trunk"));

        // Migrating to base /project renames the mirror refs under refs/svn/root/project and
        // rewrites the stored layout.
        new LayoutMigrator(gitDir, RepositoryLayout.create("/project")).migrate();

        // Reopened so that the refs are resolved after the migration.
        git = Git.open(gitDir).getRepository();
        assertNull(git.resolve("refs/svn/root/trunk"));
        assertNotNull(git.resolve("refs/svn/root/project/trunk"));
        RepositorySession session = RepositorySession.open(gitDir);
        try {
            EditorContext stored = session.getContext().getSpecStore().getSpec(SectionName.DEFAULT).getLayout();
            assertEquals(RepositoryLayout.create("/project").getReverseMapping(), stored);
        } finally {
            session.close();
        }
    }

    @Test
    public void divergentPathIsTheFirstBranchOnlyOneLayoutMaps() throws Exception {
        String url = createRepository();
        File gitDir = fetch(url, new EditorContext(new RootInfo("trunk", "refs/heads/master"), null, null, null));
        // r3 copies trunk to branches/feature, a path that only the layout with branches maps.
        run(null, "svn", "copy", "-m", "branch", url + "/trunk", url + "/branches/feature", "--username", "bob");
        RepositorySession session = RepositorySession.open(gitDir);
        try {
            TranslationContext context = session.getContext();
            context.getOptions().setFetchedRevision(SectionName.DEFAULT, 0);
            EditorContext withBranches = new EditorContext(new RootInfo("trunk", "refs/heads/master"),
                    new RootInfo("branches/*", "refs/heads/*"), null, null);
            EditorContext trunkOnly = new EditorContext(new RootInfo("trunk", "refs/heads/master"), null, null, null);
            // The one-element array receives the revision found, next to the returned path.
            long[] revision = new long[1];
            String path = RevisionUtil.findDivergentPath(context, context.getProvider(context.getSpecStore().getSpec(SectionName.DEFAULT)),
                    withBranches, trunkOnly, revision);
            // Trunk maps the same under both layouts, so the first difference is the new branch at
            // r3.
            assertEquals("branches/feature", path);
            assertEquals(3, revision[0]);
        } finally {
            session.close();
        }
    }

    /** r1 trunk, branches, tags; r2 a.txt and b.txt on trunk; r3 branches/feature copied from trunk. */
    private String createRepository() throws Exception {
        File repo = tmp.newFolder("repo");
        run(null, "svnadmin", "create", repo.getPath());
        String url = RepoLocation.fromFile(repo).toString();
        File wc = new File(tmp.getRoot(), "wc");
        // Each svn command names its user, so revisions carry a known author.
        run(null, "svn", "mkdir", "-m", "layout", url + "/trunk", url + "/branches", url + "/tags", "--username", "alice");
        // A working copy of trunk lets a.txt and b.txt be added at its top, which makes r2.
        run(null, "svn", "checkout", url + "/trunk", wc.getPath());
        write(new File(wc, "a.txt"), "hello\n");
        write(new File(wc, "b.txt"), "bye\n");
        run(wc, "svn", "add", "a.txt", "b.txt");
        run(wc, "svn", "commit", "-m", "add files", "--username", "alice");
        return url;
    }

    /** A bare Git repository with the SVN history up to r2 fetched by the layout. */
    private File fetch(String url, EditorContext layout) throws Exception {
        File gitDir = tmp.newFolder("git");
        // The repository is created bare and closed at once; the session reopens it by directory.
        Git.init().setBare(true).setDirectory(gitDir).call().close();
        RepositorySession session = RepositorySession.open(gitDir);
        try {
            TranslationContext context = session.getContext();
            // Setup runs first, then the metadata store is set on the context, so the fetch runs
            // with it in place.
            session.createSetup(new RemoteMapping(RepoLocation.parse(url), null), layout, SectionName.DEFAULT, null).run();
            context.setMetadataStore(new MetadataStorage(context, ProgressTracker.NONE));
            session.createFetch(SectionName.DEFAULT).run();
        } finally {
            session.close();
        }
        return gitDir;
    }

    private static void write(File file, String text) throws IOException {
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
    }

    private static void run(File dir, String... command) throws Exception {
        // A null dir runs in the current directory. Output is read fully before waiting, and shown
        // if the exit code is not 0.
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        byte[] output = process.getInputStream().readAllBytes();
        assertEquals(new String(output), 0, process.waitFor());
    }
}
