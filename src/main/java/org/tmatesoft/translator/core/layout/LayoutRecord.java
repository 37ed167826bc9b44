package org.tmatesoft.translator.core.layout;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import com.bridge.core.config.error.RootInfoException;
import com.bridge.core.lib.model.RootInfo;

/**
 * One line of a generated layout: an SVN source path or pattern, the Git ref or ref pattern it
 * maps to, the branches it maps, the non-branch paths it would also match, its kind (trunk,
 * branches, tags or shelves; branches unless set otherwise) and its rank (the last revision that changed it, -1 until computed).
 */
class LayoutRecord {
    RepoPath source;
    RepoPath target;
    PathSet branches;
    PathSet nonBranches;
    String kind = "branches";
    long rank = -1;

    /**
     * The names the source's "*" stands for in the branches; empty for a source without "*".
     */
    @NotNull
    Collection<String> getNames() {
        Collection<String> names = new TreeSet<String>();
        int index = source.indexOfWildcard();
        if (index >= 0) {
            for (RepoPath branch : branches.paths()) {
                names.add(branch.getSegment(index));
            }
        }
        return names;
    }

    /**
     * The Git refs the branches map to, as paths like "/refs/heads/name".
     */
    @NotNull
    PathSet getBranches() {
        int sourceIndex = source.indexOfWildcard();
        int targetIndex = target.indexOfWildcard();
        if (sourceIndex < 0 || targetIndex < 0) {
            return new PathSet().add(target);
        }
        PathSet refs = new PathSet();
        for (RepoPath branch : branches.paths()) {
            refs = refs.add(target.withSegment(targetIndex, branch.getSegment(sourceIndex)));
        }
        return refs;
    }

    /**
     * Moves the target off the refs taken by shallower records: while the target's first
     * level + 1 segments name a taken ref, the segment at the level gets a "_N" suffix. A segment
     * that is "*" is left alone.
     */
    void collectAt(int level, @NotNull Set takenRefs) {
        String name = target.getSegment(level);
        if (name == null || "*".equals(name)) {
            return;
        }
        RepoPath candidate = target;
        for (int n = 1; takenRefs.contains(candidate.subPath(0, level + 1)); n++) {
            candidate = target.withSegment(level, name + "_" + n);
        }
        target = candidate;
    }

    /**
     * The layout binding, with the source relative to the location. Source and target must both
     * hold one "*" or neither.
     */
    @NotNull
    RootInfo toEntry(@NotNull RepoPath location) throws RootInfoException {
        if (source.hasWildcard() != target.hasWildcard()) {
            throw new RootInfoException("Cannot map '%s' to '%s': only one side is a pattern.", source, target);
        }
        String path = source.suffix(Math.min(location.getSegmentCount(), source.getSegmentCount())).toString();
        return new RootInfo(path, target.toString().substring(1));
    }

    @Override
    public String toString() {
        return source + ":" + target;
    }
}
