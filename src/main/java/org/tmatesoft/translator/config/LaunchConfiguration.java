/*
 * Snapshots a ConfigBuilder into one object holding the settings of a launch, then serves them
 * through getters. The constructor fills each field through a private read method. Most of these
 * pass a builder value straight through. A few apply defaults: a PersonIdentProvider listener,
 * AUTO sync mode and an accept-all filter. Others build and deduplicate the remotes and
 * references. getMirrorType and getSingleReference are derived from the stored fields on every
 * call rather than cached.
 */
package org.tmatesoft.translator.config;

import com.bridge.core.lib.model.RepoLocation;
import com.bridge.core.lib.translation.SearchOrder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.daemon.JvmConfig;
import org.tmatesoft.translator.sync2.Direction;
import org.tmatesoft.translator.sync2.Environment;
import org.tmatesoft.translator.sync2.PersonIdentProvider;

public class LaunchConfiguration {

    /**
     * These four flags are the entries of DEFAULT_JVM_OPTIONS, in this order.
     */
    private static final String NOVERIFY_OPTION = "-noverify";
    private static final String XINT_OPTION = "-Xint";
    private static final String HEADLESS_OPTION = "-Djava.awt.headless=true";
    private static final String JNA_NOSYS_OPTION = "-Djna.nosys=true";

    /**
     * A fixed-size list from Arrays.asList: set works, but add or remove throws
     * UnsupportedOperationException.
     */
    static final List DEFAULT_JVM_OPTIONS = Arrays.asList(
            NOVERIFY_OPTION,
            XINT_OPTION,
            HEADLESS_OPTION,
            JNA_NOSYS_OPTION
    );

    public static final long DEFAULT_TIMEOUT_SECONDS = 60L;

    // Accepts every location.
    public static final RepositoryFilter ACCEPT_ALL = new RepositoryFilter() {
        @Override
        public boolean accepts(@NotNull LocationOptions location) {
            return true;
        }
    };

    @NotNull
    private final JvmConfig location;
    @NotNull
    private final File workDirectory;
    @NotNull
    private final File dataDirectory;
    private final boolean debug;
    @Nullable
    private final String javaHome;
    @Nullable
    private final String javaOptions;
    @NotNull
    private final SearchOrder listener;
    private SyncMode syncMode;
    @Nullable
    private final RepoLocation credentials;
    @NotNull
    private final List remotes;
    @NotNull
    private final Set references;
    @NotNull
    private final List extraArgs;
    @Nullable
    private final Direction direction;
    private final boolean quiet;
    private List includedPaths;
    private final boolean autoMerge;
    private final long timeoutSeconds;
    private final long startRevision;
    private final long endRevision;
    private final boolean restart;
    private final boolean ignoreHistory;
    private final boolean sharedRepository;
    @NotNull
    private final List extraOptions;
    @NotNull
    private final Environment environment;

    /**
     * Takes a one-time snapshot of the builder. Only syncMode and includedPaths are non-final, and
     * later changes to the builder do not reach this object.
     */
    LaunchConfiguration(@NotNull ConfigBuilder config) {
        // Field names and the builder getters they read often differ, for example javaHome from
        // getUserName and timeoutSeconds from getMaxRevision. Before changing a field, check its
        // read method rather than trusting the names.
        this.location = readLocation(config);
        this.workDirectory = readWorkDirectory(config);
        this.dataDirectory = readDataDirectory(config);
        this.debug = readDebug(config);
        this.javaHome = readJavaHome(config);
        this.javaOptions = readJavaOptions(config);
        this.listener = readListener(config);
        this.syncMode = readSyncMode(config);
        this.credentials = readCredentials(config);
        this.timeoutSeconds = readTimeout(config);
        // Remotes are built from getRepositories and references from sections. Only the references
        // pass through the filter.
        this.remotes = readRemotes(config);
        this.references = readReferences(config);
        // extraArgs keeps the list object returned by getSkippedPaths, not a copy, and
        // getArguments hands out that same object.
        this.extraArgs = readArguments(config);
        // includedPaths likewise stores the builder's getIgnoredRepositories list directly, unlike
        // remotes and extraOptions, which are new collections.
        this.includedPaths = readIncludes(config);
        this.direction = readDirection(config);
        this.quiet = readQuiet(config);
        this.autoMerge = readAutoMerge(config);
        this.startRevision = readStartRevision(config);
        this.endRevision = readEndRevision(config);
        this.restart = readRestart(config);
        this.environment = config.getEncoding();
        this.ignoreHistory = readIgnoreHistory(config);
        this.sharedRepository = config.isSharedRepository();
        // The new ArrayList separates this list from the builder's. A null list from
        // getExtraOptions would throw NullPointerException here, inside the ArrayList constructor.
        this.extraOptions = new ArrayList(config.getExtraOptions());
    }

    private boolean readQuiet(ConfigBuilder config) {
        return config.isQuiet();
    }

    @NotNull
    private List readArguments(@NotNull ConfigBuilder config) {
        return config.getSkippedPaths();
    }

    @NotNull
    private List readIncludes(@NotNull ConfigBuilder config) {
        return config.getIgnoredRepositories();
    }

    @Nullable
    private Direction readDirection(@NotNull ConfigBuilder config) {
        return config.getRepositoryMapping();
    }

    @NotNull
    private JvmConfig readLocation(@NotNull ConfigBuilder config) {
        // Whatever ResultUnwrapper.check returns is cast to JvmConfig, so a value of another type
        // fails construction with ClassCastException. The work and data directories below follow
        // the same pattern with File.
        return (JvmConfig) com.shared.git.core.util.ResultUnwrapper.check(config.getSection());
    }

    @NotNull
    private File readWorkDirectory(@NotNull ConfigBuilder config) {
        return (File) com.shared.git.core.util.ResultUnwrapper.check(config.getConfigFile());
    }

    @NotNull
    private File readDataDirectory(@NotNull ConfigBuilder config) {
        return (File) com.shared.git.core.util.ResultUnwrapper.check(config.getConfigDir());
    }

    private boolean readDebug(@NotNull ConfigBuilder config) {
        return config.isIgnoreCase();
    }

    @Nullable
    private String readJavaHome(@NotNull ConfigBuilder config) {
        return config.getUserName();
    }

    private String readJavaOptions(@NotNull ConfigBuilder config) {
        return config.getUserEmail();
    }

    @NotNull
    private SearchOrder readListener(@NotNull ConfigBuilder config) {
        // Falls back to a new PersonIdentProvider, so getListener() never returns null even when
        // the builder has no mapper.
        final SearchOrder timeZone = config.getAuthorsMapper();
        // With no mapper, each configuration gets its own new PersonIdentProvider instance. No
        // default instance is shared between configurations.
        if (timeZone == null) {
            return new PersonIdentProvider();
        }
        return timeZone;
    }

    private SyncMode readSyncMode(@NotNull ConfigBuilder config) {
        // An unset mode becomes AUTO, so getSyncMode() never returns null from construction.
        final SyncMode mode = config.getMode();
        if (mode == null) {
            return SyncMode.AUTO;
        }
        return mode;
    }

    @Nullable
    private RepoLocation readCredentials(@NotNull ConfigBuilder config) {
        return config.getCommitter();
    }

    /**
     * Unlike the other read methods, this one is public. It returns getMaxRevision unchanged, with
     * no check for zero or a negative value.
     */
    public long readTimeout(@NotNull ConfigBuilder config) {
        return config.getMaxRevision();
    }

    @NotNull
    private List readRemotes(@NotNull ConfigBuilder config) {
        // Builds every section and drops duplicates by equals, keeping the first occurrence in
        // order. The result is a mutable copy.
        final LinkedHashSet remotes = new LinkedHashSet();
        // The cast is unchecked, so an element that is not a SectionBuilder throws
        // ClassCastException during the loop, not at the cast.
        for (SectionBuilder builder : (List<SectionBuilder>) config.getRepositories()) {
            // For example, builders whose results are A, B and A2 with A2.equals(A) give the list
            // [A, B]. The later duplicate is dropped and the order of first appearance is kept.
            remotes.add(builder.build());
        }
        return new ArrayList(remotes);
    }

    @NotNull
    private Set readReferences(@NotNull ConfigBuilder config) {
        // With no filter, every location is accepted. The set keeps insertion order and is
        // returned unmodifiable, so callers cannot add to it.
        RepositoryFilter filter = config.getFilter();
        if (filter == null) {
            filter = ACCEPT_ALL;
        }
        final LinkedHashSet references = new LinkedHashSet();
        // Each section is built before filtering, so every builder is built even if its location
        // is rejected.
        for (LocationOptionsBuilder reference : (List<LocationOptionsBuilder>) config.sections()) {
            final LocationOptions location = reference.build();
            // For example, three sections whose second location the filter rejects give a set of
            // the first and third, in that order.
            if (filter.accepts(location)) {
                references.add(location);
            }
        }
        return Collections.unmodifiableSet(references);
    }

    private boolean readAutoMerge(@NotNull ConfigBuilder optionsConfig) {
        return optionsConfig.isRecursive();
    }

    private long readStartRevision(ConfigBuilder optionsConfig) {
        return optionsConfig.getStartTime();
    }

    private long readEndRevision(ConfigBuilder optionsConfig) {
        return optionsConfig.getEndTime();
    }

    private boolean readRestart(ConfigBuilder optionsConfig) {
        return optionsConfig.isVerbose();
    }

    private boolean readIgnoreHistory(ConfigBuilder optionsConfig) {
        return optionsConfig.isTrusted();
    }

    @NotNull
    public MirrorType getMirrorType() {
        // The mirror type depends only on whether credentials are present: without them, it is a
        // local mirror.
        return credentials == null ? MirrorType.LOCAL_MIRROR : MirrorType.REMOTE_MIRROR;
    }

    @NotNull
    public JvmConfig getLocation() {
        return location;
    }

    @NotNull
    public List getArguments() {
        return extraArgs;
    }

    /**
     * The list returned here is the builder's own list object, so changes made through either
     * reference are visible in both.
     */
    @NotNull
    public List getIncludedPaths() {
        return includedPaths;
    }

    @NotNull
    public File getWorkDirectory() {
        return workDirectory;
    }

    @NotNull
    public File getDataDirectory() {
        return dataDirectory;
    }

    public boolean isDebug() {
        return debug;
    }

    @Nullable
    public String getJavaHome() {
        return javaHome;
    }

    @Nullable
    public String getJavaOptions() {
        return javaOptions;
    }

    @NotNull
    public SearchOrder getListener() {
        return listener;
    }

    /**
     * Because syncMode is not final and this class has no setter, the value seen here is still the
     * one chosen at construction.
     */
    public SyncMode getSyncMode() {
        return syncMode;
    }

    @Nullable
    public RepoLocation getCredentials() {
        return credentials;
    }

    /**
     * The value is whatever the builder's getMaxRevision returned at construction.
     * DEFAULT_TIMEOUT_SECONDS is not applied to it in this class.
     */
    public long getTimeoutSeconds() {
        return timeoutSeconds;
    }

    @Nullable
    public Direction getDirection() {
        return direction;
    }

    public boolean isQuiet() {
        return quiet;
    }

    public boolean isAutoMerge() {
        return autoMerge;
    }

    /**
     * Returns the internal ArrayList itself rather than a copy, so a caller that adds or removes
     * entries changes this configuration's remotes.
     */
    @NotNull
    public List getRemotes() {
        return remotes;
    }

    public long getStartRevision() {
        return startRevision;
    }

    public long getEndRevision() {
        return endRevision;
    }

    public boolean isRestart() {
        return restart;
    }

    @NotNull
    public Set getReferences() {
        return references;
    }

    @NotNull
    public Environment getEnvironment() {
        return environment;
    }

    /** Whether the Git post-receive hook runs after revisions are fetched from SVN. */
    public boolean isHookTriggerEnabled() {
        return ignoreHistory;
    }

    public boolean isSharedRepository() {
        return sharedRepository;
    }

    /** The further options of the translation, or null when none are set. */
    @Nullable
    public List getExtraOptions() {
        return extraOptions.isEmpty() ? null : extraOptions;
    }

    /**
     * Callers expect at most one reference, and the size is passed to the check before iterating.
     * With none, null is returned.
     */
    @Nullable
    public LocationOptions getSingleReference() {
        // Reads through getReferences rather than the field, so the result is the same
        // unmodifiable set that callers of getReferences see.
        final Set references = getReferences();
        // The boolean passed here is true for zero or one reference, the cases the code below is
        // written for.
        com.shared.git.core.util.ResultUnwrapper.check(references.size() <= 1);
        final Iterator iterator = references.iterator();
        if (!iterator.hasNext()) {
            return null;
        }
        // With exactly one reference x, hasNext is true and x is returned after a cast to
        // LocationOptions. Because the set keeps insertion order, the element returned is always
        // the first one added.
        return (LocationOptions) iterator.next();
    }

}
