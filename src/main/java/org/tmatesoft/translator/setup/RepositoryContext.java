/*
 * Builds settings accessors over a BaseTranslator that expose exactly one location, named
 * "default". The two factories differ only in the file the settings come from: the main config
 * file or the copy in the run directory. findEntry ignores the name it receives, so any name
 * yields settings over the same store with ConfigStore's prefix and suffix.
 */
package org.tmatesoft.translator.setup;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.ConfigStore;
import org.tmatesoft.translator.config.GitSettings;
import org.tmatesoft.translator.config.LocationSettings;
import org.tmatesoft.translator.config.SettingsAccessor;
import org.tmatesoft.translator.sync2.BaseTranslator;

public class RepositoryContext extends SettingsAccessor {

    public RepositoryContext(BaseTranslator layout, GitSettings locationDescription) {
        super(layout, locationDescription);
    }

    public static RepositoryContext resolveScope(@NotNull BaseTranslator baseTranslator) {
        final File confPath = baseTranslator.getConfigFile();
        final File rootDir = baseTranslator.getRootDir();
        return new RepositoryContext(baseTranslator, GitSettings.create(confPath, rootDir));
    }

    /**
     * Reads the run config file, which RepositoryLayout places at subgit/.run/config under the
     * root.
     */
    public static RepositoryContext forSubgitLayout(@NotNull BaseTranslator layout) {
        final File confPath = layout.getRunConfigFile();
        final File rootDir = layout.getRootDir();
        return new RepositoryContext(layout, GitSettings.create(confPath, rootDir));
    }

    @Override
    public List getNames() {
        return Collections.singletonList("default");
    }

    @Override
    public LocationSettings findEntry(String name) {
        return new LocationSettings(getStore(), ConfigStore.PREFIX, ConfigStore.SUFFIX, null);
    }
}
