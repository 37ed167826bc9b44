package org.tmatesoft.translator.crypto;

import org.jetbrains.annotations.NotNull;

/**
 * versionMask is the highest allowed major version (Integer.MAX_VALUE for "*"); eap restricts the
 * license to EAP builds.
 */
public class LicenseVersion {
    public static final LicenseVersion ANY = new LicenseVersion(Integer.MAX_VALUE, false);
    public static final LicenseVersion ANY_EAP = new LicenseVersion(Integer.MAX_VALUE, true);
    public static final LicenseVersion MAJOR_1 = new LicenseVersion(1, false);
    public static final LicenseVersion MAJOR_1_EAP = new LicenseVersion(1, true);
    public static final LicenseVersion MAJOR_2_EAP = new LicenseVersion(2, true);
    public static final LicenseVersion MAJOR_3_EAP = new LicenseVersion(3, true);

    /**
     * Parses the version string in one of the following formats:
     * <ul>
     * <li>* -       all builds are allowed</li>
     * <li>* EAP     all builds are allowed, but only EAP builds</li>
     * <li>3.* -     builds up to 3.x.y are allowed</li>
     * <li>3.* EAP   builds up to 3.x.y are allowed, but only EAP builds</li>
     * </ul>
     *
     * It is allowed to specify "eap" instead of "EAP" in formats above. In the case, if unsure
     * about the version, default to 1.x build.
     */
    @NotNull
    public static LicenseVersion parse(@NotNull String s) {
        String buildMask = s.trim();

        // Only the exact suffixes "EAP" or "eap" count; "Eap" does not.
        boolean eap = buildMask.endsWith("EAP") || buildMask.endsWith("eap");

        if (buildMask.startsWith("*")) {
            return eap ? ANY_EAP : ANY;
        }

        // Major version mask
        int majorMask = parseMajor(buildMask);

        // Default to 1.x (license without version mask will be matched only to 1.x)
        if  (majorMask < 0) {
            majorMask = 1;
        }

        return new LicenseVersion(majorMask, eap);
    }

    /**
     * Reads leading digits only, e.g. "3.1.2" gives 3. No leading digit, as in "v3" or "EAP", or a
     * run too large for an int, logs and returns -1.
     */
    private static int parseMajor(@NotNull String s) {
        s = s.trim();

        StringBuilder majorBuffer = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            final char ch = s.charAt(i);
            if (!Character.isDigit(ch)) {
                break;
            }
            majorBuffer.append(ch);
        }

        try {
            return Integer.parseInt(majorBuffer.toString());
        } catch (NumberFormatException e) {
            LicenseLogger.getInstance().log(e, "Failed to parse version mask from '%s'", s);
            return -1;
        }
    }

    private final int versionMask;
    private final boolean eap;

    LicenseVersion(int versionMask, boolean eap) {
        this.versionMask = versionMask;
        this.eap = eap;
    }

    public int getVersionMask() {
        return versionMask;
    }

    public boolean isEap() {
        return eap;
    }

    /**
     * An EAP-only license rejects a non-EAP build before versions are compared. An unparsable
     * requested version counts as 0. Example: mask 3 accepts "3.2.1" and "2.0" but rejects "4.0".
     */
    public boolean supports(@NotNull String version, boolean isEap) {
        int requestedMask = parseMajor(version);

        if (eap && !isEap) {
            LicenseLogger.getInstance().log(null, "License supports only EAP builds: '%s'", toString());
            return false;
        }

        if (requestedMask < 0) {
            requestedMask = 0;
        }

        boolean canRead = versionMask >= requestedMask;

        if (canRead) {
            LicenseLogger.getInstance().log(null, "License supports version: '%s' >= '%s'", toString(), requestedMask);
        }

        return canRead;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LicenseVersion that = (LicenseVersion) o;

        if (eap != that.eap) return false;
        if (versionMask != that.versionMask) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = versionMask;
        result = 31 * result + (eap ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // Masks of 10000 and above print as "*.*.*" with no EAP suffix; MAJOR_3_EAP prints "3.*.*
        // EAP". setVersion stores this text.
        if (versionMask >= 10000) {
            return "*.*.*";
        }

        String version = versionMask >= 10000 ? "*.*.*" : versionMask + ".*.*";
        version += eap ? " EAP" : "";
        return version;
    }
}
