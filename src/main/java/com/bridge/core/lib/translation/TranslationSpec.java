package com.bridge.core.lib.translation;

import com.bridge.core.lib.model.RepoLocation;
import com.bridge.core.lib.model.RootInfo;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One SVN remote: its name, the URL of the translated SVN project and the roots (SVN path to
 * internal Git ref) its revisions are translated by.
 */
public class TranslationSpec {

    @NotNull
    private final SectionName name;
    @NotNull
    private final RepoLocation url;
    @NotNull
    private final List<RootInfo> roots;
    @NotNull
    private final EditorContext layout;

    public TranslationSpec(@NotNull SectionName name, @NotNull RepoLocation url, @NotNull List<RootInfo> roots) {
        this(name, url, new EditorContext(null, null, null, roots));
    }

    /** A remote whose layout keeps its trunk, branches and tags bindings and its excludes. */
    public TranslationSpec(@NotNull SectionName name, @NotNull RepoLocation url, @NotNull EditorContext layout) {
        this.name = name;
        this.url = url;
        this.roots = Collections.unmodifiableList(new ArrayList<RootInfo>(layout.getRoots()));
        this.layout = layout;
    }

    @NotNull
    public SectionName getName() {
        return name;
    }

    /** URL of the translated SVN project; root paths are relative to it. */
    @NotNull
    public RepoLocation getUrl() {
        return url;
    }

    @NotNull
    public RepoLocation getRepository() {
        return url;
    }

    @NotNull
    public List<RootInfo> getRoots() {
        return roots;
    }

    @NotNull
    public EditorContext getLayout() {
        return layout;
    }

    @NotNull
    public EditorContext getEditorContext() {
        return layout;
    }

    @NotNull
    public RepoLocation getLocation() {
        return url;
    }

    @Override
    public String toString() {
        return name + " " + url + " " + roots;
    }
}
