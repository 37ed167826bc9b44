package org.tmatesoft.translator.core.layout;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * An immutable set of repository paths in SVN path order. add and combine return new sets.
 */
public class PathSet {

    private final SortedSet<RepoPath> paths;

    public PathSet() {
        this(Collections.<RepoPath>emptyList());
    }

    public PathSet(@NotNull Collection paths) {
        this.paths = new TreeSet<RepoPath>((Collection<RepoPath>) paths);
    }

    public int size() {
        return paths.size();
    }

    @NotNull
    public Collection<RepoPath> paths() {
        return Collections.unmodifiableSortedSet(paths);
    }

    /**
     * This set with the path added.
     */
    @NotNull
    public PathSet add(@NotNull RepoPath path) {
        PathSet result = new PathSet(paths);
        result.paths.add(path);
        return result;
    }

    /**
     * This set without the paths of the other one.
     */
    @NotNull
    public PathSet combine(@NotNull PathSet other) {
        PathSet result = new PathSet(paths);
        result.paths.removeAll(other.paths);
        return result;
    }

    /**
     * The paths grouped by their number of segments, fewest first.
     */
    @NotNull
    public Map<Integer, PathSet> groupByDepth() {
        Map<Integer, Collection<RepoPath>> groups = new TreeMap<Integer, Collection<RepoPath>>();
        for (RepoPath path : paths) {
            Integer depth = path.getSegmentCount();
            if (!groups.containsKey(depth)) {
                groups.put(depth, new TreeSet<RepoPath>());
            }
            groups.get(depth).add(path);
        }
        return toPathSets(groups);
    }

    /**
     * The paths grouped by the pattern made from each by putting "*" for its segment at the
     * index. Paths too short for the index, or whose segment there matches one of the reserved
     * name patterns, are left out.
     */
    @NotNull
    public Map<RepoPath, PathSet> groupAt(int index, @NotNull Collection reservedNamePatterns) {
        Map<RepoPath, Collection<RepoPath>> groups = new TreeMap<RepoPath, Collection<RepoPath>>();
        for (RepoPath path : paths) {
            if (index >= path.getSegmentCount() || isReserved(path.getSegment(index), reservedNamePatterns)) {
                continue;
            }
            RepoPath pattern = path.withSegment(index, "*");
            if (!groups.containsKey(pattern)) {
                groups.put(pattern, new TreeSet<RepoPath>());
            }
            groups.get(pattern).add(path);
        }
        return toPathSets(groups);
    }

    /**
     * True when a path of the set lies below another one.
     */
    public boolean hasNested() {
        return !groupByRoot().isEmpty();
    }

    /**
     * Each path that has other paths of the set below it and is itself below none, with those
     * paths.
     */
    @NotNull
    public Map<RepoPath, PathSet> groupByRoot() {
        Map<RepoPath, Collection<RepoPath>> groups = new TreeMap<RepoPath, Collection<RepoPath>>();
        RepoPath root = null;
        for (RepoPath path : paths) {
            if (root != null && root.isAncestorOf(path)) {
                if (!groups.containsKey(root)) {
                    groups.put(root, new TreeSet<RepoPath>());
                }
                groups.get(root).add(path);
            } else {
                root = path;
            }
        }
        return toPathSets(groups);
    }

    /**
     * True when the path has as many segments as the pattern and equals it where the pattern has
     * no "*".
     */
    public static boolean matches(@NotNull RepoPath pattern, @NotNull RepoPath path) {
        if (pattern.getSegmentCount() != path.getSegmentCount()) {
            return false;
        }
        for (int i = 0; i < pattern.getSegmentCount(); i++) {
            if (!"*".equals(pattern.getSegment(i)) && !pattern.getSegment(i).equals(path.getSegment(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isReserved(@NotNull String name, @NotNull Collection patterns) {
        for (Object pattern : patterns) {
            if (((Pattern) pattern).matcher(name).matches()) {
                return true;
            }
        }
        return false;
    }

    @NotNull
    private static <K> Map<K, PathSet> toPathSets(@NotNull Map<K, Collection<RepoPath>> groups) {
        Map<K, PathSet> result = new TreeMap<K, PathSet>();
        for (Map.Entry<K, Collection<RepoPath>> group : groups.entrySet()) {
            result.put(group.getKey(), new PathSet(group.getValue()));
        }
        return result;
    }

    @Override
    public String toString() {
        return paths.toString();
    }
}
