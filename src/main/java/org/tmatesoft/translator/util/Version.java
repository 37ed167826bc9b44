/*
 * Parses "major.minor.patch" strings with an optional trailing qualifier and orders them
 * numerically part by part, then by qualifier. ProductVersion uses this ordering in
 * compareVersions.
 */
package org.tmatesoft.translator.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Version implements Comparable {

    /**
     * Group 4 captures whatever follows the third number, possibly empty; "3.1.0-beta" gives
     * qualifier "-beta".
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("(\\p{Digit}+)\\.(\\p{Digit}+)\\.(\\p{Digit}+)(.*)");

    private final int major;
    private final int minor;
    private final int patch;
    private final String qualifier;

    @Nullable
    static Version parse(@NotNull String version) {
        final Matcher matcher = VERSION_PATTERN.matcher(version);
        if (!matcher.matches()) {
            return null;
        }
        try {
            final int major = Integer.parseInt(matcher.group(1));
            final int minor = Integer.parseInt(matcher.group(2));
            final int patch = Integer.parseInt(matcher.group(3));
            final String qualifier = matcher.group(4);

            return new Version(major, minor, patch, qualifier);
        } catch (NumberFormatException e) {
            // A digit run too large for an int fails here and yields null instead of throwing.
            return null;
        }
    }

    public Version(int major, int minor, int patch, String qualifier) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.qualifier = qualifier;
    }

    public int compareWith(@Nullable Version other) {
        if (other == null) {
            return 1;
        }
        if (this.major != other.major) {
            // Each part is ordered by simple subtraction, so only the sign of the result matters
            // to callers.
            return this.major - other.major;
        }
        if (this.minor != other.minor) {
            return this.minor - other.minor;
        }
        if (this.patch != other.patch) {
            return this.patch - other.patch;
        }
        // Equal qualifiers, or two non-empty ones, compare as strings; otherwise the side with the
        // empty qualifier is greater, so 3.1.0 beats 3.1.0-beta.
        if (this.qualifier.compareTo(other.qualifier) == 0 || !"".equals(other.qualifier) && !"".equals(this.qualifier)) {
            return this.qualifier.compareTo(other.qualifier);
        }
        return "".equals(other.qualifier) ? -1 : 1;
    }

    public String toString() {
        return major + "." + minor + "." + patch + qualifier;
    }

    public int compareTo(Object o) {
        return this.compareWith((Version) o);
    }
}
