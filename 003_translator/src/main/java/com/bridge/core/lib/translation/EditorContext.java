package com.bridge.core.lib.translation;

import com.bridge.core.lib.model.GitRef;
import com.bridge.core.lib.model.RootInfo;
import com.shared.lib.core.errors.MalformedDataException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A translation layout: the trunk binding, branch, tag and other bindings, and the names of
 * excluded branches and tags. Answers which root an SVN path or a Git ref belongs to.
 */
public class EditorContext {

    @NotNull
    private final List<RootInfo> roots = new ArrayList<RootInfo>();
    @NotNull
    private final List<Pattern> excludes = new ArrayList<Pattern>();
    @Nullable
    private final RootInfo trunk;
    @Nullable
    private final RootInfo branches;
    @Nullable
    private final RootInfo tags;
    @NotNull
    private final List<String> excludedNames;

    public EditorContext(@Nullable RootInfo trunk, @Nullable RootInfo branches, @Nullable RootInfo tags,
                         @Nullable List<RootInfo> others) {
        this(trunk, branches, tags, others, Collections.<String>emptyList());
    }

    public EditorContext(@Nullable RootInfo trunk, @Nullable RootInfo branches, @Nullable RootInfo tags,
                         @Nullable List<RootInfo> others, @Nullable List<String> excludes) {
        this.trunk = trunk;
        this.branches = branches;
        this.tags = tags;
        this.excludedNames = excludes == null ? Collections.<String>emptyList() : excludes;
        for (RootInfo root : new RootInfo[]{trunk, branches, tags}) {
            if (root != null) {
                roots.add(root);
            }
        }
        if (others != null) {
            roots.addAll(others);
        }
        if (excludes != null) {
            for (String exclude : excludes) {
                this.excludes.add(globToPattern(exclude));
            }
        }
    }

    /** The first binding given: the trunk of a standard layout. */
    @Nullable
    public RootInfo getTrunk() {
        return trunk;
    }

    /** The second binding given: the branches of a standard layout. */
    @Nullable
    public RootInfo getBranches() {
        return branches;
    }

    /** The third binding given: the tags of a standard layout. */
    @Nullable
    public RootInfo getTags() {
        return tags;
    }

    /** The excluded branch and tag names as given. */
    @NotNull
    public List<String> getExcludedBranches() {
        return excludedNames;
    }

    @Nullable
    public RootInfo findByPath(@NotNull String path) {
        return lookup(path);
    }

    @Nullable
    public RootInfo findRootByName(@NotNull String path) {
        return getRoot(path);
    }

    /** The bindings as configured, patterns included. */
    @NotNull
    public List<RootInfo> getRoots() {
        return Collections.unmodifiableList(roots);
    }

    /** The concrete root whose path is exactly the given SVN path, or null. */
    @Nullable
    public RootInfo getRoot(@NotNull String path) {
        for (RootInfo root : roots) {
            RootInfo concrete = root.forPath(path);
            if (concrete != null && !isExcluded(concrete.getPath())) {
                return concrete;
            }
        }
        return null;
    }

    /** The concrete root bound to the given ref, or null. */
    @Nullable
    public RootInfo getRoot(@NotNull GitRef ref) {
        for (RootInfo root : roots) {
            RootInfo concrete = root.forRef(ref);
            if (concrete != null && !isExcluded(concrete.getPath())) {
                return concrete;
            }
        }
        return null;
    }

    @Nullable
    public RootInfo findRoot(@NotNull GitRef ref) {
        return getRoot(ref);
    }

    @Nullable
    public RootInfo findRoot(@NotNull String path) {
        return getRoot(path);
    }

    /** The root the SVN path lies in (the root itself or a path below it), or null. */
    @Nullable
    public RootInfo lookup(@NotNull String path) {
        String p = trim(path);
        while (true) {
            RootInfo root = getRoot(p);
            if (root != null) {
                return root;
            }
            if (p.length() == 0) {
                return null;
            }
            int slash = p.lastIndexOf('/');
            p = slash < 0 ? "" : p.substring(0, slash);
        }
    }

    /**
     * True when the path lies in some root; with {@code parents} also when it is an ancestor of a
     * root (a change there may create or remove roots).
     */
    public boolean matches(@NotNull String path, boolean parents) {
        if (lookup(path) != null) {
            return true;
        }
        if (!parents) {
            return false;
        }
        String p = trim(path);
        for (RootInfo root : roots) {
            String rootPath = root.getPath();
            if (p.length() == 0 || rootPath.startsWith(p + "/")) {
                return true;
            }
        }
        return false;
    }

    /** True when a concrete root path is listed among the excluded branches and tags. */
    public boolean isExcluded(@NotNull String path) {
        for (Pattern exclude : excludes) {
            if (exclude.matcher(path).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fails for a path pattern the layout cannot match: an empty one, or one with an empty path
     * segment ("a//b").
     */
    public static void checkPattern(@NotNull String glob) throws MalformedDataException {
        String path = trim(glob.trim());
        if (path.length() == 0 || path.contains("//")) {
            throw new MalformedDataException("\"" + glob + "\" is not a valid path pattern");
        }
    }

    @NotNull
    private static Pattern globToPattern(@NotNull String glob) {
        StringBuilder sb = new StringBuilder();
        for (char c : trim(glob).toCharArray()) {
            if (c == '*') {
                sb.append("[^/]*");
            } else {
                sb.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(sb.toString());
    }

    @NotNull
    private static String trim(@NotNull String path) {
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }
}
