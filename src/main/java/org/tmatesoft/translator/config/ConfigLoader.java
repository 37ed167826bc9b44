/*
 * Builds a LaunchConfiguration from a SettingsAccessor. The static load methods locate or accept
 * the settings and then run the instance load. That load clears the settings store, copies the
 * global options into a ConfigBuilder, and walks each named entry to add its repository layout and
 * credential sections. It then builds the configuration and rejects missing or duplicated Git
 * directories. Author lookups are wired as a chain of command-based and file-based mappers around
 * a PersonIdentProvider. The instance load rethrows any TranslatorException from loading as an
 * InvalidSvnConfigException naming the settings root.
 */
package org.tmatesoft.translator.config;

import com.bridge.core.lib.translation.SearchOrder;
import com.bridge.core.lib.model.RepoLocation;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.daemon.JvmConfig;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.sync2.BaseTranslator;
import org.tmatesoft.translator.sync2.GitRepositoryLayout;
import org.tmatesoft.translator.sync2.PersonIdentProvider;
import org.tmatesoft.translator.sync2.RepositoryLocator;
import org.tmatesoft.translator.util.InvalidSvnConfigException;
import org.tmatesoft.translator.util.TranslatorException;

public class ConfigLoader {

    @NotNull
    private final SettingsAccessor settings;
    @NotNull
    private final RepositoryFilter filter;

    @NotNull
    public static LaunchConfiguration load(@NotNull File directory) throws TranslatorException {
        return load(RepositoryLocator.find(directory));
    }

    @NotNull
    public static LaunchConfiguration load(@NotNull BaseTranslator translator) {
        SettingsAccessor settings = translator.getStorageContext();
        return new ConfigLoader(settings).load();
    }

    @NotNull
    public static LaunchConfiguration load(@NotNull SettingsAccessor settings) {
        return new ConfigLoader(settings).load();
    }

    /**
     * The filter is created without a layout, so it accepts every repository location.
     */
    private ConfigLoader(SettingsAccessor settings) {
        this.settings = settings;
        this.filter = createFilter(null);
    }

    /**
     * With a layout, a location passes when its canonical Git repository root equals the canonical
     * Git directory or that directory's parent. For example, with git dir /r/repo/.git, both
     * /r/repo/.git and /r/repo match.
     */
    private static RepositoryFilter createFilter(@Nullable GitRepositoryLayout translator) {
        if (translator == null) {
            return LaunchConfiguration.ACCEPT_ALL;
        }
        final File gitDir = canonicalize(translator.getGitDir());
        final File gitParentDir = gitDir == null ? null : gitDir.getParentFile();
        return new RepositoryFilter() {
            @Override
            public boolean accepts(@NotNull LocationOptions location) {
                File path = canonicalize(location.getGitRepositoryRoot());
                if (gitDir != null && gitDir.equals(path)) {
                    return true;
                }
                if (gitParentDir != null && gitParentDir.equals(path)) {
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Resolves the path to its canonical form. If that throws an IOException, it returns the
     * absolute path instead, so the comparisons above still get a path to compare.
     */
    static File canonicalize(File path) {
        try {
            return path.getCanonicalFile();
        } catch (IOException error) {
            return path.getAbsoluteFile();
        }
    }

    @NotNull
    @SneakyThrows
    public LaunchConfiguration load() {
        try {
            return loadConfig();
        } catch (TranslatorException error) {
            File directory = settings.getDataDirectory();
            String path = settings.getRootDirectory().getAbsolutePath();
            throw new InvalidSvnConfigException(error, directory, "Failed to load Subversion configuration at '%s'", path);
        }
    }

    private LaunchConfiguration loadConfig() throws TranslatorException {
        // Runs before any value is read, so every getter below sees the store after clearing.
        settings.clearStore();
        ConfigBuilder builder = new ConfigBuilder();
        builder.setFilter(filter);

        // The JVM section is mandatory; without it, loading stops with an error naming the root
        // directory.
        JvmConfig section = JvmConfig.fromSettings(settings.getStore());
        if (section == null) {
            throw TranslatorException.create("Section %s is missing in '%s'.", ConfigStore.JVM_SECTION, settings.getRootDirectory());
        }
        builder.setSection(section);

        builder.setConfigFile(settings.getLogDirectory());
        builder.setConfigDir(settings.getErrorDirectory());
        builder.setIgnoreCase(settings.isOfflineMode());

        // The PersonIdentProvider built from the title sits innermost in the authors mapper chain.
        SearchOrder mapper = wrapAuthorsMappers(new PersonIdentProvider(settings.getTitle()));
        builder.setUserName(settings.getTitle());
        builder.setAuthorsMapper(mapper);
        builder.setUserEmail(settings.getUsername());
        builder.setLimit(settings.getRetryCount());

        SyncMode mode = settings.getSyncMode();
        // A null sync mode is reported as an invalid option value, and the message lists the three
        // supported modes.
        if (mode == null) {
            throw TranslatorException.create(
                    "Cannot parse '%s': invalid %s option value;\nSupported values are '%s', '%s' and '%s'.",
                    settings.getRootDirectory(), CommandSpec.OPTION_NAME,
                    SyncMode.GIT_SAFE.getName(), SyncMode.SVN_SAFE.getName(), SyncMode.AUTO.getName()
            );
        } else {
            builder.setMode(mode);
        }

        List<String> skippedPaths;
        // Values from the settings replace the built-in default list entirely rather than adding
        // to it.
        if (settings.hasAuthor()) {
            skippedPaths = settings.getAuthors();
        } else {
            skippedPaths = LaunchConfiguration.DEFAULT_JVM_OPTIONS;
        }

        for (String path : skippedPaths) {
            builder.addSkippedPath(path);
        }

        for (String pattern : (List<String>) settings.getIncludePatterns()) {
            builder.addIgnoredRepository(pattern);
        }

        builder.setRepositoryMapping(settings.getTranslationDirection());

        builder.setRecursive(settings.isTrackingEnabled());

        builder.setQuiet(settings.isForced());

        builder.setSharedRepository(settings.isSharedRepository());
        for (String option : (List<String>) settings.getExtraOptions()) {
            builder.addExtraOption(option);
        }

        File workingFile = settings.getWorkingFile();
        File backupFile = settings.getBackupFile();
        // Either file alone is enough to replace the filter set at the start with a WorkingFiles
        // filter.
        if (workingFile != null || backupFile != null) {
            builder.setFilter(new WorkingFiles(workingFile, backupFile));
        }

        // Each named entry yields one layout. Entries without a URL skip the committer, timeout
        // and credential settings but still reach createConfiguration below.
        List<String> list = settings.getNames();
        for (String value : list) {

            LocationSettings entry = settings.findEntry(value);

            LayoutBuilder layoutBuilder = new LayoutBuilder(builder, entry, value);

            RepoLocation committer = entry.getUrl();
            if (committer != null) {
                builder.setCommitter(committer);
                // Writes the root directory's absolute path back into the entry.
                if (entry.getRepository() == null) {
                    entry.setRepository(settings.getRootDirectory().getAbsolutePath());
                }
                builder.setStartTime(entry.getConnectTimeout());
                builder.setEndTime(entry.getReadTimeout());
                builder.setMaxRevision(entry.getFetchInterval());
                builder.setVerbose(entry.isHttpSpooling());
                builder.setTrusted(entry.isTriggerSvnPostReceive());

                // Only auth-file options that appear in this list and have a non-null descriptor
                // become credential sections.
                List<String> locations = settings.getLocations();
                for (String option : (List<String>) entry.getAuthFiles()) {
                    SettingDescriptor descriptor = settings.createDescriptor(option);
                    if (descriptor != null && locations.contains(option)) {
                        new SectionApplier(builder, descriptor, option).apply();
                    }
                }
            }
            layoutBuilder.createConfiguration();

        }

        LaunchConfiguration configuration = builder.build();
        // Validation runs on the built configuration, so its errors also reach load() as
        // TranslatorExceptions and are wrapped there.
        validateRepositories(configuration);

        return configuration;
    }

    /**
     * Every location must have a Git root, and no two locations may share one. The earlier
     * location's id comes first in the error. Example: ids a and b both at /r/x fail with a
     * message naming /r/x, then a and b.
     */
    private void validateRepositories(LaunchConfiguration configuration) throws TranslatorException {
        Map<String, File> map = new HashMap<String, File>();
        for (LocationOptions location : (Iterable<LocationOptions>) configuration.getReferences()) {
            File repository = location.getGitRepositoryRoot();
            if (repository == null) {
                throw TranslatorException.create("Invalid configuration: missing Git directory for '%s' repository", location.getLocationId());
            }
            for (Map.Entry<String, File> candidate : map.entrySet()) {
                if (repository.equals(candidate.getValue())) {
                    throw TranslatorException.create("The same Git directory '%s' is specified for two repositories: '%s' and '%s'",
                            repository, candidate.getKey(), location.getLocationId());
                }
            }
            map.put(location.getLocationId(), repository);
        }
    }

    /**
     * Each configured command wraps the mapper built so far, so the last entry ends up outermost.
     * A command with a valid path runs as a program in the repository root; any other entry's path
     * is read as an authors file, and the description setting serves as the encoding for both.
     * Example: [A valid, B not] gives CachedAuthorsMapper(B) around CommandAuthorsMapper(A) around
     * the PersonIdentProvider.
     */
    @NotNull
    private SearchOrder wrapAuthorsMappers(@NotNull SearchOrder fallback) {
        List<ProcessCommand> commands = settings.getPaths();
        String description = settings.getDescription();
        for (ProcessCommand ProcessCommand : commands) {
            if (ProcessCommand.isPathValid()) {
                AppLogger.getLogger().info("using '%s' program as authors mapping source", ProcessCommand.getPath());

                File workingDir = settings.getRepository().getRootDir();
                fallback = new CommandAuthorsMapper(workingDir, ProcessCommand, description, fallback);
            } else {
                fallback = new CachedAuthorsMapper(ProcessCommand.getPath(), description, fallback);
            }
        }
        return fallback;
    }
}
