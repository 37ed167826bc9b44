package org.tmatesoft.translator.history;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.TreeFormatter;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

/**
 * Stores SVN log entries and locations as Git objects. An entry becomes a commit whose author is
 * the SVN author at the revision date, whose message starts with "r" and the revision number, and
 * whose tree holds one blob "changes" with a line per changed path:
 * {@code action TAB kind TAB copy-revision TAB copy-path TAB path}. Equal entries give equal trees.
 */
final class HistoryCodec {

    private static final String CHANGES = "changes";

    private HistoryCodec() {
    }

    /**
     * Writes the entry as a commit on top of parent (none when null).
     */
    @NotNull
    static ObjectId writeEntry(@NotNull SVNLogEntry entry, @Nullable ObjectId parent, @NotNull ObjectInserter inserter) throws IOException {
        StringBuilder changes = new StringBuilder();
        changes.append('r').append(entry.getRevision()).append('\n');
        Map<String, SVNLogEntryPath> paths = new TreeMap<String, SVNLogEntryPath>(SVNPathUtil.PATH_COMPARATOR);
        if (entry.getChangedPaths() != null) {
            paths.putAll(entry.getChangedPaths());
        }
        for (SVNLogEntryPath path : paths.values()) {
            changes.append(path.getType()).append('\t')
                    .append(path.getKind() == null ? SVNNodeKind.UNKNOWN : path.getKind()).append('\t')
                    .append(path.getCopyRevision()).append('\t')
                    .append(path.getCopyPath() == null ? "" : path.getCopyPath()).append('\t')
                    .append(path.getPath()).append('\n');
        }
        TreeFormatter tree = new TreeFormatter();
        tree.append(CHANGES, FileMode.REGULAR_FILE,
                inserter.insert(Constants.OBJ_BLOB, changes.toString().getBytes(StandardCharsets.UTF_8)));

        String author = entry.getAuthor() == null ? "" : entry.getAuthor();
        Date date = entry.getDate() == null ? new Date(0) : entry.getDate();
        PersonIdent ident = new PersonIdent(author, "", date, TimeZone.getTimeZone("UTC"));
        CommitBuilder builder = new CommitBuilder();
        builder.setTreeId(inserter.insert(tree));
        builder.setAuthor(ident);
        builder.setCommitter(ident);
        builder.setMessage("r" + entry.getRevision() + "\n\n" + (entry.getMessage() == null ? "" : entry.getMessage()));
        if (parent != null) {
            builder.setParentId(parent);
        }
        return inserter.insert(builder);
    }

    /**
     * The revision number from the commit message, or -1 when the commit holds none.
     */
    static long revisionOf(@NotNull RevCommit commit) {
        String message = commit.getFullMessage();
        int end = message.indexOf('\n');
        String first = end < 0 ? message : message.substring(0, end);
        try {
            return first.startsWith("r") ? Long.parseLong(first.substring(1).trim()) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The paths the revision held in the commit changed, sorted in SVN path order.
     */
    @NotNull
    static Map<String, SVNLogEntryPath> locationOf(@NotNull RevCommit commit, @NotNull ObjectReader reader) throws IOException {
        Map<String, SVNLogEntryPath> paths = new TreeMap<String, SVNLogEntryPath>(SVNPathUtil.PATH_COMPARATOR);
        TreeWalk walk = TreeWalk.forPath(reader, CHANGES, commit.getTree());
        if (walk == null) {
            return paths;
        }
        String text = new String(reader.open(walk.getObjectId(0)).getBytes(), StandardCharsets.UTF_8);
        walk.release();
        String[] lines = text.split("\n");
        for (int i = 1; i < lines.length; i++) {
            String[] fields = lines[i].split("\t", 5);
            if (fields.length < 5) {
                continue;
            }
            String copyPath = fields[3].length() == 0 ? null : fields[3];
            paths.put(fields[4], new SVNLogEntryPath(fields[4], fields[0].charAt(0), copyPath,
                    Long.parseLong(fields[2]), SVNNodeKind.parseKind(fields[1])));
        }
        return paths;
    }

    /**
     * Writes the location as a blob of three lines: repository root URL, path and UUID.
     */
    @NotNull
    static ObjectId writeLocation(@NotNull BranchLocation location, @NotNull ObjectInserter inserter) throws IOException {
        String text = location.getRepositoryRoot() + "\n" + location.getPath() + "\n" + location.getUuid() + "\n";
        return inserter.insert(Constants.OBJ_BLOB, text.getBytes(StandardCharsets.UTF_8));
    }

    @NotNull
    static BranchLocation readLocation(@NotNull ObjectId blob, @NotNull ObjectReader reader) throws IOException {
        String[] lines = new String(reader.open(blob, Constants.OBJ_BLOB).getBytes(), StandardCharsets.UTF_8).split("\n");
        if (lines.length < 3) {
            throw new IOException("Malformed history location object " + blob.name());
        }
        try {
            return new BranchLocation(SVNURL.parseURIEncoded(lines[0]), lines[1], lines[2]);
        } catch (SVNException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
