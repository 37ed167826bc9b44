/*
 * Checks how a commit that failed to sync is recorded. A one-commit JGit repository supplies the
 * commit, which is wrapped in a ChangeSet of batch 3. The batch error is saved into the notes ref
 * through a ResolutionNote. A ChangeSet is then rebuilt from its unsynced ref and gets the error
 * back by loading the same notes. The second test checks that batches sort by number and that
 * batch keys are read from ref names.
 */
package org.tmatesoft.translator.sync2;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import com.bridge.core.lib.model.GitRef;
import com.bridge.core.lib.model.SkipRecord;
import com.bridge.core.lib.translation.RepositorySession;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.translator.sync.UnsyncedCommitsStart;

import static org.junit.Assert.*;

/**
 * Unsynced commits: the batch a failed push leaves, its notes, and the message that reports it.
 */
public class UnsyncedCommitsTest {

    /**
     * The same notes ref is used both to save and to load the batch.
     */
    private static final GitRef NOTES = GitRef.create("refs/notes/subgit/unsynced");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void batchErrorSurvivesInNotesAndMessageReadsBack() throws Exception {
        File dir = tmp.newFolder("git");
        Git git = Git.init().setDirectory(dir).call();
        // An empty a.txt in the work tree is enough to give the commit something to record.
        tmp.newFile("git/a.txt");
        git.add().addFilepattern("a.txt").call();
        RevCommit commit = git.commit().setMessage("a").call();
        SkipRecord id = SkipRecord.of(commit);

        ChangeSet change = new ChangeSet("3", GitRef.create("refs/heads/master"), id);
        // The unsynced ref is refs/svn/unsynced, then the batch key, then the branch ref without
        // its refs/ prefix: key 3 and refs/heads/master give refs/svn/unsynced/3/heads/master.
        assertEquals("refs/svn/unsynced/3/heads/master", change.getUnsyncedRef().asString());
        CommitBatch batch = new CommitBatch("3", Collections.singletonList(change));
        batch.setError("svn: E160024: out of date");

        PersonIdent ident = new PersonIdent("mirror", "mirror@example.com");
        RepositorySession session = RepositorySession.open(new File(dir, ".git"));
        ResolutionNote note = ResolutionNote.open(session, NOTES);
        batch.save(note, ident);
        // The note is closed after the save and opened again for the load, while the session stays
        // open until both are done.
        note.close();

        // a batch read back from its refs gets its error from the note
        ChangeSet found = ChangeSet.create(change.getUnsyncedRef(), id);
        assertEquals(change, found);
        note = ResolutionNote.open(session, NOTES);
        new CommitBatch("3", Collections.singletonList(found)).load(note);
        note.close();
        session.close();
        assertEquals("svn: E160024: out of date", found.getError());
        // Only an error was saved, so no resolution is read back.
        assertNull(found.getResolution());

        UnsyncedCommitsStart start = new UnsyncedCommitsStart(Direction.GIT_TO_SVN, batch);
        // toString and parse must round-trip, since the start message is read back from its text.
        assertEquals(start, UnsyncedCommitsStart.parse(start.toString()));
    }

    @Test
    public void newBatchIsNumberedAfterTheExistingOnes() {
        CommitBatch b2 = new CommitBatch("2", Collections.<ChangeSet>emptyList());
        CommitBatch b10 = new CommitBatch("10", Collections.<ChangeSet>emptyList());
        CommitBatch[] sorted = {b10, b2};
        // COMPARATOR orders keys as numbers: 2 comes before 10, where text order would put 10
        // first.
        Arrays.sort(sorted, CommitBatch.COMPARATOR);
        assertEquals(Arrays.asList(b2, b10), Arrays.asList(sorted));
        // A ref outside refs/svn/unsynced has no batch key, and neither has a ref that stops at
        // the key; refs/svn/unsynced/7/tags/v1 gives 7.
        assertNull(ChangeSet.getBatchKey(GitRef.create("refs/heads/master")));
        assertNull(ChangeSet.getBatchKey(GitRef.create("refs/svn/unsynced/7")));
        assertEquals("7", ChangeSet.getBatchKey(GitRef.create("refs/svn/unsynced/7/tags/v1")));
    }
}
