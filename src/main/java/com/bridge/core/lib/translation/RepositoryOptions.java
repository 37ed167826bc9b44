package com.bridge.core.lib.translation;

import com.shared.lib.core.errors.CoreException;
import lombok.SneakyThrows;
import org.eclipse.jgit.lib.StoredConfig;
import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Per-remote translation settings kept in the Git configuration next to the remote: the minimal
 * revision to translate and the last SVN revision already fetched.
 */
public class RepositoryOptions {

    private static final String MINIMAL_REVISION = "minimalRevision";
    private static final String FETCHED_REVISION = "fetchedRevision";
    private static final String END_REVISION = "endRevision";

    @NotNull
    private final StoredConfig config;
    @NotNull
    private final File gitDir;

    RepositoryOptions(@NotNull StoredConfig config, @NotNull File gitDir) {
        this.config = config;
        this.gitDir = gitDir;
    }

    /** The Git directory of the translated repository, which identifies it in events. */
    @NotNull
    public File getRepositoryId() {
        return gitDir;
    }

    /** Revisions below this one are not translated; -1 when not set. */
    public long getMinimalRevision(@NotNull SectionName section) {
        return config.getLong(SpecStore.SECTION, section.getName(), MINIMAL_REVISION, -1);
    }

    public void setMinimalRevision(@NotNull SectionName section, long revision) {
        set(section, MINIMAL_REVISION, revision);
    }

    /** The last SVN revision already translated; -1 before the first fetch. */
    public long getFetchedRevision(@NotNull SectionName section) {
        return config.getLong(SpecStore.SECTION, section.getName(), FETCHED_REVISION, -1);
    }

    public void setFetchedRevision(@NotNull SectionName section, long revision) {
        set(section, FETCHED_REVISION, revision);
    }

    /** The last revision to translate; -1 (the default) translates up to the head revision. */
    public long getEndRevision(@NotNull SectionName section) {
        return config.getLong(SpecStore.SECTION, section.getName(), END_REVISION, -1);
    }

    /** Reads the configuration file again, so that the flags below show what is stored now. */
    @SneakyThrows
    public void load() {
        try {
            config.load();
        } catch (Exception e) {
            throw CoreException.wrap(e);
        }
    }

    /** Whether merges are read from svn:mergeinfo in its current form; off by default. */
    public boolean isModernMergeOptions() {
        return getFlag("modernMergeOptions", false);
    }

    /** Whether the merge base of a merge is found by the translation itself; off by default. */
    public boolean isAutoMergeBase() {
        return getFlag("autoMergeBase", false);
    }

    /** Whether every directory matched by a branch pattern becomes a branch; on by default. */
    public boolean isMapAllBranches() {
        return getFlag("mapAllBranches", true);
    }

    /** Whether revisions that cannot go to their branch are kept on shelves; on by default. */
    public boolean isShelveRevisionBranches() {
        return getFlag("shelveRevisionBranches", true);
    }

    /** Whether only directories copied from another branch count as branches; off by default. */
    public boolean isTranslateTrueBranches() {
        return getFlag("translateTrueBranches", false);
    }

    private boolean getFlag(@NotNull String key, boolean defaultValue) {
        return config.getBoolean(SpecStore.SECTION, SectionName.DEFAULT.getName(), key, defaultValue);
    }

    /** Regular expressions of file paths (or names) left out of the translation; save() writes them. */
    public void setExcludedPaths(@NotNull SectionName section, @NotNull List<String> patterns) {
        config.setStringList(SpecStore.SECTION, section.getName(), "excludePath", patterns);
    }

    @NotNull
    public List<String> getExcludedPaths(@NotNull SectionName section) {
        return Arrays.asList(config.getStringList(SpecStore.SECTION, section.getName(), "excludePath"));
    }

    /** Branch name patterns the remote is set to include, as configured; save() writes them. */
    public void setIncludeBranches(@NotNull SectionName section, @NotNull List<String> patterns) {
        config.setStringList(SpecStore.SECTION, section.getName(), "includeBranch", patterns);
    }

    /** Branch name patterns the remote is set to exclude, as configured; save() writes them. */
    public void setExcludeBranches(@NotNull SectionName section, @NotNull List<String> patterns) {
        config.setStringList(SpecStore.SECTION, section.getName(), "excludeBranch", patterns);
    }

    /** Further options of the translation, kept for the DEFAULT remote; save() writes them. */
    public void setExtraOptions(@NotNull List<String> options) {
        config.setStringList(SpecStore.SECTION, SectionName.DEFAULT.getName(), "extraOption", options);
    }

    /** The translation flags of the DEFAULT remote. */
    @NotNull
    public SyncFlags getSyncFlags() {
        String name = SectionName.DEFAULT.getName();
        return new SyncFlags(config.getBoolean(SpecStore.SECTION, name, "translateProperties", false),
                config.getBoolean(SpecStore.SECTION, name, "translateIgnores", true),
                config.getBoolean(SpecStore.SECTION, name, "translateAttributes", true),
                config.getBoolean(SpecStore.SECTION, name, "translateExternals", false),
                config.getBoolean(SpecStore.SECTION, name, "translateEol", true));
    }

    public void setSyncFlags(@NotNull SectionName section, @NotNull SyncFlags flags) {
        String name = section.getName();
        config.setBoolean(SpecStore.SECTION, name, "translateProperties", flags.isTranslateProperties());
        config.setBoolean(SpecStore.SECTION, name, "translateIgnores", flags.isTranslateIgnores());
        config.setBoolean(SpecStore.SECTION, name, "translateAttributes", flags.isTranslateAttributes());
        config.setBoolean(SpecStore.SECTION, name, "translateExternals", flags.isTranslateExternals());
        config.setBoolean(SpecStore.SECTION, name, "translateEol", flags.isTranslateEol());
        save();
    }

    /** Sets a value of the Git configuration; save() writes it. */
    public void setValue(@NotNull String section, @NotNull String subsection, @NotNull String key, @NotNull String value) {
        config.setString(section, subsection, key, value);
    }

    @SneakyThrows
    public void save() {
        try {
            config.save();
        } catch (IOException e) {
            throw CoreException.wrap(e);
        }
    }

    @SneakyThrows
    private void set(@NotNull SectionName section, @NotNull String key, long value) {
        config.setLong(SpecStore.SECTION, section.getName(), key, value);
        try {
            config.save();
        } catch (IOException e) {
            throw CoreException.wrap(e);
        }
    }
}
