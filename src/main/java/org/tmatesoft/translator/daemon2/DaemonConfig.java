/*
 * Reads and writes the shared daemon's git-style config file, which holds core.fetchInterval and a
 * multi-valued repositories.repository list. The constructor takes either a directory, in which
 * case its "config" child is used, or a file path. Each reading method reloads the settings from
 * disk first. The mutating methods first write a default file if none exists, then load, change
 * and save. Repository entries are stored as absolute paths with forward slashes, and relative
 * entries are resolved against the config file's directory.
 */
package org.tmatesoft.translator.daemon2;

import org.tmatesoft.translator.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.CommandSpec;
import org.tmatesoft.translator.config.ConfigStore;
import org.tmatesoft.translator.config.GitConfigWriter;
import org.tmatesoft.translator.config.GitSettings;
import org.tmatesoft.translator.daemon.JvmConfig;
import org.tmatesoft.translator.util.TranslatorException;

public class DaemonConfig {

    private final ConfigStore coreSection = ConfigStore.create("core");
    private final CommandSpec fetchIntervalKey = CommandSpec.create(coreSection, "fetchInterval");
    private final ConfigStore repositoriesSection = ConfigStore.create("repositories");
    private final CommandSpec repositoryKey = CommandSpec.create(repositoriesSection, "repository");

    private final GitSettings settings;

    public DaemonConfig(@NotNull File location) {
        // Anything that is not an existing directory, including a path that does not exist yet, is
        // used as the config file itself. Its parent becomes the base directory for relative
        // repository entries.
        File configFile = location.isDirectory() ? new File(location, "config") : location;
        settings = GitSettings.create(configFile, configFile.getParentFile());
    }

    public JvmConfig getStorage() {
        settings.load();
        return JvmConfig.fromSettings(settings);
    }

    public void initialize() {
        ensureConfigFile();
    }

    public void addRepository(@NotNull File repository) {
        ensureConfigFile();
        settings.load();

        // Normalized to forward slashes, so for example C:\repos\a is stored and compared as
        // C:/repos/a.
        String name = repository.getAbsolutePath().replace(File.separatorChar, '/');
        boolean alreadyPresent = false;
        List<String> repositories = settings.getValues(repositoryKey);
        for (String s: repositories)
            if (s.equals(name))
                alreadyPresent = true;

        // A repository that is already listed is ignored, and the file is not rewritten.
        if (alreadyPresent)
            return;
        settings.addValue(repositoryKey, name);
        settings.save();
    }

    public boolean removeRepository(@NotNull File repository) {
        ensureConfigFile();
        settings.load();

        String name = repository.getAbsolutePath().replace(File.separatorChar, '/');
        List<String> repositories = settings.getValues(repositoryKey);
        // Exact string match on the normalized path; returns false without saving when the entry
        // is absent.
        if (!repositories.contains(name))
            return false;

        settings.removeValue(repositoryKey, name);
        settings.save();

        return true;
    }

    public List getRepositories() {
        settings.load();

        List<String> repositories = settings.getValues(repositoryKey);
        List<File> result = new ArrayList<File>();
        for (String r: repositories) {
            File file = new File(r);
            // A relative entry such as "repos/a" becomes an absolute path under the config file's
            // directory.
            if (!file.isAbsolute())
                result.add(new File(settings.getBaseDirectory(), r).getAbsoluteFile());
            else
                result.add(file);
        }

        return result;
    }

    protected void writeDefaults(GitSettings settings) {
        // 60 seconds is written as the default; getFetchInterval uses the same value when the key
        // is absent.
        settings.setLong(fetchIntervalKey, 60L);

        GitConfigWriter writer = new GitConfigWriter(settings);
        writer.setBinariesDirectory("lib");
        writer.setDefaultLogging();
        writer.setDefaultJvmOptions();
        writer.setPidFile("shared-daemon.pid");
     }

    @SneakyThrows
    private void ensureConfigFile() {
        try {
            File configFile = settings.getFile();
            FileUtils.mkdirs(configFile.getParentFile());
            if (!configFile.exists()) {
                writeDefaults(settings);
                settings.save();
            }
        } catch (com.shared.lib.core.errors.CoreException e) {
            throw TranslatorException.wrap(e);
        }
    }

    public long getFetchInterval() {
        settings.load();
        // The value is stored in seconds and returned in milliseconds, so 60 becomes 60000.
        return settings.getLong(fetchIntervalKey, 60L) * 1000L;
    }

}
