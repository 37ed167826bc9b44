package com.bridge.core.lib.translation;

import com.shared.lib.core.errors.CoreException;
import lombok.SneakyThrows;
import org.eclipse.jgit.lib.StoredConfig;
import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.IOException;

/**
 * Per-remote translation settings kept in the Git configuration next to the remote: the minimal
 * revision to translate and the last SVN revision already fetched.
 */
public class RepositoryOptions {

    private static final String MINIMAL_REVISION = "minimalRevision";
    private static final String FETCHED_REVISION = "fetchedRevision";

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

    /** Revisions below this one are not translated; 0 when not set. */
    public long getMinimalRevision(@NotNull SectionName section) {
        return config.getLong(SpecStore.SECTION, section.getName(), MINIMAL_REVISION, 0);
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
