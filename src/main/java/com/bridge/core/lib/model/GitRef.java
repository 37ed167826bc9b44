package com.bridge.core.lib.model;

import org.eclipse.jgit.lib.Constants;
import org.jetbrains.annotations.NotNull;

/**
 * Full name of a Git ref ("refs/heads/master"); may hold one '*' when it is the Git side of a
 * layout pattern.
 */
public final class GitRef implements Comparable<GitRef> {

    @NotNull
    private final String name;

    private GitRef(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public static GitRef create(@NotNull String name) {
        return new GitRef(name);
    }

    /** A name without "refs/" is taken as a branch name ("master" gives "refs/heads/master"); HEAD stays HEAD. */
    @NotNull
    public static GitRef parse(@NotNull String name) {
        if (name.startsWith(Constants.R_REFS) || Constants.HEAD.equals(name)) {
            return new GitRef(name);
        }
        return new GitRef(Constants.R_HEADS + name);
    }

    @NotNull
    public String asString() {
        return name;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public String getPath() {
        return name;
    }

    @NotNull
    public GitRef getFullName() {
        return this;
    }

    /** The name without its refs/heads/, refs/tags/ or refs/ prefix. */
    @NotNull
    public String getShortName() {
        for (String prefix : new String[]{Constants.R_HEADS, Constants.R_TAGS, Constants.R_REFS}) {
            if (name.startsWith(prefix)) {
                return name.substring(prefix.length());
            }
        }
        return name;
    }

    public boolean isBranch() {
        return name.startsWith(Constants.R_HEADS);
    }

    public boolean isTag() {
        return name.startsWith(Constants.R_TAGS);
    }

    public boolean isPattern() {
        return name.contains("*");
    }

    public boolean startsWith(@NotNull String prefix) {
        return name.startsWith(prefix);
    }

    public int compareTo(@NotNull GitRef o) {
        return name.compareTo(o.name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GitRef && name.equals(((GitRef) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
