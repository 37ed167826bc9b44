package org.tmatesoft.translator.config;

import org.jetbrains.annotations.NotNull;

/**
 * A named section of a git-config style settings file ("[name]" or "[name \"subsection\"]").
 */
public class ConfigStore {

    /** Settings shared by every location of a mirror. */
    public static final ConfigStore GLOBAL = new ConfigStore("global");
    /** Settings used when no location overrides them. */
    public static final ConfigStore DEFAULT = new ConfigStore("default");
    /** Settings of one Subversion location, one subsection per location. */
    public static final ConfigStore LOCAL = new ConfigStore("svn");
    /** Settings of the daemon's Java process. */
    public static final ConfigStore JVM_SECTION = new ConfigStore("daemon");
    /** Marks a store that may not be changed. */
    public static final ConfigStore LOCKED = new ConfigStore("locked");
    /** Fallback section of a repository context's location settings. */
    public static final ConfigStore PREFIX = new ConfigStore("core");
    /** Section of a repository context's location settings. */
    public static final ConfigStore SUFFIX = new ConfigStore("git");
    /** Remote locations a registration applies to. */
    public static final ConfigStore REMOTES = new ConfigStore("remotes");
    /** Repositories a licence record covers. */
    public static final ConfigStore REPOSITORIES = new ConfigStore("repositories");

    @NotNull
    private final String name;

    private ConfigStore(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public static ConfigStore create(@NotNull String name) {
        return new ConfigStore(name);
    }

    @NotNull
    public static ConfigStore of(@NotNull String name) {
        return new ConfigStore(name);
    }

    @NotNull
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConfigStore && name.equals(((ConfigStore) o).name);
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
