package com.gitsvn.core.git.repository;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

/**
 * Merge tracking a Git merge commit adds to its SVN branch: for each merged SVN path, the highest
 * merged revision. Written as svn:mergeinfo lines "path:first-rev", from the revision where the
 * merged branch begins (or, when the receiving branch was copied from it, the one after that
 * copy), as svn merge records them.
 */
public class MergeInfoUpdate {

    @NotNull
    private final Map<String, Long> mergedRevisions;

    public MergeInfoUpdate(@NotNull Map<String, Long> mergedRevisions) {
        this.mergedRevisions = Collections.unmodifiableMap(new TreeMap<String, Long>(mergedRevisions));
    }

    @NotNull
    public Map<String, Long> getMergedRevisions() {
        return mergedRevisions;
    }

    /**
     * The given svn:mergeinfo value with this update's ranges added; paths already listed keep
     * their ranges and get the new one appended. A range begins at the path's first revision
     * (1 when it is not given), or after the highest revision already listed for the path.
     */
    @NotNull
    public String applyTo(@NotNull String mergeInfo, @NotNull Map<String, Long> firstRevisions) {
        Map<String, String> lines = new TreeMap<String, String>();
        for (String line : mergeInfo.split("\n")) {
            int colon = line.lastIndexOf(':');
            if (colon > 0) {
                lines.put(line.substring(0, colon), line.substring(colon + 1));
            }
        }
        for (Map.Entry<String, Long> entry : mergedRevisions.entrySet()) {
            String path = entry.getKey().startsWith("/") ? entry.getKey() : "/" + entry.getKey();
            long first = firstRevisions.containsKey(entry.getKey()) ? firstRevisions.get(entry.getKey()) : 1;
            String ranges = lines.get(path);
            if (ranges != null && ranges.length() > 0) {
                long last = lastRevision(ranges);
                if (last >= entry.getValue()) {
                    continue;
                }
                first = Math.max(first, last + 1);
            }
            String range = first < entry.getValue() ? first + "-" + entry.getValue() : String.valueOf(entry.getValue());
            lines.put(path, ranges == null || ranges.length() == 0 ? range : ranges + "," + range);
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : lines.entrySet()) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(entry.getKey()).append(':').append(entry.getValue());
        }
        return sb.toString();
    }

    private static long lastRevision(@NotNull String ranges) {
        String last = ranges.substring(ranges.lastIndexOf(',') + 1).replace("*", "");
        return Long.parseLong(last.substring(last.lastIndexOf('-') + 1).trim());
    }

    public boolean equals(Object o) {
        return this == o || (o instanceof MergeInfoUpdate && mergedRevisions.equals(((MergeInfoUpdate) o).mergedRevisions));
    }

    public int hashCode() {
        return mergedRevisions.hashCode();
    }

    public String toString() {
        return "MergeInfoUpdate" + mergedRevisions;
    }
}
