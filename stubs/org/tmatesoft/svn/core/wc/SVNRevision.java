// Stands in for the SVN library's class SVNRevision.
package org.tmatesoft.svn.core.wc;

import java.util.Date;

import org.tmatesoft.svn.core.internal.util.SVNDate;

/**
 * A revision given by number, by date, or as HEAD (the latest one).
 */
public final class SVNRevision {

    public static final SVNRevision HEAD = new SVNRevision(-1, null, "HEAD");
    public static final SVNRevision UNDEFINED = new SVNRevision(-1, null, null);

    private final long number;
    private final Date date;
    private final String name;

    private SVNRevision(long number, Date date, String name) {
        this.number = number;
        this.date = date;
        this.name = name;
    }

    /** A negative number gives UNDEFINED. */
    public static SVNRevision create(long number) {
        return number < 0 ? UNDEFINED : new SVNRevision(number, null, null);
    }

    public static SVNRevision create(Date date) {
        return date == null ? UNDEFINED : new SVNRevision(-1, date, null);
    }

    public static boolean isValidRevisionNumber(long revision) {
        return revision >= 0;
    }

    /** The number, or -1 for HEAD, dates and UNDEFINED. */
    public long getNumber() {
        return number;
    }

    public Date getDate() {
        return date;
    }

    public boolean isValid() {
        return this != UNDEFINED;
    }

    /** The form the command-line tools take: "HEAD", "12" or "{2024-01-02T03:04:05.000000Z}". */
    @Override
    public String toString() {
        if (name != null) {
            return name;
        } else if (date != null) {
            return "{" + SVNDate.formatDate(date, false) + "}";
        }
        return number < 0 ? "UNDEFINED" : Long.toString(number);
    }
}
