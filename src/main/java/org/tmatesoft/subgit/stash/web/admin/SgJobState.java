/*
 * Immutable progress snapshot of a job: the last imported revision, the last imported commit id
 * and the total to reach, with -1 marking a revision or total not yet known.
 */
package org.tmatesoft.subgit.stash.web.admin;

public class SgJobState {

    /**
     * Starting state of every job: nothing imported and no known total.
     */
    public static SgJobState INITIAL = new SgJobState(-1, null, -1);

    private final long lastImportedRevision;
    private final String lastImportedCommit;
    private final long total;

    public SgJobState(long lastImportedRevision, String lastImportedCommit, long total) {
        this.lastImportedRevision = lastImportedRevision;
        this.lastImportedCommit = lastImportedCommit;
        this.total = total;
    }

    public long getLastImportedRevision() {
        return lastImportedRevision;
    }

    public String getLastImportedCommit() {
        return lastImportedCommit;
    }

    public long getTotal() {
        return total;
    }

}
