package com.gitsvn.engine.core.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Paths in the order an editor met them, last on top: the directories or files it has open
 * (push on open, pop on close), or the record of every path an edit went through.
 */
public class PathStore {

    @NotNull
    private final List<String> paths = new ArrayList<String>();

    public void push(@NotNull String path) {
        paths.add(path);
    }

    /** Removes and returns the innermost path; null when none is open. */
    @Nullable
    public String pop() {
        return paths.isEmpty() ? null : paths.remove(paths.size() - 1);
    }

    /** The innermost path; null when none is open. */
    @Nullable
    public String peek() {
        return paths.isEmpty() ? null : paths.get(paths.size() - 1);
    }

    public boolean isEmpty() {
        return paths.isEmpty();
    }

    @NotNull
    public List<String> getPaths() {
        return Collections.unmodifiableList(paths);
    }
}
