package com.gitsvn.engine.core.sync;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The changed paths of one SVN revision, in the order the log gave them.
 */
public class ChangeList {

    @NotNull
    private final List<ChangedPath> changes = new ArrayList<ChangedPath>();

    public void add(@NotNull ChangedPath change) {
        changes.add(change);
    }

    @NotNull
    public List<ChangedPath> getChanges() {
        return Collections.unmodifiableList(changes);
    }

    /** The changed paths themselves. */
    @NotNull
    public Set<String> getPaths() {
        Set<String> paths = new LinkedHashSet<String>();
        for (ChangedPath change : changes) {
            paths.add(change.getPath());
        }
        return paths;
    }

    /** The change of the path, or null when the revision does not change it. */
    @Nullable
    public ChangedPath get(@NotNull String path) {
        for (ChangedPath change : changes) {
            if (change.getPath().equals(path)) {
                return change;
            }
        }
        return null;
    }

    public boolean isEmpty() {
        return changes.isEmpty();
    }
}
