// Stands in for the SVN library's class SVNErrorCode.
package org.tmatesoft.svn.core;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A Subversion error code: its number (as printed by the command-line tools, e.g. E160013) and a
 * short description. Codes are unique per number.
 */
public final class SVNErrorCode {

    private static final Map<Integer, SVNErrorCode> CODES = new HashMap<Integer, SVNErrorCode>();

    public static final SVNErrorCode UNKNOWN = register(200000, "Unknown error");
    public static final SVNErrorCode IO_ERROR = register(200001, "I/O error");
    public static final SVNErrorCode CANCELLED = register(200015, "Operation cancelled");
    public static final SVNErrorCode BAD_URL = register(125002, "Bad URL passed to RA layer");
    public static final SVNErrorCode FS_NOT_FOUND = register(160013, "Filesystem has no item");
    public static final SVNErrorCode FS_NO_SUCH_REVISION = register(160006, "Invalid filesystem revision number");
    public static final SVNErrorCode RA_NOT_AUTHORIZED = register(170001, "Authorization failed");
    public static final SVNErrorCode AUTHN_CREDS_UNAVAILABLE = register(215000, "Credential data unavailable");
    public static final SVNErrorCode AUTHN_FAILED = register(215004, "Authentication failed");

    private final int code;
    private final String description;

    private SVNErrorCode(int code, String description) {
        this.code = code;
        this.description = description;
    }

    private static SVNErrorCode register(int code, String description) {
        SVNErrorCode errorCode = new SVNErrorCode(code, description);
        CODES.put(code, errorCode);
        return errorCode;
    }

    /**
     * Returns the code with this number; numbers not named above get a code of their own.
     */
    @NotNull
    public static synchronized SVNErrorCode getErrorCode(int code) {
        SVNErrorCode errorCode = CODES.get(code);
        return errorCode != null ? errorCode : register(code, "Error " + code);
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    /**
     * True for the codes that mean credentials were missing or refused.
     */
    public boolean isAuthentication() {
        return this == RA_NOT_AUTHORIZED || this == AUTHN_CREDS_UNAVAILABLE || this == AUTHN_FAILED;
    }

    @Override
    public String toString() {
        return "E" + code + ": " + description;
    }
}
