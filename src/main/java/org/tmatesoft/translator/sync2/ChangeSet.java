package org.tmatesoft.translator.sync2;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.bridge.core.lib.model.GitRef;
import com.bridge.core.lib.model.SkipRecord;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One unsynced commit: a Git commit that could not be sent to SVN, moved from its ref to an
 * unsynced ref of its batch, {@code refs/svn/unsynced/BATCH/REST} for the ref {@code refs/REST}.
 * Its recovery instructions, error and resolution live in a note on the commit.
 */
public class ChangeSet {

    /** Prefix of the refs that keep unsynced commits. */
    public static final String UNSYNCED_REFS = "refs/svn/unsynced/";

    private static final Pattern LINE = Pattern.compile("^([0-9a-f]{40}): (\\S+) moved to (\\S+)$");
    private static final String ERROR = "Error: ";
    private static final String RESOLUTION = "Resolution: ";

    @NotNull
    private final String name;
    @NotNull
    private final GitRef ref;
    @NotNull
    private final SkipRecord commitId;
    @Nullable
    private String error;
    @Nullable
    private String resolution;

    public ChangeSet(@NotNull String name, @NotNull GitRef ref, @NotNull SkipRecord commitId) {
        this.name = name;
        this.ref = ref;
        this.commitId = commitId;
    }

    /**
     * The batch name of an unsynced ref, or null when the ref keeps no unsynced commit.
     */
    @Nullable
    public static String getBatchKey(@NotNull GitRef unsyncedRef) {
        String rest = unsyncedRef.asString();
        if (!rest.startsWith(UNSYNCED_REFS)) {
            return null;
        }
        rest = rest.substring(UNSYNCED_REFS.length());
        int slash = rest.indexOf('/');
        return slash <= 0 || slash == rest.length() - 1 ? null : rest.substring(0, slash);
    }

    /**
     * The change kept by an unsynced ref pointing at the commit; null when the ref is no unsynced ref.
     */
    @Nullable
    public static ChangeSet create(@NotNull GitRef unsyncedRef, @NotNull SkipRecord commitId) {
        String batch = getBatchKey(unsyncedRef);
        if (batch == null) {
            return null;
        }
        String rest = unsyncedRef.asString().substring(UNSYNCED_REFS.length() + batch.length() + 1);
        return new ChangeSet(batch, GitRef.create("refs/" + rest), commitId);
    }

    /**
     * Reads back the lines written by {@link #format(List)}; lines of another form are skipped.
     */
    @NotNull
    public static List<ChangeSet> parse(@NotNull String text) {
        List<ChangeSet> result = new ArrayList<ChangeSet>();
        for (String line : text.split("\n")) {
            Matcher matcher = LINE.matcher(line.trim());
            if (!matcher.matches()) {
                continue;
            }
            ChangeSet change = create(GitRef.create(matcher.group(3)), SkipRecord.parse(matcher.group(1)));
            if (change != null && change.getOriginalRef().asString().equals(matcher.group(2))) {
                result.add(change);
            }
        }
        return result;
    }

    /**
     * One line per change: "COMMIT: REF moved to UNSYNCED_REF".
     */
    @NotNull
    public static String format(@NotNull List<?> changes) {
        StringBuilder text = new StringBuilder();
        for (Object change : changes) {
            text.append(change).append('\n');
        }
        return text.toString();
    }

    /** The name of the batch the change belongs to. */
    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public SkipRecord getCommitId() {
        return commitId;
    }

    /** The ref the commit was pushed to. */
    @NotNull
    public GitRef getOriginalRef() {
        return ref;
    }

    /** The ref that keeps the commit while it is unsynced. */
    @NotNull
    public GitRef getUnsyncedRef() {
        return GitRef.create(UNSYNCED_REFS + name + "/" + ref.asString().substring("refs/".length()));
    }

    @Nullable
    public String getError() {
        return error;
    }

    public void setError(@Nullable String error) {
        this.error = error;
    }

    @Nullable
    public String getResolution() {
        return resolution;
    }

    public void setResolution(@Nullable String resolution) {
        this.resolution = resolution;
    }

    /**
     * Takes the error and resolution from the commit's note, when it has one.
     */
    public void readFrom(@NotNull ResolutionNote note) {
        String text = note.read(commitId);
        if (text == null) {
            return;
        }
        error = readField(text, ERROR);
        resolution = readField(text, RESOLUTION);
    }

    /**
     * Writes the commit's note: where the commit went, its error or resolution, how to recover it.
     */
    public void writeTo(@NotNull ResolutionNote note) {
        StringBuilder text = new StringBuilder();
        text.append("Commit ").append(commitId).append(" could not be synchronized with Subversion.\n");
        text.append("It was pushed to ").append(ref).append(" and has been moved to ").append(getUnsyncedRef()).append(".\n");
        if (error != null) {
            text.append(ERROR).append(error.trim().replace("\n", "\n  ")).append('\n');
        }
        if (resolution != null) {
            text.append(RESOLUTION).append(resolution.trim().replace("\n", "\n  ")).append('\n');
        } else {
            String branch = ref.getShortName();
            text.append("\nTo recover, rebase the commit onto the current ").append(branch).append(" and push it again:\n");
            text.append("  $ git fetch origin +").append(getUnsyncedRef()).append(':').append(getUnsyncedRef()).append('\n');
            text.append("  $ git checkout -b ").append(branch).append("-unsynced ").append(getUnsyncedRef()).append('\n');
            text.append("  $ git pull --rebase origin ").append(branch).append('\n');
            text.append("  $ git push origin HEAD:").append(ref).append('\n');
        }
        note.write(commitId, text.toString());
    }

    /** The value of a field of the note, its indented continuation lines joined back. */
    @Nullable
    private static String readField(@NotNull String text, @NotNull String field) {
        StringBuilder value = null;
        for (String line : text.split("\n")) {
            if (value == null && line.startsWith(field)) {
                value = new StringBuilder(line.substring(field.length()));
            } else if (value != null && line.startsWith("  ") && !line.startsWith("  $")) {
                value.append('\n').append(line.substring(2));
            } else if (value != null) {
                break;
            }
        }
        return value == null ? null : value.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ChangeSet)) return false;
        ChangeSet that = (ChangeSet) o;
        return name.equals(that.name) && ref.equals(that.ref) && commitId.equals(that.commitId);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * name.hashCode() + ref.hashCode()) + commitId.hashCode();
    }

    @Override
    public String toString() {
        return commitId + ": " + ref + " moved to " + getUnsyncedRef();
    }
}
