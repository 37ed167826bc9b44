/*
 * Holds the SVN remotes of a repository as TranslationSpec values, read from the svn-remote
 * sections of the Git configuration and written back to them. The constructor fills an in-memory
 * map through reload. findSpec, getSpec and getPublicRemotes read only that map, so edits made
 * directly to the configuration show up only after reload. addSpec writes the configuration and
 * the layout file, saves both, and only then updates the map.
 */
package com.bridge.core.lib.translation;

import com.bridge.core.lib.model.RepoLocation;
import com.bridge.core.lib.model.RootInfo;
import com.shared.lib.core.errors.CoreException;
import lombok.SneakyThrows;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The SVN remotes of a translated repository, kept in its Git configuration as
 * [svn-remote "name"] sections with a url, the trunk, branches and tags bindings ("svn-path:ref"),
 * one "root" line per other binding and one "exclude" line per excluded branch or tag name. The
 * url and bindings are also kept in the engine's layout file (see {@link RepositoryFiles#getLayoutFile()}).
 */
public class SpecStore {

    /**
     * Each remote is a subsection of this section, named by its SectionName; the keys below live
     * inside it.
     */
    static final String SECTION = "svn-remote";
    private static final String URL = "url";
    private static final String ROOT = "root";
    private static final String TRUNK = "trunk";
    private static final String BRANCHES = "branches";
    private static final String TAGS = "tags";
    private static final String EXCLUDE = "exclude";

    @NotNull
    private final StoredConfig config;
    @NotNull
    private final RepositoryFiles files;
    @NotNull
    private final Map<SectionName, TranslationSpec> specs = new LinkedHashMap<SectionName, TranslationSpec>();

    SpecStore(@NotNull StoredConfig config, @NotNull RepositoryFiles files) {
        this.config = config;
        this.files = files;
        reload();
    }

    /** Reads the remotes from the configuration again. */
    void reload() {
        // Clearing first drops remotes whose section has left the configuration.
        specs.clear();
        for (String name : config.getSubsections(SECTION)) {
            String url = config.getString(SECTION, name, URL);
            // A section without a url is not a remote, whatever bindings it holds.
            if (url == null) {
                continue;
            }
            List<RootInfo> others = new ArrayList<RootInfo>();
            for (String value : config.getStringList(SECTION, name, ROOT)) {
                RootInfo root = parseRoot(value);
                // Root lines without ':' are dropped silently instead of failing the reload.
                if (root != null) {
                    others.add(root);
                }
            }
            // A missing or colon-less trunk, branches or tags value becomes a null binding.
            EditorContext layout = new EditorContext(parseRoot(config.getString(SECTION, name, TRUNK)),
                    parseRoot(config.getString(SECTION, name, BRANCHES)), parseRoot(config.getString(SECTION, name, TAGS)),
                    others, Arrays.asList(config.getStringList(SECTION, name, EXCLUDE)));
            // SectionName.of hands back the shared DEFAULT for "svn", and equality goes by name,
            // so map lookups work with either instance.
            SectionName section = SectionName.of(name);
            specs.put(section, new TranslationSpec(section, RepoLocation.parse(url), layout));
        }
    }

    /** A "svn-path:ref" value; null for none or one without ':'. */
    @Nullable
    private static RootInfo parseRoot(@Nullable String value) {
        // The value splits at its last colon, so the path may hold colons but the ref may not. For
        // example, "a:b:c" gives path "a:b" and ref "c".
        int colon = value == null ? -1 : value.lastIndexOf(':');
        return colon < 0 ? null : new RootInfo(value.substring(0, colon), value.substring(colon + 1));
    }

    @Nullable
    public TranslationSpec findSpec(@NotNull SectionName name) {
        return specs.get(name);
    }

    @NotNull
    public TranslationSpec getSpec(@NotNull SectionName name) throws CoreException {
        TranslationSpec spec = findSpec(name);
        if (spec == null) {
            // A missing remote is an error here, while findSpec returns null for it.
            throw new CoreException("SVN remote '" + name + "' is not configured");
        }
        return spec;
    }

    @NotNull
    public Collection<TranslationSpec> getPublicRemotes() {
        // The collection is a copy, so callers may change it without touching the store; the specs
        // themselves are shared.
        return new ArrayList<TranslationSpec>(specs.values());
    }

    private void setRoot(@NotNull String name, @NotNull String key, @Nullable RootInfo root) {
        // A null binding removes the key, so a later reload reads it back as null.
        if (root == null) {
            config.unset(SECTION, name, key);
        } else {
            config.setString(SECTION, name, key, root.getPath() + ":" + root.getRef());
        }
    }

    /** Adds or replaces a remote and saves the configuration. */
    public void addSpec(@NotNull TranslationSpec spec) throws CoreException {
        String name = spec.getName().getName();
        config.setString(SECTION, name, URL, spec.getUrl().toString());
        EditorContext layout = spec.getLayout();
        setRoot(name, TRUNK, layout.getTrunk());
        setRoot(name, BRANCHES, layout.getBranches());
        setRoot(name, TAGS, layout.getTags());
        List<String> roots = new ArrayList<String>();
        for (RootInfo root : layout.getOtherRoots()) {
            roots.add(root.getPath() + ":" + root.getRef());
        }
        // setStringList replaces all earlier lines of the key; an empty list leaves none.
        config.setStringList(SECTION, name, ROOT, roots);
        config.setStringList(SECTION, name, EXCLUDE, layout.getExcludedBranches());
        FileBasedConfig layoutFile = RepositoryFiles.openConfig(files.getLayoutFile());
        layoutFile.setString(RepositoryFiles.REMOTE_SECTION, name, URL, spec.getUrl().toString());
        // The layout file keeps the trunk under "fetch" and other roots under
        // "additional-branches". A missing binding yields an empty list.
        layoutFile.setStringList(RepositoryFiles.REMOTE_SECTION, name, "fetch", bindings(Collections.singletonList(layout.getTrunk())));
        layoutFile.setStringList(RepositoryFiles.REMOTE_SECTION, name, BRANCHES, bindings(Collections.singletonList(layout.getBranches())));
        layoutFile.setStringList(RepositoryFiles.REMOTE_SECTION, name, TAGS, bindings(Collections.singletonList(layout.getTags())));
        layoutFile.setStringList(RepositoryFiles.REMOTE_SECTION, name, "additional-branches", bindings(layout.getOtherRoots()));
        try {
            // The configuration is saved before the layout file, so a failing layout save leaves
            // the configuration already written.
            config.save();
            layoutFile.save();
        } catch (IOException e) {
            throw CoreException.wrap(e);
        }
        // The map changes only once both saves succeeded, so a failed save keeps the previous spec
        // here.
        specs.put(spec.getName(), spec);
    }

    /** The bindings as "svn-path:ref" values, leaving out the missing ones. */
    @NotNull
    private static List<String> bindings(@NotNull List<RootInfo> roots) {
        List<String> values = new ArrayList<String>();
        for (RootInfo root : roots) {
            // Null entries come from the one-element lists of a missing trunk, branches or tags.
            if (root != null) {
                values.add(root.getPath() + ":" + root.getRef());
            }
        }
        return values;
    }
}
