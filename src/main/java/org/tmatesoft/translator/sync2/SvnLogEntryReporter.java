/*
 * Turns each Subversion log entry it receives into one info log record. The record holds the
 * revision, author and date, the changed paths in sorted order with any copy source, and the
 * message. A missing author or date is shown as placeholder text.
 */
package org.tmatesoft.translator.sync2;

import java.util.Map;
import java.util.TreeMap;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNRevisionProperty;
import org.tmatesoft.svn.core.internal.util.SVNDate;
import org.tmatesoft.translator.log.AppLogger;

@SuppressWarnings("UnusedDeclaration")
class SvnLogEntryReporter implements ISVNLogEntryHandler{
  @Override
  public void handleLogEntry(SVNLogEntry logEntry) {
    if ( logEntry == null ){
      return;
    }

    final SVNProperties revProps = logEntry.getRevisionProperties();

    final String author = revProps.getStringValue(SVNRevisionProperty.AUTHOR);
    final String message = revProps.getStringValue(SVNRevisionProperty.LOG);
    final String dateData = revProps.getStringValue(SVNRevisionProperty.DATE);
    final SVNDate date = dateData == null ? null : SVNDate.parseDate(dateData);
    // An entry for revision 0 with no message is dropped, because it carries nothing to report.
    if(message == null && logEntry.getRevision() == 0) {
      return;
    }

    final StringBuilder builder = new StringBuilder();
    builder.append("\n");
    final String logAuthor = author == null ? "(no author)" : author;
    final String dateFormatted;
    if ( date == null ){
      dateFormatted = "(no date)";
    }else{
      dateFormatted = SVNDate.formatHumanDate(date, null);
    }
    builder.append("\n");
    builder.append("r" + Long.toString(logEntry.getRevision()) + " | " + logAuthor + " | " + dateFormatted);
    builder.append("\n");
    if (logEntry.getChangedPaths() != null) {
      final Map changedPaths = logEntry.getChangedPaths();
      // Copying into a TreeMap orders the paths by their string value, so "/a" is listed before
      // "/b" no matter what order the server used.
      final Map sorted = new TreeMap(changedPaths);

      builder.append("Changed paths:\n");
      for (Object o : sorted.entrySet()) {
        final Map.Entry entry = (Map.Entry) o;
        final String entryPath = (String) entry.getKey();
        final SVNLogEntryPath logEntryPath = (SVNLogEntryPath) entry.getValue();
        // Each line shows the change type character and the path. A copied path also gets "(from
        // path:revision)", for example "(from /trunk:12)".
        builder.append("   " + logEntryPath.getType() + " " + entryPath);
        if (logEntryPath.getCopyPath() != null) {
          builder.append(" (from " + logEntryPath.getCopyPath() + ":" + logEntryPath.getCopyRevision() + ")");
        }
        builder.append("\n");
      }
    }
    if (message != null) {
      builder.append("\n" + message + "\n");
    }

    AppLogger.getLogger().info(builder.toString());
  }
}
