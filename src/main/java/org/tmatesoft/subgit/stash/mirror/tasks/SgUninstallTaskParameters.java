/*
 * Holds two immutable flags for the uninstall task: whether to clear stored settings and whether
 * to delete logs. The private constructor allows only DEFAULT, which keeps both, and DELETE_ALL,
 * which removes both.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

public class SgUninstallTaskParameters {

    public static final SgUninstallTaskParameters DEFAULT = new SgUninstallTaskParameters(false, false);
    public static final SgUninstallTaskParameters DELETE_ALL = new SgUninstallTaskParameters(true, true);


    private final boolean deleteSettings;
    private final boolean deleteLogs;

    private SgUninstallTaskParameters(boolean deleteSettings, boolean deleteLogs) {
        this.deleteSettings = deleteSettings;
        this.deleteLogs = deleteLogs;
    }


    public boolean isDeleteLogs() {
        return deleteLogs;
    }

    public boolean isDeleteSettings() {
        return deleteSettings;
    }

}
