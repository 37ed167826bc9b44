/*
 * Holds the settings for one launch while ConfigLoader copies them in from a SettingsAccessor:
 * single values go through setters, and lists grow through the add methods. Per-repository objects
 * come from addRepository and addSection, which put each new builder into a live list before the
 * caller fills it. build passes this whole builder to LaunchConfiguration, and ConfigLoader
 * validates the result afterwards. There are no checks between setters, so a later call simply
 * overwrites an earlier one.
 */
package org.tmatesoft.translator.config;

import com.bridge.core.lib.translation.SearchOrder;
import com.bridge.core.lib.model.RepoLocation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.daemon.JvmConfig;
import org.tmatesoft.translator.sync2.Direction;
import org.tmatesoft.translator.sync2.Environment;

/**
 * Mutable builder that collects launch settings; build() hands this builder itself to
 * LaunchConfiguration. It has no synchronization.
 */
public final class ConfigBuilder {

    /**
     * Stays null until setSection is called; ConfigLoader throws before building when the JVM
     * section is missing, so its configurations always carry one.
     */
    private JvmConfig section;

    /**
     * ConfigLoader fills configFile from the settings' log directory and configDir from the error
     * directory, matching the setters' parameter names logFile and errorLogDir.
     */
    private File configFile;
    private File configDir;

    /**
     * ConfigLoader sets ignoreCase from the offline-mode setting.
     */
    private boolean ignoreCase;
    private String userName;
    private String userEmail;

    /**
     * Holds the outermost mapper that ConfigLoader's wrapAuthorsMappers returns; calls start here
     * and pass inward to each fallback.
     */
    private SearchOrder authorsMapper;
    private SyncMode mode;

    /**
     * The three lists below are final and never null. Their getters return the live lists, so
     * anything a caller adds changes this builder.
     */
    @NotNull
    private final List skippedPaths = new ArrayList();

    /**
     * ConfigLoader adds one entry for each include pattern in the settings, in order.
     */
    @NotNull
    private final List ignoredRepositories = new ArrayList();

    /**
     * Set from the translation direction setting, and left null if that setting is null.
     */
    @Nullable
    private Direction repositoryMapping;
    /**
     * ConfigLoader sets quiet from the forced setting.
     */
    private boolean quiet;
    /**
     * ConfigLoader overwrites committer, startTime, endTime, maxRevision, verbose and trusted for
     * each entry that has a URL, so the last such entry wins. With no such entry they keep null, 0
     * and false.
     */
    @Nullable
    private RepoLocation committer;
    /**
     * Receives the entry's fetch interval.
     */
    private long maxRevision;


    /**
     * Holds the SectionBuilder objects created by addRepository, in call order.
     */
    @NotNull
    private final List repositories = new ArrayList();

    /**
     * Holds the LocationOptionsBuilder objects from addSection; code in this package reaches it
     * through sections().
     */
    @NotNull
    private final List sections = new ArrayList();
    private boolean recursive;
    /**
     * startTime and endTime receive the entry's connect and read timeouts.
     */
    private long startTime;
    private long endTime;
    @Nullable
    private RepositoryFilter filter;
    /**
     * verbose receives the entry's HTTP spooling flag, and trusted receives its
     * isTriggerSvnPostReceive flag.
     */
    private boolean verbose;
    private boolean trusted;
    @NotNull
    private Environment encoding;
    /**
     * Starts at -1 from the constructor; ConfigLoader replaces it with the retry count.
     */
    private int limit;
    private boolean sharedRepository;
    @NotNull
    private final List extraOptions = new ArrayList();

    public boolean isSharedRepository() {
        return sharedRepository;
    }

    public void setSharedRepository(boolean sharedRepository) {
        this.sharedRepository = sharedRepository;
    }

    @NotNull
    public List getExtraOptions() {
        return extraOptions;
    }

    public void addExtraOption(@NotNull String option) {
        // Appended without checks, so duplicates stay in reading order.
        extraOptions.add(option);
    }

    public boolean isTrusted() {
        return trusted;
    }

    public void setTrusted(boolean trusted) {
        this.trusted = trusted;
    }

    public JvmConfig getSection() {
        return section;
    }

    @NotNull
    public ConfigBuilder setSection(JvmConfig section) {
        this.section = section;
        return this;
    }

    @Nullable
    public File getConfigFile() {
        return configFile;
    }

    @NotNull
    public ConfigBuilder setConfigFile(File logFile) {
        this.configFile = logFile;
        return this;
    }

    @Nullable
    public File getConfigDir() {
        return configDir;
    }

    @NotNull
    public ConfigBuilder setConfigDir(File errorLogDir) {
        this.configDir = errorLogDir;
        return this;
    }

    @NotNull
    public ConfigBuilder addSkippedPath(@NotNull String path) {
        // ConfigLoader adds the settings' authors list when hasAuthor is true, and
        // LaunchConfiguration.DEFAULT_JVM_OPTIONS otherwise. Repeated paths are kept.
        skippedPaths.add(path);
        return this;
    }

    @NotNull
    public ConfigBuilder addIgnoredRepository(@NotNull String name) {
        ignoredRepositories.add(name);
        return this;
    }

    /**
     * Unlike most setters here, setMode and the other void setters can't be chained.
     */
    public SyncMode getMode() {
        return mode;
    }

    public void setMode(SyncMode mode) {
        this.mode = mode;
    }

    public boolean isIgnoreCase() {
        return ignoreCase;
    }

    public void setIgnoreCase(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }

    @Nullable
    public String getUserName() {
        return userName;
    }

    @NotNull
    public ConfigBuilder setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    @Nullable
    public String getUserEmail() {
        return userEmail;
    }

    @NotNull
    public ConfigBuilder setUserEmail(String userEmail) {
        this.userEmail = userEmail;
        return this;
    }

    @Nullable
    public SearchOrder getAuthorsMapper() {
        return authorsMapper;
    }

    @NotNull
    public ConfigBuilder setAuthorsMapper(SearchOrder authorsMapper) {
        this.authorsMapper = authorsMapper;
        return this;
    }

    @NotNull
    public List getIgnoredRepositories() {
        return ignoredRepositories;
    }

    @Nullable
    public Direction getRepositoryMapping() {
        return repositoryMapping;
    }

    public void setRepositoryMapping(@Nullable Direction repositoryMapping) {
        this.repositoryMapping = repositoryMapping;
    }

    @Nullable
    public RepoLocation getCommitter() {
        return committer;
    }

    public void setCommitter(@Nullable RepoLocation committer) {
        this.committer = committer;
    }

    public long getMaxRevision() {
        return maxRevision;
    }

    public void setMaxRevision(long maxRevision) {
        this.maxRevision = maxRevision;
    }

    @NotNull
    public List getSkippedPaths() {
        return skippedPaths;
    }

    public boolean isQuiet() {
        return quiet;
    }

    public void setQuiet(boolean quiet) {
        this.quiet = quiet;
    }

    @NotNull
    public List getRepositories() {
        return repositories;
    }

    /**
     * A new LaunchConfiguration is created on every call, from the builder's state at that moment.
     */
    @NotNull
    public LaunchConfiguration build() {
        return new LaunchConfiguration(this);
    }

    /**
     * The new SectionBuilder is registered before it is returned, so fill it in afterwards. Adding
     * the same name twice keeps both entries.
     */
    @NotNull
    public SectionBuilder addRepository(@NotNull String name) {
        SectionBuilder section = new SectionBuilder(name);
        // Goes through getRepositories, which returns the same final list, so the new section is
        // visible to any caller already holding that list.
        getRepositories().add(section);
        return section;
    }

	/**
	 * Returns null until setFilter is called.
	 */
	public RepositoryFilter getFilter() {
		return filter;
	}

	public void setFilter(@NotNull RepositoryFilter filter) {
		// ConfigLoader may call this twice: first with its default filter, then with WorkingFiles
		// when a working or backup file is set. The second call replaces the first.
		this.filter = filter;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public boolean isVerbose() {
		return verbose;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public boolean isRecursive() {
		return recursive;
	}

	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}
	
	/**
	 * Defaults: AUTO mode, recursive on, DEFAULT encoding, and a limit of -1 until setLimit is
	 * called.
	 */
	public ConfigBuilder() {
		// Mode is never null on a fresh builder; ConfigLoader overwrites it or throws when the
		// setting can't be parsed.
		mode = SyncMode.AUTO;
		recursive = true;
		encoding = Environment.DEFAULT;
		limit = -1;
	}

	@NotNull
	public Environment getEncoding() {
		return encoding;
	}
	
	/**
	 * Null resets to DEFAULT, which keeps getEncoding non-null.
	 */
	public void setEncoding(@Nullable Environment encoding) {
		if (encoding == null) {
			this.encoding = Environment.DEFAULT;
		} else {
			this.encoding = encoding;
		}
	}
	
	public int getLimit() {
		return limit;
	}
	
	public void setLimit(int limit) {
		this.limit = limit;
	}
	
	/**
	 * Package-private access to the live sections list that addSection fills.
	 */
	@NotNull
	final List sections() {
		return sections;
	}

	/**
	 * Registers the new options before returning them, as addRepository does.
	 */
	@NotNull
    public LocationOptionsBuilder addSection(@NotNull String location) {
        LocationOptionsBuilder options = new LocationOptionsBuilder(location);
        // Reaches the sections field through sections(); both refer to the same list.
        sections().add(options);
        return options;
    }
}
