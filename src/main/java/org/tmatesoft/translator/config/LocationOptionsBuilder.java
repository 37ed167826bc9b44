/*
 * Collects a location's settings through a constructor that fills starting values and then through
 * setters, with* and add* methods, and hands itself to LocationOptions through build(). The with*
 * methods and most add* methods return this for chaining; the set* methods and addSvnOptions
 * return void. Lists are kept in final or constructor-set fields and passed on by reference, so
 * every LocationOptions built from one builder shares them with it. Scalar values are copied at
 * each build(), so later setter calls affect only later builds.
 */
package org.tmatesoft.translator.config;

import com.bridge.core.lib.translation.SearchOrder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.sync2.RepositoryLayout;
import org.tmatesoft.translator.sync2.SyncedProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Mutable data type that is used to build immutable LocationOptions instances.
 */
public class LocationOptionsBuilder {

    /**
     * Identifier of the location.
     */
    private final String locationId;

    /**
     * Translation root of the location.
     */
    private String translationRoot;

    /**
     * The repository layout that is used when translating particular locations of
     * the remote repository into references in the Git repository.
     */
    private RepositoryLayout layout;

    /**
     * The Git repository to which the data is saved.
     */
    private File gitRepositoryRoot;

    /**
     * Author mapping used to translate revision authors.
     */
    private SearchOrder authorMapping;

    /**
     * Null until setPathEncoding is called; LocationOptions reads it through
     * ResultUnwrapper.check.
     */
    private String pathEncoding;

    /**
     * Should Subversion externals be processed?
     */
    private boolean processExternals;

    /**
     * Should Subversion's eol properties be processed?
     */
    private boolean processEols;

    /**
     * Should ignore rules be respected?
     */
    private boolean processIgnores;

    /**
     * Should other Subversion properties be processed?
     */
    private boolean processOtherProperties;

    /**
     * Should Subversion tags be processed?
     */
    private boolean processTags;

    /**
     * Should svn renames be translated to Git?
     */
    private boolean processRenames;

    /**
     * Should branch merges be processed?
     */
    private boolean processMerges;

    /**
     * Should svn commits be processed?
     */
    private boolean processCommits;

    /**
     * Should processing of svn locks be supported?
     */
    private boolean processLocks;

    /**
     * Should svn mergeinfo be processed?
     */
    private boolean processMergeInfo;

    /**
     * A list of specific paths under the remote root that should be processed.
     */
    @NotNull
    private final List includePaths;

    /**
     * A list of specific paths under the remote root that should be excluded.
     */
    @NotNull
    private final List excludePaths;

    /**
     * Filled by addExtraPath. Like the include and exclude lists, it is created empty in the
     * constructor and never replaced.
     */
    @NotNull
    private final List extraPaths;

    private SyncedProperties layoutOverride;

    /**
     * Additional Java options.
     */
    @NotNull
    private final List javaOptions = new ArrayList();

    /**
     * Minimal revision to process, or -1 if not set.
     */
    private long minimalRevision;

    /**
     * Not set in the constructor, so it is 0 until setFetchLimit; LocationOptions returns it from
     * getStreamFileThreshold.
     */
    private int fetchLimit;

    /**
     * Not final, but assigned only in the constructor; addSvnOptions keeps each option in it once.
     */
    @NotNull
    private List svnOptions;

    /**
     * Has no starting value, so it stays null until withWorkingCopyDir.
     */
    @Nullable
    private File workingCopyDir;

    /**
     * Eols, ignores, other properties, tags, renames, commits and locks start from the
     * LocationOptions defaults. Externals, merges and mergeinfo are set to a literal false, and
     * minimalRevision starts at -1. The three path lists and svnOptions start empty, and
     * layoutOverride starts null. translationRoot, layout, gitRepositoryRoot, authorMapping,
     * pathEncoding, workingCopyDir and fetchLimit get no value here, so they stay null or 0 until
     * their setters run.
     */
    public LocationOptionsBuilder(@NotNull String locationId) {
        this.locationId = locationId;
        this.processExternals = false;
        this.processEols = LocationOptions.defaultProcessEols;
        this.processIgnores = LocationOptions.defaultProcessIgnores;
        this.processOtherProperties = LocationOptions.defaultProcessOtherProperties;
        this.processTags = LocationOptions.defaultProcessTags;
        this.processRenames = LocationOptions.defaultProcessRenames;
        this.minimalRevision = -1L;
        this.processMerges = false;
        this.processCommits = LocationOptions.defaultProcessCommits;
        this.processLocks = LocationOptions.defaultProcessLocks;
        this.processMergeInfo = false;
        this.includePaths = new ArrayList();
        this.excludePaths = new ArrayList();
        this.extraPaths = new ArrayList();
        this.layoutOverride = null;
        this.svnOptions = new ArrayList();
    }

    public void setProcessMerges(boolean merges) {
        this.processMerges = merges;
    }

    public boolean isProcessMerges() {
        return this.processMerges;
    }

    public void setProcessMergeInfo(boolean mergeInfo) {
        this.processMergeInfo = mergeInfo;
    }

    public boolean isProcessMergeInfo() {
        return this.processMergeInfo;
    }

    /**
     * Returns the live list; options added through it skip the duplicate check that addSvnOptions
     * applies.
     */
    public List getSvnOptions() {
        return this.svnOptions;
    }

    /**
     * Appends each option not yet present and keeps first-seen order. For example, with [a] held,
     * adding [b, a, b] adds b, skips a, then skips the second b, leaving [a, b]. Each element is
     * cast to String, so a non-String element throws ClassCastException.
     */
    public void addSvnOptions(Collection options) {
        Iterator iterator = options.iterator();

        while (iterator.hasNext()) {
            String option = (String) iterator.next();
            if (!this.svnOptions.contains(option)) {
                this.svnOptions.add(option);
            }
        }

    }

    /**
     * Appends without a duplicate check, unlike addSvnOptions, so the same path added twice is
     * stored twice; the exclude and extra lists behave the same way.
     */
    public LocationOptionsBuilder addIncludePath(String path) {
        this.includePaths.add(path);
        return this;
    }

    /**
     * Returns the live list; build() passes this same instance to LocationOptions.
     */
    public List getIncludePaths() {
        return this.includePaths;
    }

    public LocationOptionsBuilder addExcludePath(String path) {
        this.excludePaths.add(path);
        return this;
    }

    public List getExcludePaths() {
        return this.excludePaths;
    }

    public LocationOptionsBuilder addExtraPath(String path) {
        this.extraPaths.add(path);
        return this;
    }

    public List getExtraPaths() {
        return this.extraPaths;
    }

    @Nullable
    public SyncedProperties getLayoutOverride() {
        return this.layoutOverride;
    }

    /**
     * Passing null clears the override and returns to the constructor's starting state.
     */
    public void setLayoutOverride(@Nullable SyncedProperties properties) {
        this.layoutOverride = properties;
    }

    /**
     * Always the constructor argument, since the field is final and set only once.
     */
    @Nullable
    public String getLocationId() {
        return this.locationId;
    }

    @Nullable
    public String getTranslationRoot() {
        return this.translationRoot;
    }

    /**
     * Null is allowed and is also the starting value; it leaves LocationOptions.getTranslationRoot
     * null.
     */
    @NotNull
    public LocationOptionsBuilder withTranslationRoot(@Nullable String translationRoot) {
        this.translationRoot = translationRoot;
        return this;
    }

    @Nullable
    public RepositoryLayout getLayout() {
        return this.layout;
    }

    @NotNull
    public LocationOptionsBuilder withLayout(@NotNull RepositoryLayout layout) {
        this.layout = layout;
        return this;
    }

    /**
     * javaOptions is created at its declaration, not in the constructor. Options keep their order
     * and duplicates, and the list takes part in LocationOptions.equals and hashCode.
     */
    public LocationOptionsBuilder addJavaOption(@NotNull String option) {
        this.javaOptions.add(option);
        return this;
    }

    @NotNull
    public List getJavaOptions() {
        return this.javaOptions;
    }

    /**
     * Stored without a range check, so any long, whether positive, 0 or negative, reaches
     * LocationOptions as given.
     */
    public void setMinimalRevision(long revision) {
        this.minimalRevision = revision;
    }

    public long getMinimalRevision() {
        return this.minimalRevision;
    }

    @NotNull
    public File getGitRepositoryRoot() {
        return this.gitRepositoryRoot;
    }

    @NotNull
    public LocationOptionsBuilder withGitRepositoryRoot(@NotNull File gitRepositoryRoot) {
        this.gitRepositoryRoot = gitRepositoryRoot;
        return this;
    }

    @Nullable
    public SearchOrder getAuthorMapping() {
        return this.authorMapping;
    }

    /**
     * Returns void, so unlike withAuthorMapping it cannot sit in a call chain.
     */
    public void setPathEncoding(@NotNull String pathEncoding) {
        this.pathEncoding = pathEncoding;
    }

    @Nullable
    public String getPathEncoding() {
        return this.pathEncoding;
    }

    @NotNull
    public LocationOptionsBuilder withAuthorMapping(@NotNull SearchOrder authorMapping) {
        this.authorMapping = authorMapping;
        return this;
    }

    public boolean isProcessExternals() {
        return this.processExternals;
    }

    @NotNull
    public LocationOptionsBuilder withProcessExternals(boolean processExternals) {
        this.processExternals = processExternals;
        return this;
    }

    public boolean isProcessEols() {
        return this.processEols;
    }

    @NotNull
    public LocationOptionsBuilder withProcessEols(boolean processEols) {
        this.processEols = processEols;
        return this;
    }

    public boolean isProcessIgnores() {
        return this.processIgnores;
    }

    public boolean isProcessOtherProperties() {
        return this.processOtherProperties;
    }

    @NotNull
    public LocationOptionsBuilder withProcessIgnores(boolean processIgnores) {
        this.processIgnores = processIgnores;
        return this;
    }

    @NotNull
    public LocationOptionsBuilder withProcessOtherProperties(boolean processOtherProperties) {
        this.processOtherProperties = processOtherProperties;
        return this;
    }

    public boolean isProcessTags() {
        return this.processTags;
    }

    @NotNull
    public LocationOptionsBuilder withProcessTags(boolean processTags) {
        this.processTags = processTags;
        return this;
    }

    public boolean isProcessCommits() {
        return this.processCommits;
    }

    @NotNull
    public LocationOptionsBuilder withProcessCommits(boolean processCommits) {
        this.processCommits = processCommits;
        return this;
    }

    public boolean isProcessLocks() {
        return this.processLocks;
    }

    @NotNull
    public LocationOptionsBuilder withProcessLocks(boolean processLocks) {
        this.processLocks = processLocks;
        return this;
    }

    public boolean isProcessRenames() {
        return this.processRenames;
    }

    @NotNull
    public LocationOptionsBuilder withProcessRenames(boolean processRenames) {
        this.processRenames = processRenames;
        return this;
    }

    public int getFetchLimit() {
        return this.fetchLimit;
    }

    /**
     * No range check; a negative limit is stored as given.
     */
    public void setFetchLimit(int fetchLimit) {
        this.fetchLimit = fetchLimit;
    }

    @Nullable
    public File getWorkingCopyDir() {
        return this.workingCopyDir;
    }

    /**
     * Null is accepted and leaves LocationOptions.getWorkingCopyDir null.
     */
    public LocationOptionsBuilder withWorkingCopyDir(@Nullable File workingCopyDir) {
        this.workingCopyDir = workingCopyDir;
        return this;
    }

    /**
     * Flags of the Git-to-SVN side; the defaults translate .gitattributes, use PathFilter.DEFAULT
     * and leave the other switches off.
     */
    private boolean translateAttributes = true;
    private boolean defaultFilter = true;
    private boolean mergeFilesOneByOne;
    private boolean filesDisabled;
    private boolean forceDisabled;
    /**
     * addBranchPatterns(true, ...) appends here, and addBranchPatterns(false, ...) appends to
     * excludeBranches below. Both lists start empty and keep duplicates.
     */
    @NotNull
    private List includeBranches = new ArrayList();
    @NotNull
    private List excludeBranches = new ArrayList();

    public boolean isTranslateAttributes() {
        return translateAttributes;
    }

    public LocationOptionsBuilder withTranslateAttributes(boolean translateAttributes) {
        this.translateAttributes = translateAttributes;
        return this;
    }

    public boolean isDefaultFilter() {
        return defaultFilter;
    }

    public LocationOptionsBuilder withDefaultFilter(boolean defaultFilter) {
        this.defaultFilter = defaultFilter;
        return this;
    }

    public boolean isMergeFilesOneByOne() {
        return mergeFilesOneByOne;
    }

    public LocationOptionsBuilder withMergeFilesOneByOne(boolean mergeFilesOneByOne) {
        this.mergeFilesOneByOne = mergeFilesOneByOne;
        return this;
    }

    public boolean isFilesDisabled() {
        return filesDisabled;
    }

    public LocationOptionsBuilder withFilesDisabled(boolean filesDisabled) {
        this.filesDisabled = filesDisabled;
        return this;
    }

    public boolean isForceDisabled() {
        return forceDisabled;
    }

    public LocationOptionsBuilder withForceDisabled(boolean forceDisabled) {
        this.forceDisabled = forceDisabled;
        return this;
    }

    @NotNull
    public List getIncludeBranches() {
        return includeBranches;
    }

    @NotNull
    public List getExcludeBranches() {
        return excludeBranches;
    }

    /** Adds the branch patterns to the included (include true) or the excluded ones. */
    public LocationOptionsBuilder addBranchPatterns(boolean include, @NotNull Collection patterns) {
        (include ? includeBranches : excludeBranches).addAll(patterns);
        return this;
    }

    /**
     * Each call makes a new LocationOptions. Scalar values are copied at that moment, so later
     * setter calls affect only later builds. Every list is handed over by reference and stays
     * shared by the builder and all the objects it built.
     */
    @NotNull
    public LocationOptions build() {
        return new LocationOptions(this);
    }

}
