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

    /** The bindings besides trunk, branches and tags: further branches, shelves, further tags. */
    @NotNull
    public List<RootInfo> getOtherRoots() {
        List<RootInfo> others = new ArrayList<RootInfo>(roots);
        others.remove(trunk);
        others.remove(branches);
        others.remove(tags);
        return others;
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
     * The pairs of bindings that intersect: some SVN path matches both of their SVN sides, or
     * both Git sides are patterns some ref matches (a concrete ref inside a pattern, as
     * refs/heads/master beside refs/heads/*, is allowed). Empty when the bindings are all apart.
     */
    @NotNull
    public List<RootInfo[]> getEntries() {
        List<RootInfo[]> pairs = new ArrayList<RootInfo[]>();
        for (int i = 0; i < roots.size(); i++) {
            for (int j = i + 1; j < roots.size(); j++) {
                RootInfo first = roots.get(i);
                RootInfo second = roots.get(j);
                boolean refPatterns = first.getRef().isPattern() && second.getRef().isPattern();
                if (overlap(first.getPath(), second.getPath()) || refPatterns && overlap(first.getRef().asString(), second.getRef().asString())) {
                    pairs.add(new RootInfo[]{first, second});
                }
            }
        }
        return pairs;
    }

    /**
     * True when some value matches both patterns, where '*' stands for one non-empty segment:
     * the same number of segments, and prefixes and suffixes around the '*' that agree.
     */
    private static boolean overlap(@NotNull String first, @NotNull String second) {
        int star1 = first.indexOf('*');
        int star2 = second.indexOf('*');
        if (star1 < 0 && star2 < 0) {
            return first.equals(second);
        }
        if (star1 < 0 || star2 < 0) {
            return star1 < 0 ? RootInfo.match(second, first) != null : RootInfo.match(first, second) != null;
        }
        if (first.split("/", -1).length != second.split("/", -1).length) {
            return false;
        }
        String prefix1 = first.substring(0, star1);
        String prefix2 = second.substring(0, star2);
        String suffix1 = first.substring(star1 + 1);
        String suffix2 = second.substring(star2 + 1);
        return (prefix1.startsWith(prefix2) || prefix2.startsWith(prefix1)) && (suffix1.endsWith(suffix2) || suffix2.endsWith(suffix1));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EditorContext)) {
            return false;
        }
        EditorContext that = (EditorContext) o;
        return roots.equals(that.roots) && excludedNames.equals(that.excludedNames) && same(trunk, that.trunk)
                && same(branches, that.branches) && same(tags, that.tags);
    }

    @Override
    public int hashCode() {
        return 31 * roots.hashCode() + excludedNames.hashCode();
    }

    private static boolean same(@Nullable RootInfo first, @Nullable RootInfo second) {
        return first == null ? second == null : first.equals(second);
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
