// Stands in for the SVN library's class SVNLogEntry.
package org.tmatesoft.svn.core;

import java.util.Date;
import java.util.Map;

import org.tmatesoft.svn.core.internal.util.SVNDate;

/**
 * One revision of a history log: revision properties and changed paths keyed by absolute path.
 */
public class SVNLogEntry {

    private final Map<String, SVNLogEntryPath> changedPaths;
    private final long revision;
    private final SVNProperties revisionProperties;

    public SVNLogEntry(Map<String, SVNLogEntryPath> changedPaths, long revision, String author, Date date, String message) {
        this(changedPaths, revision, new SVNProperties());
        if (author != null) {
            revisionProperties.put(SVNRevisionProperty.AUTHOR, author);
        }
        if (date != null) {
            revisionProperties.put(SVNRevisionProperty.DATE, SVNDate.formatDate(date, true));
        }
        if (message != null) {
            revisionProperties.put(SVNRevisionProperty.LOG, message);
        }
    }

    public SVNLogEntry(Map<String, SVNLogEntryPath> changedPaths, long revision, SVNProperties revisionProperties) {
        this.changedPaths = changedPaths;
        this.revision = revision;
        this.revisionProperties = revisionProperties != null ? revisionProperties : new SVNProperties();
    }

    /** Changed paths keyed by absolute repository path, or null when they were not asked for. */
    public Map<String, SVNLogEntryPath> getChangedPaths() {
        return changedPaths;
    }

    public long getRevision() {
        return revision;
    }

    public String getAuthor() {
        return revisionProperties.getStringValue(SVNRevisionProperty.AUTHOR);
    }

    public Date getDate() {
        String date = revisionProperties.getStringValue(SVNRevisionProperty.DATE);
        return date == null ? null : SVNDate.parseDate(date);
    }

    public String getMessage() {
        return revisionProperties.getStringValue(SVNRevisionProperty.LOG);
    }

    public SVNProperties getRevisionProperties() {
        return revisionProperties;
    }

    @Override
    public String toString() {
        // Here only the revision, author and message are printed, with "null" for a missing author
        // or message; SVNKit's own text also includes the date and the changed paths.
        return "r" + revision + " | " + getAuthor() + " | " + getMessage();
    }
}
