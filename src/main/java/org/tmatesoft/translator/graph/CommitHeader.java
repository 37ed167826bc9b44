/*
 * Holds the three optional values of a commit's metadata and serves them through CommitMetadata. A
 * null message or author is turned into an empty string, while getDate passes a null date through
 * unchanged. Equality and hashing both cover all three fields with null-safe checks, so two
 * headers with the same values, nulls included, are equal and hash alike.
 */
package org.tmatesoft.translator.graph;

import com.bridge.core.lib.translation.SearchOrder;

import java.util.Date;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.commit.CommitMetadata;
import org.tmatesoft.translator.sync2.RepositoryLayout;

/**
 * Log message, SVN author and date of the revisions a commit task makes.
 */
public class CommitHeader implements CommitMetadata {

    @Nullable
    private final String message;
    @Nullable
    private final String author;
    @Nullable
    private final Date date;

    public CommitHeader(@Nullable String message, @Nullable String author, @Nullable Date date) {
        this.message = message;
        this.author = author;
        this.date = date;
    }

    /**
     * The log message; an absent one is empty.
     */
    public String describeTarget(RepositoryLayout layout) {
        return message == null ? "" : message;
    }

    /**
     * The SVN user name the author maps to; an absent one is empty.
     */
    public String describeAuthor(SearchOrder authors) {
        return author == null ? "" : author;
    }

    public Date getDate() {
        return date;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof rather than a class match, so a subclass instance with the same three fields
        // also compares equal.
        if (!(o instanceof CommitHeader)) return false;
        CommitHeader that = (CommitHeader) o;
        return (message == null ? that.message == null : message.equals(that.message))
                && (author == null ? that.author == null : author.equals(that.author))
                && (date == null ? that.date == null : date.equals(that.date));
    }

    public int hashCode() {
        // Uses the usual multiply-by-31 hash over the same fields that equals compares, counting
        // null as 0, so equal headers get equal hashes.
        int result = message != null ? message.hashCode() : 0;
        result = 31 * result + (author != null ? author.hashCode() : 0);
        return 31 * result + (date != null ? date.hashCode() : 0);
    }

    public String toString() {
        // Null fields print as the word null, so a header with no values prints as [null, null,
        // 'null'].
        return "[" + author + ", " + date + ", '" + message + "']";
    }
}
