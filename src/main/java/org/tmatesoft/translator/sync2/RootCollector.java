package org.tmatesoft.translator.sync2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.shared.git.core.util.PathUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds translation roots from paths whose last segment is trunk, branches, shelves or tags,
 * compared case-insensitively. The parent path becomes the root name.
 */
class RootCollector implements PathHandler {

    @NotNull
    private final List roots;
    /**
     * These maps hold branches, shelves and tags seen before their root's trunk, keyed by root
     * name. A later entry for the same root replaces the earlier one.
     */
    private final Map branchesByRoot;
    private final Map shelvesByRoot;
    private final Map tagsByRoot;

    public RootCollector() {
        this.roots = new ArrayList();
        this.branchesByRoot = new HashMap();
        this.shelvesByRoot = new HashMap();
        this.tagsByRoot = new HashMap();
    }

    public void accept(@NotNull String tailPath) {

        final String folder = PathUtil.getName(tailPath);
        final String parent = PathUtil.getParent(tailPath);

        if (isTrunk(folder)) {
            addRoot(new TranslationRoot(parent)
                        .setTrunkPath(folder));
        } else if (isBranches(folder)) {
            addBranch(parent, folder);
        } else if (isShelves(folder)) {
            addShelf(parent, folder);
        } else if (isTags(folder)) {
            addTag(parent, folder);
        }
    }


    public void finish() {
        // Do nothing.
    }

    @NotNull
    public List getRoots() {
        return roots;
    }

    /**
     * Adds branches path to root matcher, so that it can be added immediately is trunk for this root gets found
     * or added to existing root.
     */
    private void addBranch(@NotNull String rootPath, @NotNull String tailPath) {
        final TranslationRoot root = findRoot(rootPath);
        if (root != null) {
            root.setBranchesPath(tailPath);
        } else {
            // Path contents came earlier than trunk(!). Remember branch for later assimilation
            // when trunk is found.
            branchesByRoot.put(rootPath, tailPath);
        }
    }

    private void addShelf(String rootPath, String tailPath) {
        final TranslationRoot root = findRoot(rootPath);
        if (root != null) {
            root.setShelvesPath(tailPath);
        } else {
            shelvesByRoot.put(rootPath, tailPath);
        }
    }

    private void addTag(@NotNull String rootPath, @NotNull String tailPath) {
        final TranslationRoot root = findRoot(rootPath);
        if (root != null) {
            root.setTagsPath(tailPath);
        } else {
            tagsByRoot.put(rootPath, tailPath);
        }
    }

    /**
     * Only an exact name match counts, with no case folding.
     */
    @Nullable
    private TranslationRoot findRoot(@NotNull String rootPath) {
        for (Iterator i = roots.iterator(); i.hasNext(); ) {
            final TranslationRoot root = (TranslationRoot) i.next();
            if (root.getName().equals(rootPath)) {
                return root;
            }
        }
        return null;
    }

    /**
     * Prevent adding roots under roots.
     */
    private void addRoot(@NotNull TranslationRoot candidate) {
        // The candidate is skipped if it lies under an existing root. Existing roots strictly
        // under the candidate are removed in the same pass. Example: with a/b known, a/b/c is
        // skipped, while adding a replaces a/b.
        for (Iterator i = roots.iterator(); i.hasNext(); ) {
            final TranslationRoot root = (TranslationRoot)i.next();
            if (PathUtil.isUnder(candidate.getName(), root.getName(), false)) {
                return; // This root is a subroot of an existing root, skip it.
            } else if (PathUtil.isUnder(root.getName(), candidate.getName(), true)) {
                // This root is a true subroot of a newly discovered root, remove it from roots because we
                // will shortly be adding a better one.
                i.remove();
            }
        }
        // When adding a new root, groom it with branches info discovered before it.
        candidate.setBranchesPath((String)branchesByRoot.get(candidate.getName()));
        // When no entry is pending the setter receives null, which leaves the getter's style-based
        // default in effect.
        candidate.setShelvesPath((String)shelvesByRoot.get(candidate.getName()));
        candidate.setTagsPath((String)tagsByRoot.get(candidate.getName()));

        roots.add(candidate);
    }

    private boolean isTrunk(@NotNull String name) {
        return "trunk".equalsIgnoreCase(name);
    }

    private boolean isBranches(String name) {
        return "branches".equalsIgnoreCase(name);
    }

    private boolean isShelves(String name) {
        return "shelves".equalsIgnoreCase(name);
    }

    private boolean isTags(String name) {
        return "tags".equalsIgnoreCase(name);
    }
}
