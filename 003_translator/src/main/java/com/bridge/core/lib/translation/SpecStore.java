package com.bridge.core.lib.translation;

import com.bridge.core.lib.model.RepoLocation;
import com.bridge.core.lib.model.RootInfo;
import com.shared.lib.core.errors.CoreException;
import lombok.SneakyThrows;
import org.eclipse.jgit.lib.StoredConfig;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The SVN remotes of a translated repository, kept in its Git configuration as
 * [svn-remote "name"] sections with a url and one "root = svn-path:ref" line per root.
 */
public class SpecStore {

    static final String SECTION = "svn-remote";
    private static final String URL = "url";
    private static final String ROOT = "root";

    @NotNull
    private final StoredConfig config;
    @NotNull
    private final Map<SectionName, TranslationSpec> specs = new LinkedHashMap<SectionName, TranslationSpec>();

    SpecStore(@NotNull StoredConfig config) {
        this.config = config;
        reload();
    }

    /** Reads the remotes from the configuration again. */
    void reload() {
        specs.clear();
        for (String name : config.getSubsections(SECTION)) {
            String url = config.getString(SECTION, name, URL);
            if (url == null) {
                continue;
            }
            List<RootInfo> roots = new ArrayList<RootInfo>();
            for (String value : config.getStringList(SECTION, name, ROOT)) {
                int colon = value.lastIndexOf(':');
                if (colon >= 0) {
                    roots.add(new RootInfo(value.substring(0, colon), value.substring(colon + 1)));
                }
            }
            SectionName section = SectionName.of(name);
            specs.put(section, new TranslationSpec(section, RepoLocation.parse(url), roots));
        }
    }

    @Nullable
    public TranslationSpec findSpec(@NotNull SectionName name) {
        return specs.get(name);
    }

    @NotNull
    public TranslationSpec getSpec(@NotNull SectionName name) throws CoreException {
        TranslationSpec spec = findSpec(name);
        if (spec == null) {
            throw new CoreException("SVN remote '" + name + "' is not configured");
        }
        return spec;
    }

    @NotNull
    public Collection<TranslationSpec> getPublicRemotes() {
        return new ArrayList<TranslationSpec>(specs.values());
    }

    /** Adds or replaces a remote and saves the configuration. */
    public void addSpec(@NotNull TranslationSpec spec) throws CoreException {
        String name = spec.getName().getName();
        config.setString(SECTION, name, URL, spec.getUrl().toString());
        List<String> roots = new ArrayList<String>();
        for (RootInfo root : spec.getRoots()) {
            roots.add(root.getPath() + ":" + root.getRef());
        }
        config.setStringList(SECTION, name, ROOT, roots);
        try {
            config.save();
        } catch (IOException e) {
            throw CoreException.wrap(e);
        }
        specs.put(spec.getName(), spec);
    }
}
