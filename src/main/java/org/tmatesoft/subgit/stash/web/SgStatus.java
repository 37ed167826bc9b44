/*
 * Holds one job status, with its kind, message, revision progress and commit, and converts it to
 * and from the JSON the servlet exchanges with the page. setKind and setMessage return copies
 * instead of changing the receiver, and fromJson fills missing fields with defaults.
 */
package org.tmatesoft.subgit.stash.web;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SgStatus {

    /**
     * Shared placeholder returned by fromJson for null input: kind NULL, no message, and -1 for
     * both counts.
     */
    public static final SgStatus NULL = new SgStatus(Kind.NULL, null, -1, -1, null);

    /**
     * Kinds built with true are progress kinds; while a status has one, the servlet keeps the poll
     * channel open and omits the authors mapping.
     */
    public static enum Kind {
        NULL,
        NONE,
        ERROR,
        COMPLETED_OK,
        COMPLETED_AUTHORS,
        COMPLETED_RECOVERABLE_ERROR,
        COMPLETED_ERROR,
        COMPLETED_AUTH_ERROR,
        COMPLETED_CANCELLED,
        COMPLETED_UNINSTALL,
        PROGRESS_START(true),
        PROGRESS_AUTHORS(true),
        PROGRESS_REVISION(true),
        PROGRESS_FINISH(true),
        PROGRESS_SYNC(true),
        PROGRESS_UPGRADE(true),
        PROGRESS_UNINSTALL(true),
        LICENSE,
        NOT_EMPTY;

        private final boolean isProgress;

        private Kind() {
            this(false);
        }
        
        private Kind(boolean isProgress) {
            this.isProgress = isProgress;
        }
        
        public boolean isProgress() {
            return isProgress;
        }
    }
    
    private final String message;
    private final Kind kind;
    private long revision;
    private long total;
    private String commit;
    
    public SgStatus(Kind kind, String message, long revision, long total, String commit) {
        this.kind = kind;
        this.message = message;
        this.revision = revision;
        this.total = total;
        this.commit = commit;
    }
    
    public String getMessage() {
        return message;
    }
    
    public Kind getKind() {
        return kind;
    }
    
    public long getRevision() {
        return revision;
    }
    
    public long getTotalRevisionCount() {
        return total;
    }
    
    public String getCommit() {
        return commit;
    }

    public SgStatus setKind(Kind kind) {
        return new SgStatus(kind, getMessage(),
            getRevision(), getTotalRevisionCount(), getCommit());
    }

    public SgStatus setMessage(String message) {
        return new SgStatus(getKind(), message,
            getRevision(), getTotalRevisionCount(), getCommit());
    }

    public JSONObject asJson() {
        Map map = new HashMap();
        map.put("kind", getKind());
        map.put("message", getMessage());
        map.put("revision", getRevision());
        map.put("total", getTotalRevisionCount());
        map.put("commit", getCommit());
        
        return new JSONObject(map);
    }
    
    public static SgStatus fromJson(JSONObject jsonObject) {
        if (jsonObject == null) return SgStatus.NULL;
        
        // The kind is upper-cased before lookup, so "progress_revision" gives PROGRESS_REVISION. A
        // missing kind gives NULL, and an unknown name makes valueOf throw
        // IllegalArgumentException.
        Kind kind = Kind.valueOf(jsonObject.optString("kind", Kind.NULL.toString()).toUpperCase());
        String message = jsonObject.optString("message", null);
        // Missing revision or total default to -1, the same value the servlet uses for error
        // statuses.
        long revision = jsonObject.optLong("revision", -1L);
        long total = jsonObject.optLong("total", -1L);
        String commit = jsonObject.optString("commit", null);
        
        return new SgStatus(kind, message, revision, total, commit);
    }
    
}
