/*
 * Picks two trees from the history of the commit stored under MetadataStorage.REF by comparing
 * commit times with the from and to bounds, then reports commits found by comparing those trees.
 * walk reads the ref, walkCommits scans history newest first to choose the trees, and diffTrees
 * hands them to TreeDiffWalker. TreeDiffWalker parses each found id through the same RevWalk and
 * passes it to the CommitHandler. Both bounds must be set before walk, since the scan compares
 * every visited commit date with each of them.
 */
package org.tmatesoft.translator.sync2;

import com.shared.lib.core.errors.CoreException;
import com.bridge.core.lib.model.SkipRecord;
import com.bridge.core.lib.translation.TranslationContext;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.TranslatorException;

public class CommitRangeWalker {
    /**
     * Shared zero-length path that commonParentPath returns when two paths share no directory
     * prefix.
     */
    static final byte[] EMPTY = new byte[0];

    /**
     * Manual entry point: opens a fixed local repository, sets two fixed bounds and prints the id
     * of each commit the walker reports.
     */
    @SneakyThrows
    public static void main(String[] args) {
        final TranslationContext context =
            TranslationContext.open(new File("/Users/jdoe/encrypted/subgit/.git"));

        Calendar cal = Calendar.getInstance(Locale.US);
        cal.set(Calendar.YEAR, 2012);
        cal.set(Calendar.MONTH, 4);
        cal.set(Calendar.DAY_OF_MONTH, 12);
        cal.set(Calendar.HOUR_OF_DAY, 16);
        cal.set(Calendar.MINUTE, 8);
        cal.set(Calendar.SECOND, 28);
        final Date to = cal.getTime();
        cal.set(Calendar.YEAR, 2012);
        cal.set(Calendar.MONTH, 4);
        cal.set(Calendar.DAY_OF_MONTH, 12);
        cal.set(Calendar.HOUR_OF_DAY, 16);
        cal.set(Calendar.MINUTE, 8);
        cal.set(Calendar.SECOND, 34);
        final Date from = cal.getTime();
        System.out.println("from:   " + from);
        System.out.println("to  : " + to);

        CommitRangeWalker walker = new CommitRangeWalker(context);
        walker.setFrom(from);
        walker.setTo(to);
        walker.walk(new CommitHandler() {
            @Override
            public void handleCommit(RevCommit c) {
                System.out.println(c.name());
            }
        });
    }

    /**
     * Orders raw paths as Git tree entries that are all regular files, so no '/' suffix is ever
     * added. The result is plain unsigned bytewise order with a proper prefix first, e.g. "ab"
     * before "abc" before "ac". TreeDiffWalker relies on it to keep byte[] paths, which have no
     * content equality of their own, ordered and held once in a TreeSet.
     */
    static final Comparator<byte[]> TREE_ORDER = new Comparator<byte[]>() {
        public int compareNames(byte[] a, byte[] b) {
            return compareEntries(a, FileMode.REGULAR_FILE.getBits(), b, FileMode.REGULAR_FILE.getBits());
        }

        public int compare(byte[] a, byte[] b) {
            return compareNames(a, b);
        }
    };

    /**
     * Also read by TreeDiffWalker to open its TreeWalk on the same Git repository.
     */
    final TranslationContext repository;
    
    private Date from;
    private Date to;

    public CommitRangeWalker(TranslationContext repository) {
        this.repository = repository;
    }

    public Date getFrom() {
        return from;
    }

    public void setFrom(Date from) {
        this.from = from;
    }

    public Date getTo() {
        return to;
    }

    public void setTo(Date to) {
        this.to = to;
    }

    @SneakyThrows
    public void walk(@Nullable CommitHandler handler) {
        if (handler == null) {
            return;
        }
        RevWalk walk = new RevWalk(repository.getRepository());

        try {
            SkipRecord record = repository.readRef(MetadataStorage.REF);
            if (record == null) {
                return;
            }

            walkCommits(walk, record, handler);
        } catch (CoreException e) {
            throw TranslatorException.wrap(e);
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        } finally {
            walk.dispose();
        }
    }

    private void walkCommits(RevWalk walk, SkipRecord record, CommitHandler handler) throws IOException {
        // Only commit times and trees are read during the scan, so bodies are dropped to save
        // memory.
        walk.setRetainBody(false);
        // Newest first, so the loop meets later commits before earlier ones.
        walk.sort(RevSort.COMMIT_TIME_DESC);
        RevCommit commit = walk.parseCommit(record.getId());
        walk.markStart(commit);
        RevTree newest = null;
        RevTree oldest = null;
        // The start commit is visited first, then whatever walk.next() yields, until history ends
        // or the loop breaks.
        for (RevCommit c = commit; c != null; c = walk.next()) {
            // Commit time is in seconds; the long literal keeps the multiplication out of int
            // overflow.
            Date lastDate = new Date(c.getCommitTime() * 1000L);
            // A commit counts as reaching from when it is at or before it, and as reaching to when
            // it is at or after it. The first commit at or before from gives oldest. The first
            // commit strictly before to gives newest and ends the scan; if no commit is before to,
            // newest stays null.
            boolean fromIncluded = lastDate.before(from) || lastDate.equals(from);
            boolean toExcluded = lastDate.after(to) || lastDate.equals(to);
            if (fromIncluded && oldest == null) {
                oldest = c.getTree();
            }
            if (!toExcluded) {
                newest = c.getTree();
                break;
            }
        }
        // Clears traversal state so TreeDiffWalker can reuse this walk to parse commits, now with
        // bodies kept for the handler.
        walk.reset();
        walk.setRetainBody(true);
        // Without a commit at or before from nothing is reported. A null newest makes
        // TreeDiffWalker report every note in oldest.
        if (oldest != null) {
            diffTrees(walk, newest, oldest, handler);
        }
    }

    /**
     * Argument a becomes TreeDiffWalker's old tree and b its new tree, so walkCommits passes
     * newest as the old side.
     */
    private void diffTrees(RevWalk walk, @Nullable RevTree a, @NotNull RevTree b, CommitHandler handler) throws IOException {
        TreeDiffWalker diffWalker = new TreeDiffWalker(this, a, b, walk, handler);
        diffWalker.run();
    }

    /**
     * Compares two names in Git tree order, where a tree sorts as if its name ended in '/'. For a
     * tree "a" against a file "a-b", the first bytes match, then '/' (47) minus '-' (45) gives 2,
     * so the tree sorts after the file.
     */
    static int compareEntries(byte[] nameA, int flagA, byte[] nameB, int flagB) {
        return compareEntryBytes(nameA, 0, nameA.length, flagA, nameB, 0, nameB.length, flagB);
    }

    private static int compareEntryBytes(byte[] nameA, int indexA, int endA, int flagA, byte[] nameB, int indexB,
                                         int endB, int flagB) {
        while (indexA < endA && indexB < endB) {
            // Bytes are masked to compare unsigned, so non-ASCII bytes sort after ASCII ones.
            int cmp = (nameA[indexA++] & 0xff) - (nameB[indexB++] & 0xff);
            if (cmp != 0) {
                return cmp;
            }
        }
        if (indexA < endA) {
            return (nameA[indexA] & 0xff) - treeModeSuffix(flagB);
        }
        if (indexB < endB) {
            return treeModeSuffix(flagA) - (nameB[indexB] & 0xff);
        }
        // Names equal to the end differ only by mode: a tree sorts after a file of the same name.
        return treeModeSuffix(flagA) - treeModeSuffix(flagB);
    }

    private static int treeModeSuffix(int flag) {
        // Returns '/' for a tree mode and 0 for any other, used as the byte that follows the end
        // of the name.
        return FileMode.TREE.equals(flag) ? '/' : 0;
    }
}
