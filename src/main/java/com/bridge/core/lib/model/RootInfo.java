package com.bridge.core.lib.model;

import com.shared.lib.core.errors.MalformedDataException;
import org.eclipse.jgit.lib.Repository;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One layout binding: an SVN path (relative to the project root) bound to a Git ref. Either side
 * may hold one '*' standing for one path segment ("branches/*" to "refs/heads/*"); such a binding
 * is a pattern and {@link #expand(String)} turns it into a concrete one.
 */
public final class RootInfo {

    @NotNull
    private final String path;
    @NotNull
    private final GitRef ref;

    public RootInfo(@NotNull String path, @NotNull String ref) {
        this(path, GitRef.create(ref));
    }

    public RootInfo(@NotNull String path, @NotNull GitRef ref) {
        this.path = trimSlashes(path);
        this.ref = ref;
    }

    @NotNull
    public static RootInfo of(@NotNull String path, @NotNull GitRef ref) {
        return new RootInfo(path, ref);
    }

    /** A binding written as "svnPath:refs/gitPath"; fails when there is no ':'. */
    @NotNull
    public static RootInfo parse(@NotNull String option) throws MalformedDataException {
        int colon = option.lastIndexOf(':');
        if (colon < 0) {
            throw new MalformedDataException("'" + option + "' should have format 'svnPath:refs/gitPath'");
        }
        return new RootInfo(option.substring(0, colon).trim(), option.substring(colon + 1).trim());
    }

    @NotNull
    public static RootInfo of(@NotNull RootInfo root) {
        return root;
    }

    /** SVN path of the root, relative to the project root, without leading or trailing slash. */
    @NotNull
    public String getPath() {
        return path;
    }

    @NotNull
    public String getSvnPath() {
        return path;
    }

    @NotNull
    public GitRef getRef() {
        return ref;
    }

    @NotNull
    public GitRef getReference() {
        return ref;
    }

    @NotNull
    public String getLocalRefName() {
        return path;
    }

    public boolean isPattern() {
        return path.contains("*") || ref.isPattern();
    }

    /**
     * Fails unless the Git side is a valid ref name under refs/, each side holds at most one '*',
     * and either both sides hold one or neither does.
     */
    public void validate() throws MalformedDataException {
        String refName = ref.asString();
        if (!refName.startsWith("refs/") || !Repository.isValidRefName(refName.replace("*", "x"))) {
            throw new MalformedDataException("'" + refName + "' is not a valid Git reference name");
        }
        int pathStars = path.length() - path.replace("*", "").length();
        int refStars = refName.length() - refName.replace("*", "").length();
        if (pathStars > 1 || refStars > 1) {
            throw new MalformedDataException("'" + this + "' should contain at most one '*' on each side");
        }
        if (pathStars != refStars) {
            throw new MalformedDataException("'" + this + "' should contain '*' on both sides or on none");
        }
    }

    /** True when the SVN path is this root's path, or matches its pattern. */
    public boolean matchesPath(@NotNull String svnPath) {
        return match(path, trimSlashes(svnPath)) != null;
    }

    /** True when the ref is this root's ref, or matches its pattern. */
    public boolean matchesRef(@NotNull GitRef gitRef) {
        return match(ref.asString(), gitRef.asString()) != null;
    }

    /** The concrete binding whose '*' is the given name. A concrete binding returns itself. */
    @NotNull
    public RootInfo expand(@NotNull String name) {
        if (!isPattern()) {
            return this;
        }
        return new RootInfo(path.replace("*", name), ref.asString().replace("*", name));
    }

    /** The concrete binding for an SVN path matching this root, or null. */
    @Nullable
    public RootInfo forPath(@NotNull String svnPath) {
        String name = match(path, trimSlashes(svnPath));
        return name == null ? null : expand(name);
    }

    /** The concrete binding for a Git ref matching this root, or null. */
    @Nullable
    public RootInfo forRef(@NotNull GitRef gitRef) {
        String name = match(ref.asString(), gitRef.asString());
        return name == null ? null : expand(name);
    }

    /**
     * Matches a value against a pattern with at most one '*' standing for one non-empty segment.
     * Returns the text the '*' stands for ("" for an exact match), or null when it does not match.
     */
    @Nullable
    public static String match(@NotNull String pattern, @NotNull String value) {
        int star = pattern.indexOf('*');
        if (star < 0) {
            return pattern.equals(value) ? "" : null;
        }
        String prefix = pattern.substring(0, star);
        String suffix = pattern.substring(star + 1);
        if (value.length() <= prefix.length() + suffix.length() || !value.startsWith(prefix) || !value.endsWith(suffix)) {
            return null;
        }
        String name = value.substring(prefix.length(), value.length() - suffix.length());
        return name.contains("/") ? null : name;
    }

    @NotNull
    private static String trimSlashes(@NotNull String path) {
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return ".".equals(path) ? "" : path;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RootInfo)) {
            return false;
        }
        RootInfo that = (RootInfo) o;
        return path.equals(that.path) && ref.equals(that.ref);
    }

    @Override
    public int hashCode() {
        return 31 * path.hashCode() + ref.hashCode();
    }

    @Override
    public String toString() {
        return path + ":" + ref;
    }
}
