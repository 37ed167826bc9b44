/*
 * Carries the SVN data a sync request names, namely repository UUID, revision and a changed-path
 * listing, and derives the set of affected paths from that listing when first asked.
 */
package org.tmatesoft.subgit.stash.mirror.rest;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SgSvnSyncInfo {
    @XmlElement
    private long revision;
    @XmlElement
    private String changedPaths;
    @XmlElement
    private String uuid;

    private Set affectedPaths;

    public static SgSvnSyncInfo forUUID(String uuid) {
        return new SgSvnSyncInfo(uuid);
    }

    /**
     * The no-arg constructor is only reachable by reflection, as when a request body is
     * unmarshalled; affectedPaths stays null until first asked for, then is built from
     * changedPaths.
     */
    private SgSvnSyncInfo() {
        this.affectedPaths = null;
        this.revision = -1;
    }

    private SgSvnSyncInfo(String uuid) {
        this.uuid = uuid;
        this.revision = -1;
        this.changedPaths = null;
        // A UUID-only instance has revision -1 and an empty path set fixed at construction, so
        // changedPaths is never parsed.
        this.affectedPaths = Collections.emptySet();
    }

    public long getRevision() {
        return revision;
    }

    public String getUuid() {
        return uuid;
    }

    public Set getAffectedPaths() {
        if (affectedPaths == null) {
            affectedPaths = getAffectedPaths(changedPaths);
        }
        return affectedPaths;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("uuid").append("=").append(uuid).append(';');
        sb.append("revision").append("=").append(revision).append(';');
        sb.append("paths").append("=[");
        // Each path is followed by a comma, so paths a and b print as [a,b,].
        for (Iterator pathIt = getAffectedPaths().iterator(); pathIt.hasNext(); ) {
            String path = (String) pathIt.next();
            sb.append(path).append(",");
        }
        sb.append("]");
        return sb.toString();
    }

    private static Set getAffectedPaths(String changedPaths) {
        if (changedPaths == null) {
            return Collections.emptySet();
        }

        String[] lines = changedPaths.split("\n");
        Set set = new HashSet();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // Keeps lines longer than four characters that do not start with a space and drops
            // their first four characters: "U   trunk/a.txt" gives "trunk/a.txt", while " U  x"
            // and "A   " are skipped.
            if (line.length() > 4 && line.charAt(0) != ' ') {
                set.add(line.substring(4, line.length()));
            }
        }
        return set;
    }
}
