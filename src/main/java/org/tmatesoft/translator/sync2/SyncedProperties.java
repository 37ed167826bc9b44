/*
 * Parses a setting that names which commit properties to synchronize into five flags. Tokens may
 * be separated by commas or whitespace, and unknown tokens are ignored. It also defines the bare
 * tokens and, for each, a key prefixed with the program name and a colon.
 */
package org.tmatesoft.translator.sync2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.ProductVersion;

public class SyncedProperties {

    /**
     * With program name P, the keys become "P:author", "P:committer" and so on.
     */
    private static final String prefix = ProductVersion.getInstance().getProgramName() + ":";
    public static final String authorKey = prefix + "author";
    public static final String committerKey = prefix + "committer";
    public static final String dateKey = prefix + "date";
    public static final String logKey = prefix + "log";
    public static final String commitKey = prefix + "commit";

    public static final String authorToken = "author";
    public static final String committerToken = "committer";
    public static final String dateToken = "date";
    public static final String logToken = "log";
    public static final String commitToken = "commit";

    @NotNull
    public static SyncedProperties parse(@Nullable String value) {
        // A missing value turns every flag off.
        if (value == null) {
            return new SyncedProperties(false, false, false, false, false);
        }

        value = value.trim();
        // Turning commas into spaces makes "author,date" and "author date" parse alike.
        value = value.replace(',', ' ');

        boolean author = false;
        boolean committer = false;
        boolean date = false;
        boolean log = false;
        boolean commit = false;
        // The split is on single whitespace characters, so runs such as ", " leave empty tokens,
        // which match nothing. For example, "author, log" becomes "author  log", then ["author",
        // "", "log"], setting author and log. Matching is exact and case-sensitive, and a repeated
        // token just sets the same flag again.
        for (String token : value.split("\\s")) {
            if (token.equals(authorToken)) {
                author = true;
            } else if (token.equals(committerToken)) {
                committer = true;
            } else if (token.equals(dateToken)) {
                date = true;
            } else if (token.equals(logToken)) {
                log = true;
            } else if (token.equals(commitToken)) {
                commit = true;
            }
        }

        return new SyncedProperties(author, committer, date, log, commit);
    }

    private final boolean author;
    private final boolean committer;
    private final boolean date;
    private final boolean log;
    private final boolean commit;

    public SyncedProperties(boolean author, boolean committer, boolean date, boolean log, boolean commit) {
        this.author = author;
        this.committer = committer;
        this.date = date;
        this.log = log;
        this.commit = commit;
    }

    public boolean isAuthor() {
        return author;
    }

    public boolean isCommitter() {
        return committer;
    }

    public boolean isDate() {
        return date;
    }

    public boolean isLog() {
        return log;
    }

    public boolean isCommit() { return commit; }
}
