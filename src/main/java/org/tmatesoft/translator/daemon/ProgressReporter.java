/*
 * Turns sync events into console-style lines and passes each one to MessageSender. A progress
 * range event sets rangeStart, rangeEnd and doneCount; translation and skip events advance
 * doneCount and prefix their lines with a padded "[done/total]" counter. The start and end of each
 * phase reset the counters, which turns the counter off until the next range. lastRevision
 * survives those resets and feeds the skipped marker. After SVN-to-Git work the changed refs are
 * listed one per line, and paths are mapped to layout roots only when exactly one location is
 * configured.
 */
package org.tmatesoft.translator.daemon;

import com.bridge.core.lib.model.SkipRecord;
import com.bridge.core.lib.model.GitRef;
import com.bridge.core.lib.model.RootInfo;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.LaunchConfiguration;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.hook.RefUpdate2;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.sync.ProgressRange;
import org.tmatesoft.translator.sync.SkipCommit;
import org.tmatesoft.translator.sync.SyncCompleted;
import org.tmatesoft.translator.sync.SyncListener;
import org.tmatesoft.translator.sync.CommitTranslation;
import org.tmatesoft.translator.sync.TranslationDone;
import org.tmatesoft.translator.sync.TranslationStart;
import org.tmatesoft.translator.sync.UnsyncedCommitsDone;
import org.tmatesoft.translator.sync.UnsyncedCommitsStart;
import org.tmatesoft.translator.sync2.Direction;
import org.tmatesoft.translator.sync2.RepositoryLayout;

public class ProgressReporter implements SyncListener {

    /**
     * The 20-character lead of "old..new" ref update lines assumes ids of this length.
     */
    public static final int ABBREVIATE_LENGTH = 7;

    private final MessageSender messenger;
    private final LaunchConfiguration context;

    /**
     * Most recent revision seen; -1 until a translation or an SVN-to-Git range sets it.
     */
    private long lastRevision;
    private long doneCount;
    /**
     * rangeStart and rangeEnd stay -1 while no range is known, and progressPrefix then prints
     * nothing.
     */
    private long rangeStart;
    private long rangeEnd;

    public ProgressReporter(MessageSender messenger, LaunchConfiguration context) {
        this.messenger = messenger;
        this.context = context;

        lastRevision = -1;
        resetCounters();
    }

    private void resetCounters() {
        doneCount = 0;
        rangeStart = -1;
        rangeEnd = -1;
    }

    private String shortName(SkipRecord commit) {
        return commit.toObjectId().abbreviate(ABBREVIATE_LENGTH).name();
    }

    /**
     * The path is looked up as an SVN path, and the result is the short name of the ref bound to
     * the layout root holding it. A null path, no single configured location or no matching root
     * all give an empty string.
     */
    private String resolveSvnPath(@Nullable String gitPath) {
        if (gitPath == null) {
            return "";
        }

        LocationOptions options = getOptions();
        if (options == null) {
            return "";
        }

        RootInfo rootInfo = findRoot(options.getLayout(), gitPath, null);
        if (rootInfo == null) {
            return "";
        }

        return rootInfo.getRef().getShortName();
    }

    private String stripSlashes(@Nullable String path) {
        if (path == null) {
            return "";
        }

        // Only one slash is removed at each end: "/trunk/" becomes "trunk", but "//a" becomes
        // "/a".
        if (path.startsWith("/")) {
            path = path.substring("/".length());
        }
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - "/".length());
        }

        return path;
    }

    /**
     * Fills the place where a revision would go with dashes, e.g. lastRevision 42 gives "r42" and
     * so "--- [skipped]". With no revision yet, the label "r0" gives "-- [skipped]".
     */
    private String skippedMarker() {
        String commitRevision = "r0";
        if (lastRevision >= 0) {
            commitRevision = "r" + lastRevision;
        }

        // dashes as wide as the revision label keep the skipped line aligned with the others
        StringBuilder dashes = new StringBuilder();
        for (int i = 0; i < commitRevision.length(); i++) {
            dashes.append("-");
        }
        dashes.append(" [skipped]");

        return dashes.toString();
    }

    public void startTranslation(@NotNull TranslationStart start) {
        if (start.getDirection() == Direction.GIT_TO_SVN) {
            logMessage("Sending commits to SVN repository:");
        } else {
            logMessage("Fetching revisions from SVN repository:");
        }
        resetCounters();
    }

    /**
     * Both directions start doneCount at fromRevision so the prefix measures the distance from
     * rangeStart; only the SVN-to-Git branch also sets lastRevision.
     */
    public void onProgressRange(@NotNull ProgressRange range) {
        if (range.getDirection() == Direction.GIT_TO_SVN) {
            resetCounters();
            rangeStart = range.getFromRevision();
            doneCount = range.getFromRevision();
            rangeEnd = range.getToRevision();
        } else {
            resetCounters();
            rangeStart = range.getFromRevision();
            doneCount = range.getFromRevision();
            rangeEnd = range.getToRevision();
            lastRevision = range.getFromRevision();
        }
    }

    public void onTranslation(@NotNull CommitTranslation commit) {
        // Git-to-SVN counts one step per commit, while SVN-to-Git sets doneCount to the revision
        // itself, so a revision gap advances the counter by its full size. Lines read like "
        // [3/10]  abc1234 => r57 trunk" or "  [3/10]  r57 => abc1234 name".
        if (commit.getDirection() == Direction.GIT_TO_SVN) {
            doneCount ++;
            logMessage("  %s%s => r%d %s", progressPrefix(), shortName(commit.getCommit()), commit.getRevision(), stripSlashes(commit.getPath()));
        } else {
            doneCount = commit.getRevision();
            logMessage("  %sr%d => %s %s", progressPrefix(), commit.getRevision(), shortName(commit.getCommit()), resolveSvnPath(commit.getPath()));
        }
        lastRevision = commit.getRevision();
    }

    /**
     * Example: rangeStart 10, rangeEnd 110, doneCount 15 give total 100, the widest form
     * "[100/100]  " of 11 characters and the current "[5/100]  " of 9, so two spaces are
     * prepended. A doneCount past rangeEnd stretches rangeEnd, so the total grows. A range of one
     * step or none shows no counter.
     */
    private String progressPrefix() {
        if (rangeStart < 0 || rangeEnd < 0) {
            return "";
        }

        if (doneCount > rangeEnd) {
            rangeEnd = doneCount;
        }

        long total = Math.abs(rangeEnd - rangeStart);
        if (total <= 1) {
            return "";
        }

        // pad the current counter to the width of the widest one
        String totalPrefix = "[" + total + "/" + total + "]  ";
        String currentPrefix = "[" + Math.abs(doneCount - rangeStart) + "/" + total + "]  ";

        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < Math.abs(totalPrefix.length() - currentPrefix.length()); i++) {
            prefix.append(' ');
        }
        prefix.append(currentPrefix);

        return prefix.toString();
    }

    public void onSkipCommit(@NotNull SkipCommit skip) {
        // A skipped commit counts as one step in either direction.
        doneCount ++;
        logMessage("  %s%s => %s", progressPrefix(), shortName(skip.getCommitId()), skippedMarker());
    }

    public void startConflictResolution(@NotNull UnsyncedCommitsStart start) {
        // Only the Git-to-SVN direction prints a header, but the counters reset in both.
        if (start.getDirection() == Direction.GIT_TO_SVN) {
            logMessage("Recovering unsynced commits:");
        }
        resetCounters();
    }

    public void doneConflictResolution(@NotNull UnsyncedCommitsDone done) {
        // Only SVN-to-Git reports here. An empty list of unsynced commits means recovery
        // succeeded, and refs are listed only when some changed, so, unlike doneTranslation, no
        // "up to date" line appears.
        if (done.getDirection() == Direction.SVN_TO_GIT) {
            if (done.getUnsyncedCommits().isEmpty()) {
                logMessage("Unsynced commits were successfully recovered");
            } else {
                logMessage("Failed to recover unsynced commits");
            }

            if (!done.getUpdatedRefs().isEmpty()) {
                reportRefUpdates(done.getUpdatedRefs());
            }
        }
        resetCounters();
    }

    public void doneTranslation(@NotNull TranslationDone done) {
        if (done.getDirection() == Direction.SVN_TO_GIT) {
            reportRefUpdates(done.getUpdatedRefs());
        }
        resetCounters();
    }

    /**
     * Entries are cast to RefUpdate2. A null or empty list prints "  up to date"; otherwise a
     * header is followed by one line per update.
     */
    private void reportRefUpdates(List refs) {
        if (refs == null || refs.isEmpty()) {
            logMessage("  up to date");
        } else {
            StringBuilder message = new StringBuilder();
            message.append("Updating refs:");

            for (Object ref : refs) {
                RefUpdate2 refUpdate = (RefUpdate2) ref;
                message.append('\n');
                appendRefUpdate(message, refUpdate);
            }
            logMessage(message.toString());
        }
    }

    /**
     * The three forms share a 20-character lead so names line up: "* [new branch]      ", "-
     * [deleted]         " and "  abc1234..def5678  " (2+7+2+7+2). An unchanged ref appends
     * nothing.
     */
    private void appendRefUpdate(StringBuilder message, RefUpdate2 refUpdate) {
        if (refUpdate.isUnchanged()) {
            return;
        }

        if (refUpdate.isCreate()) {
            message.append("* [new ");
            if (refUpdate.getRef().isTag()) {
                message.append("tag]         ");
            } else {
                message.append("branch]      ");
            }
            message.append(describeCommit(refUpdate.getRef()));
            message.append(" -> ");
            message.append(describeRef(refUpdate.getRef()));
        } else if (refUpdate.isDelete()) {
            message.append("- [deleted]         ");
            message.append(describeRef(refUpdate.getRef()));
        } else {
            message.append("  ");
            message.append(shortName(refUpdate.getOldId()));
            message.append("..");
            message.append(shortName(refUpdate.getNewId()));
            message.append("  ");
            message.append(describeCommit(refUpdate.getRef()));
            message.append(" -> ");
            message.append(describeRef(refUpdate.getRef()));
        }
    }

    /**
     * Prefers the path of the layout root bound to the ref, with its slashes stripped. Without a
     * single configured location or a matching root, it falls back to the ref name.
     */
    private String describeCommit(GitRef gitRef) {
        LocationOptions options = getOptions();
        if (options == null) {
            return describeRef(gitRef);
        }

        RootInfo rootInfo = findRoot(options.getLayout(), null, gitRef);
        if (rootInfo == null) {
            return describeRef(gitRef);
        }

        return stripSlashes(rootInfo.getPath());
    }

    /**
     * The options of the configured Git repository; null unless exactly one is configured.
     */
    @Nullable
    private LocationOptions getOptions() {
        Set references = context.getReferences();
        return references.size() == 1 ? (LocationOptions) references.iterator().next() : null;
    }

    /**
     * The concrete layout root holding the SVN path, or bound to the ref; null when none does.
     */
    @Nullable
    private static RootInfo findRoot(@NotNull RepositoryLayout layout, @Nullable String svnPath, @Nullable GitRef gitRef) {
        for (RootInfo root : layout.getRoots()) {
            // A non-null svnPath wins and gitRef is then ignored; the first root in layout order
            // that matches decides.
            RootInfo found = svnPath != null ? root.forPath(svnPath) : root.forRef(gitRef);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private String describeRef(GitRef gitRef) {
        // Branches and tags print their short name; any other ref prints its toString form.
        if (gitRef.isBranch()) {
            return gitRef.getShortName();
        }
        if (gitRef.isTag()) {
            return gitRef.getShortName();
        }
        return gitRef.toString();
    }

    /**
     * This listener prints nothing for a failed translation.
     */
    public void failedTranslation(TranslationDone done, Throwable error) {
    }

    public void syncDone(@NotNull SyncCompleted completed) {
        // Leftover commits are described by ConsoleReporter instead of the success line.
        if (completed.getRemainingCommits().isEmpty()) {
            logMessage("Sync completed successfully");
        } else {
            logMessage(ConsoleReporter.buildUnsyncedMessage(completed.getRemainingCommits()));
        }
    }

    private void logMessage(String message, Object... args) {
        // Formatting happens only when arguments are given, so a plain message containing '%' is
        // sent as is. If formatting fails, the failure is logged and the raw template is sent.
        if (args != null && args.length != 0) {
            try {
                message = String.format(message, args);
            } catch (Throwable th) {
                AppLogger.getLogger().info("Failed to format message: %s; args: %s", message, Arrays.toString(args));
            }
        }
        messenger.sendMessage(message);
    }

}
