package org.tmatesoft.translator.command;

import org.tmatesoft.translator.daemon2.DaemonHome;
import org.tmatesoft.translator.sync2.GitRepositoryLayout;

/**
 * Callbacks of an uninstall: the Git repositories whose hooks (with purge: files and options) were
 * removed or were already gone, the Subversion repository's own files, the shared daemon left, and
 * the end of sync. UninstallReporter prints them; EMPTY ignores them.
 */
public interface LicenseListener {

    public static final LicenseListener EMPTY = new EmptyLicenseListener();

    public void beginReport();
    public void endReport();

    /** Nothing was left to remove from this Git repository. */
    public void recordAlreadyRemoved(GitRepositoryLayout layout);
    /** Hooks (with purge: files and options) were removed from this Git repository. */
    public void recordRemoved(GitRepositoryLayout layout);

    /** No configuration file: the Git repositories are skipped. */
    public void warnMissingConfiguration();
    /** Called once every Git repository is done. */
    public void reportRemovedHooks();
    public void reportRemovedFromSubversion();
    public void reportAlreadyRemovedFromSubversion();

    public void reportUnregistered(DaemonHome home);

    public void reportSyncEnded();

}
