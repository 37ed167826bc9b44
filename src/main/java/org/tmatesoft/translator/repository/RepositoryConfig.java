package org.tmatesoft.translator.repository;

import java.io.File;
import java.io.IOException;
import java.util.List;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.ConfigStore;
import org.tmatesoft.translator.config.GitSettings;
import org.tmatesoft.translator.config.LocationSettings;
import org.tmatesoft.translator.config.SettingsAccessor;
import org.tmatesoft.translator.sync2.BaseTranslator;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Settings of a local Subversion repository's configuration file. Unlike a mirror, it may hold
 * several Git locations, one [git "NAME"] section each; [core] holds what they share.
 */
public class RepositoryConfig extends SettingsAccessor {

    /** How long lock() waits for another holder of the lock, in milliseconds. */
    private static final long LOCK_TIMEOUT = 30000;

    public RepositoryConfig(@NotNull BaseTranslator layout, @NotNull GitSettings store) {
        super(layout, store);
    }

    /** The settings of the repository's configuration file. */
    @NotNull
    public static RepositoryConfig resolveScope(@NotNull BaseTranslator layout) {
        return forFile(layout, layout.getConfigFile());
    }

    /** The settings of the given configuration file of the repository. */
    @NotNull
    public static RepositoryConfig forFile(@NotNull BaseTranslator layout, @NotNull File configFile) {
        return new RepositoryConfig(layout, GitSettings.create(configFile, layout.getRootDir()));
    }

    /** The names of the Git locations, in file order. */
    @Override
    @NotNull
    public List getNames() {
        return getStore().getScopedValues(ConfigStore.SUFFIX);
    }

    @Override
    @NotNull
    public LocationSettings findEntry(@NotNull String name) {
        return new LocationSettings(getStore(), ConfigStore.PREFIX, ConfigStore.SUFFIX, name);
    }

    @NotNull
    public GitSettings getSettings() {
        return getStore();
    }

    @NotNull
    private File getLockFile() {
        File file = getStore().getFile();
        return new File(file.getParentFile(), file.getName() + ".lock");
    }

    /**
     * Takes the lock of the configuration file and reads it afresh, so changes made until unlock()
     * are based on the current values. Waits while another process holds the lock.
     *
     * @throws TranslatorException if the lock is not released in time or cannot be created
     */
    @SneakyThrows
    public void lock() {
        File lockFile = getLockFile();
        long deadline = System.currentTimeMillis() + LOCK_TIMEOUT;
        try {
            File parent = lockFile.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw TranslatorException.create("Cannot create directory '%s'.", parent);
            }
            while (!lockFile.createNewFile()) {
                if (System.currentTimeMillis() > deadline) {
                    throw TranslatorException.create("Failed to lock configuration file '%s'; delete '%s' if no other process uses it.",
                            getStore().getFile(), lockFile);
                }
                Thread.sleep(100);
            }
        } catch (IOException e) {
            throw TranslatorException.wrap(e, "Failed to lock configuration file '%s'.", getStore().getFile());
        } catch (InterruptedException e) {
            throw TranslatorException.wrap(e, "Interrupted while locking configuration file '%s'.", getStore().getFile());
        }
        getStore().reload();
    }

    /** Saves the changes made since lock() and releases the lock. */
    public void unlock() {
        try {
            getStore().save();
        } finally {
            if (!getLockFile().delete()) {
                getLockFile().deleteOnExit();
            }
        }
    }
}
