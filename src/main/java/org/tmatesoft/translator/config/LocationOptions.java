/*
 * Holds the settings of one mirrored location in fields fixed at construction.
 * LocationOptionsBuilder.build() passes itself to the package-private constructor, which fills
 * each field from a private read* helper or straight from a builder getter; the location id,
 * layout, Git root, author mapping and path encoding pass through ResultUnwrapper.check on the
 * way. After that the object only answers getters. Its list fields are the builder's own
 * instances, so they can still change through the builder. equals and hashCode compare a fixed
 * subset of the fields, and toString prints a slightly larger one.
 */
package org.tmatesoft.translator.config;

import com.shared.git.core.util.ResultUnwrapper;
import com.bridge.core.lib.translation.SearchOrder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.sync2.RepositoryLayout;
import org.tmatesoft.translator.sync2.SyncedProperties;

import java.io.File;
import java.util.List;

/**
 * Data that describes how a mirror job should process a remote location and store
 * the results.
 */
public class LocationOptions {
    /**
     * Starting values for the switches. LocationOptionsBuilder's constructor takes seven of them,
     * all but merges. LocationSettings' is* getters use the same true or false as fallbacks for
     * eols, ignores, other properties, tags and renames.
     */
    public static final boolean defaultProcessMerges = false;
    public static final boolean defaultProcessEols = true;
    public static final boolean defaultProcessIgnores = true;
    public static final boolean defaultProcessOtherProperties = false;
    public static final boolean defaultProcessTags = false;
    public static final boolean defaultProcessRenames = true;
    public static final boolean defaultProcessCommits = true;
    public static final boolean defaultProcessLocks = true;

    /**
     * Identifier of the location.
     */
    @NotNull
    private final String locationId;

    /**
     * Translation root of the location.
     */
    @Nullable
    private final String translationRoot;

    /**
     * The repository layout that is used when translating particular locations of
     * the remote repository into references in the Git repository.
     */
    @NotNull
    private final RepositoryLayout layout;

    /**
     * The Git repository to which the data is saved.
     */
    @NotNull
    private final File gitRepositoryRoot;

    /**
     * Author mapping used to translate revision authors.
     */
    @NotNull
    private final SearchOrder authorMapping;

    /**
     * Encoding name read from the builder through ResultUnwrapper.check; the builder holds null
     * here until setPathEncoding is called.
     */
    @NotNull
    private final String pathEncoding;

    /**
     * Should Subversion externals be processed?
     */
    private final boolean processExternals;

    /**
     * Should Subversion's eol properties be processed?
     */
    private final boolean processEols;

    /**
     * Should ignore rules be respected?
     */
    private final boolean processIgnores;

    /**
     * Should other Subversion properties be processed?
     */
    private final boolean processOtherProperties;

    /**
     * Should Subversion tags be processed?
     */
    private final boolean processTags;

    /**
     * Should svn renames be translated to Git?
     */
    private final boolean processRenames;

    /**
     * Additional Java options.
     */
    @NotNull
    private final List javaOptions;

    /**
     * Minimal revision to process, or -1 if not set.
     */
    private final long minimalRevision;

    /**
     * Should branch merges be processed?
     */
    private final boolean processMerges;

    /**
     * Should svn mergeinfo be processed?
     */
    private final boolean processMergeInfo;

    /**
     * Limit set by the builder's setFetchLimit, or 0 if that was never called; in this class it is
     * read only by getStreamFileThreshold, which returns it unchanged.
     */
    private final int fetchLimit;

    /**
     * A list of specific paths under the remote root that should be processed.
     */
    @NotNull
    private final List includedPaths;

    /**
     * A list of specific paths under the remote root that should be excluded.
     */
    private final List excludedPaths;

    /**
     * Strings added by the builder's addExtraPath, in insertion order, with duplicates kept.
     */
    private final List extraPaths;

    /**
     * Should svn commits be processed?
     */
    private final boolean processCommits;

    /**
     * Should processing of svn locks be supported?
     */
    private final boolean processLocks;

    /**
     * The builder's option list, where addSvnOptions keeps each option once in first-added order.
     */
    private final List svnOptions;

    /**
     * Null unless the builder's setLayoutOverride was given properties.
     */
    @Nullable
    private final SyncedProperties layoutOverride;

    /**
     * Copied without any check, and null when the builder's withWorkingCopyDir was never called.
     */
    private final File workingCopyDir;

    /**
     * Git-to-SVN switches copied from the builder; there translateAttributes and defaultFilter
     * start true and the other three start false.
     */
    private final boolean translateAttributes;
    private final boolean defaultFilter;
    private final boolean mergeFilesOneByOne;
    private final boolean filesDisabled;
    private final boolean forceDisabled;
    /**
     * Filled by the builder's addBranchPatterns with include true; the excluded list below holds
     * the patterns added with include false.
     */
    @NotNull
    private final List includeBranches;
    @NotNull
    private final List excludeBranches;

    /* package */ LocationOptions(@NotNull LocationOptionsBuilder builder) {
        // Reads every field once. Only the five required single values go through
        // ResultUnwrapper.check; nullable ones such as translationRoot, workingCopyDir and
        // layoutOverride, and all lists, are stored exactly as the builder returns them.
        this.locationId = readLocationId(builder);
        this.translationRoot = readTranslationRoot(builder);
        this.layout = readLayout(builder);
        this.gitRepositoryRoot = readGitRepositoryRoot(builder);
        this.authorMapping = readAuthorMapping(builder);
        this.pathEncoding = readPathEncoding(builder);
        this.processExternals = readProcessExternals(builder);
        this.processEols = readProcessEols(builder);
        this.processIgnores = readProcessIgnores(builder);
        this.processOtherProperties = readProcessOtherProperties(builder);
        this.processTags = readProcessTags(builder);
        this.processRenames = readProcessRenames(builder);
        this.javaOptions = readJavaOptions(builder);
        this.minimalRevision = readMinimalRevision(builder);
        // Taken straight from the getter instead of a read* helper, as are svnOptions, the
        // Git-to-SVN switches and the branch lists below.
        this.fetchLimit = builder.getFetchLimit();
        this.processMerges = readProcessMerges(builder);
        this.processMergeInfo = readProcessMergeInfo(builder);
        // The three path lists, like svnOptions, javaOptions and the branch lists, are the
        // builder's ArrayList instances, not copies, so an addIncludePath on the builder after
        // build() also shows up here.
        this.includedPaths = readIncludePaths(builder);
        this.excludedPaths = readExcludePaths(builder);
        this.extraPaths = readExtraPaths(builder);
        this.processCommits = readProcessCommits(builder);
        this.processLocks = readProcessLocks(builder);
        this.svnOptions = builder.getSvnOptions();
        this.layoutOverride = readLayoutOverride(builder);
        this.workingCopyDir = readWorkingCopyDir(builder);
        this.translateAttributes = builder.isTranslateAttributes();
        this.defaultFilter = builder.isDefaultFilter();
        this.mergeFilesOneByOne = builder.isMergeFilesOneByOne();
        this.filesDisabled = builder.isFilesDisabled();
        this.forceDisabled = builder.isForceDisabled();
        this.includeBranches = builder.getIncludeBranches();
        this.excludeBranches = builder.getExcludeBranches();
    }

    /**
     * Returned as is; neither this helper nor the builder checks the range, so any long, including
     * negatives other than -1, arrives unchanged.
     */
    private long readMinimalRevision(@NotNull LocationOptionsBuilder builder) {
        return builder.getMinimalRevision();
    }

    @NotNull
    private List readJavaOptions(@NotNull LocationOptionsBuilder builder) {
        return builder.getJavaOptions();
    }

    @NotNull
    private String readLocationId(@NotNull LocationOptionsBuilder builder) {
        // The builder sets its id only in its constructor, so this is the argument given to new
        // LocationOptionsBuilder(id).
        return ResultUnwrapper.check(builder.getLocationId());
    }

    @Nullable
    private String readTranslationRoot(@NotNull LocationOptionsBuilder builder) {
        return builder.getTranslationRoot();
    }

    @NotNull
    private File readGitRepositoryRoot(@NotNull LocationOptionsBuilder builder) {
        return ResultUnwrapper.check(builder.getGitRepositoryRoot());
    }

    @NotNull
    private RepositoryLayout readLayout(@NotNull LocationOptionsBuilder builder) {
        return ResultUnwrapper.check(builder.getLayout());
    }

    @NotNull
    private SearchOrder readAuthorMapping(@NotNull LocationOptionsBuilder builder) {
        return ResultUnwrapper.check(builder.getAuthorMapping());
    }

    private String readPathEncoding(LocationOptionsBuilder builder) {
        return ResultUnwrapper.check(builder.getPathEncoding());
    }

    private boolean readProcessExternals(@NotNull LocationOptionsBuilder builder) {
        return builder.isProcessExternals();
    }

    private boolean readProcessEols(@NotNull LocationOptionsBuilder builder) {
        return builder.isProcessEols();
    }

    private boolean readProcessIgnores(@NotNull LocationOptionsBuilder builder) {
        return builder.isProcessIgnores();
    }

    private boolean readProcessOtherProperties(@NotNull LocationOptionsBuilder builder) {
        return builder.isProcessOtherProperties();
    }

    private boolean readProcessTags(@NotNull LocationOptionsBuilder builder) {
        return builder.isProcessTags();
    }

    private boolean readProcessRenames(@NotNull LocationOptionsBuilder builder) {
        return builder.isProcessRenames();
    }

    private boolean readProcessMerges(@NotNull LocationOptionsBuilder builder) {
        return builder.isProcessMerges();
    }

    private boolean readProcessCommits(@NotNull LocationOptionsBuilder builder) {
        return builder.isProcessCommits();
    }

    private boolean readProcessLocks(@NotNull LocationOptionsBuilder builder) {
        return builder.isProcessLocks();
    }

    private boolean readProcessMergeInfo(@NotNull LocationOptionsBuilder builder) {
        return builder.isProcessMergeInfo();
    }

    private List readIncludePaths(@NotNull LocationOptionsBuilder builder) {
        return builder.getIncludePaths();
    }

    private List readExcludePaths(@NotNull LocationOptionsBuilder builder) {
        return builder.getExcludePaths();
    }

    private List readExtraPaths(@NotNull LocationOptionsBuilder builder) {
        return builder.getExtraPaths();
    }

    private File readWorkingCopyDir(@NotNull LocationOptionsBuilder builder) {
        return builder.getWorkingCopyDir();
    }

    /**
     * Returns the shared list itself, so a caller adding to it changes the builder and every
     * options object built from it.
     */
    public List getSvnOptions() {
        return svnOptions;
    }

    private SyncedProperties readLayoutOverride(LocationOptionsBuilder builder) {
        return builder.getLayoutOverride();
    }

    public int getStreamFileThreshold() {
        return fetchLimit;
    }

    @NotNull
    public String getLocationId() {
        return locationId;
    }

    @NotNull
    public List getJavaOptions() {
        return javaOptions;
    }

    /**
     * Returns -1 when no minimal revision was set, the builder's starting value;
     * LocationSettings.getMinimalRevision also returns -1 when its key is absent.
     */
    public long getMinimalRevision() {
        return minimalRevision;
    }

    /**
     * Null when the builder never got withTranslationRoot, whereas
     * LocationSettings.getTranslationRoot falls back to an empty string.
     */
    @Nullable
    public String getTranslationRoot() {
        return translationRoot;
    }

    @NotNull
    public RepositoryLayout getLayout() {
        return layout;
    }

    @NotNull
    public File getGitRepositoryRoot() {
        return gitRepositoryRoot;
    }

    @NotNull
    public SearchOrder getAuthorMapping() {
        return authorMapping;
    }

    @NotNull
    public String getPathEncoding() {
        return pathEncoding;
    }

    public boolean isProcessExternals() {
        return processExternals;
    }

    public boolean isProcessEols() {
        return processEols;
    }

    public boolean isProcessIgnores() {
        return processIgnores;
    }

    public boolean isProcessOtherProperties() {
        return processOtherProperties;
    }

    public boolean isProcessTags() {
        return processTags;
    }

    public boolean isProcessRenames() {
        return processRenames;
    }

    public boolean isProcessMerges() {
        return processMerges;
    }

    public boolean isProcessMergeInfo() {
        return processMergeInfo;
    }

    @NotNull
    public List getIncludePaths() {
        return includedPaths;
    }

    @NotNull
    public List getExcludePaths() {
        return excludedPaths;
    }

    @NotNull
    public List getExtraPaths() {
        return extraPaths;
    }

    public boolean isProcessCommits() {
        return processCommits;
    }

    public boolean isProcessLocks() {
        return processLocks;
    }

    @Nullable
    public SyncedProperties getLayoutOverride() {
        return layoutOverride;
    }

    public File getWorkingCopyDir() {
        return workingCopyDir;
    }

    /** Whether .gitattributes files are translated. */
    public boolean isTranslateAttributes() {
        return translateAttributes;
    }

    /**
     * Whether a fetch leaves out roots created as plain directories below another root
     * (PathFilter.DEFAULT); otherwise no root is left out.
     */
    public boolean useDefaultFilter() {
        return defaultFilter;
    }

    public boolean isMergeFilesOneByOne() {
        return mergeFilesOneByOne;
    }

    public boolean isFilesDisabled() {
        return filesDisabled;
    }

    public boolean isForceDisabled() {
        return forceDisabled;
    }

    /** Branch patterns translated even when an exclude pattern matches them. */
    @NotNull
    public List getIncludeBranches() {
        return includeBranches;
    }

    /** Branch patterns left out of the translation. */
    @NotNull
    public List getExcludeBranches() {
        return excludeBranches;
    }

    /**
     * Equality is decided by thirteen fields: minimalRevision; the externals, eols, ignores,
     * other-properties and tags flags; and the author mapping, Git root, Java options, layout,
     * location id, path encoding and translation root. hashCode mixes the same thirteen. A field
     * added to one method must be added to the other, so that equal objects keep equal hashes.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass() rather than instanceof, so an instance of a subclass never equals a
        // plain LocationOptions and the relation stays symmetric.
        if (o == null || getClass() != o.getClass()) return false;

        LocationOptions that = (LocationOptions) o;

        // minimalRevision is compared as a long, so revisions above Integer.MAX_VALUE still
        // compare exactly.
        if (minimalRevision != that.minimalRevision) return false;
        if (processEols != that.processEols) return false;
        if (processExternals != that.processExternals) return false;
        if (processIgnores != that.processIgnores) return false;
        if (processOtherProperties != that.processOtherProperties) return false;
        if (processTags != that.processTags) return false;
        // These object fields are @NotNull, so equals is called on them without a null check;
        // translationRoot, the nullable one, is handled separately below.
        if (!authorMapping.equals(that.authorMapping)) return false;
        if (!gitRepositoryRoot.equals(that.gitRepositoryRoot)) return false;
        if (!javaOptions.equals(that.javaOptions)) return false;
        if (!layout.equals(that.layout)) return false;
        if (!locationId.equals(that.locationId)) return false;
        if (!pathEncoding.equals(that.pathEncoding)) return false;
        // Null-safe: two null roots count as equal, while a null root and a non-null root do not.
        if (translationRoot != null ? !translationRoot.equals(that.translationRoot) : that.translationRoot != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Classic 31-multiplier fold: each step multiplies the running value by 31 and adds the
        // next field's hash. A boolean counts as 1 or 0, and a null translationRoot counts as 0.
        int result = locationId.hashCode();
        result = 31 * result + (translationRoot != null ? translationRoot.hashCode() : 0);
        result = 31 * result + layout.hashCode();
        result = 31 * result + gitRepositoryRoot.hashCode();
        result = 31 * result + authorMapping.hashCode();
        result = 31 * result + pathEncoding.hashCode();
        result = 31 * result + (processExternals ? 1 : 0);
        result = 31 * result + (processEols ? 1 : 0);
        result = 31 * result + (processIgnores ? 1 : 0);
        result = 31 * result + (processOtherProperties ? 1 : 0);
        result = 31 * result + (processTags ? 1 : 0);
        result = 31 * result + javaOptions.hashCode();
        // XORs the high half of the long into its low half. For the unset value -1 this gives
        // 0xFFFFFFFF00000000, whose int cast is 0.
        result = 31 * result + (int)(minimalRevision ^ (minimalRevision >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // Prints fourteen fields in declaration order, from locationId to minimalRevision: the
        // equality set plus processRenames. The path, branch and svn option lists and the later
        // switches are left out.
        final StringBuilder builder = new StringBuilder();
        builder.append("LocationOptions");
        builder.append('[');
        builder.append("locationId='").append(locationId).append('\'');
        // A null translationRoot prints as 'null' between the quotes, since StringBuilder appends
        // a null String as that text.
        builder.append(", translationRoot='").append(translationRoot).append('\'');
        builder.append(", layout=").append(layout);
        builder.append(", gitRepositoryRoot=").append(gitRepositoryRoot);
        builder.append(", authorMapping=").append(authorMapping);
        builder.append(", pathEncoding='").append(pathEncoding).append('\'');
        builder.append(", processExternals=").append(processExternals);
        builder.append(", processEols=").append(processEols);
        builder.append(", processIgnores=").append(processIgnores);
        builder.append(", processOtherProperties=").append(processOtherProperties);
        builder.append(", processTags=").append(processTags);
        builder.append(", processRenames=").append(processRenames);
        builder.append(", javaOptions=").append(javaOptions);
        builder.append(", minimalRevision=").append(minimalRevision);
        builder.append(']');
        return builder.toString();
    }
}
