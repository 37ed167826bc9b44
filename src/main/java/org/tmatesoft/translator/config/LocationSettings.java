/*
 * Reads and writes one location's settings in the owner's store, turning stored strings into URLs,
 * files, numbers, flags and lists, with fallbacks. Most accessors pass a CommandSpec through
 * apply() before calling getOwner(). Authors files, their encoding and the path encoding also
 * consult the applyOptional() key. The process* flags read a SettingDescriptor key qualified with
 * getValue() and, when it is absent, fall back to the unqualified global key. Several numeric
 * setters and setAuthFiles clear their entry when given a sentinel such as -1 or an empty list, so
 * the getter's default applies again.
 */
package org.tmatesoft.translator.config;

import com.bridge.core.lib.translation.TranslationContext;
import com.bridge.core.lib.model.RepoLocation;
import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.sync2.SyncedProperties;
import org.tmatesoft.translator.util.TranslatorException;

import java.io.File;
import java.util.List;

// Helper class to configure repository, mappings and other settings.
public class LocationSettings extends AbstractSetting {

    // Default refs.
    public static final String defaultTrunkRef = "refs/heads/master";
    public static final String defaultBranchesRef = "refs/heads/*";
    public static final String defaultTagsRef = "refs/tags/*";
    public static final String defaultShelvesRef = "refs/shelves/*";

    public static final String defaultTrunkMapping = "trunk:" + defaultTrunkRef;
    public static final String defaultBranchesMapping = "branches/*:" + defaultBranchesRef;
    public static final String defaultTagsMapping = "tags/*:" + defaultTagsRef;
    public static final String defaultShelvesMapping = "shelves/*:" + defaultShelvesRef;

    // Descriptors for settings.
    private static final CommandSpec urlKey =
            CommandSpec.create(AbstractSetting.DUMMY, "url");
    private static final CommandSpec authKey =
            CommandSpec.create(AbstractSetting.DUMMY, "auth");
    private static final CommandSpec repositoryKey =
            CommandSpec.create(AbstractSetting.DUMMY, "repository");
    private static final CommandSpec translationRootKey =
            CommandSpec.create(AbstractSetting.DUMMY, "translationRoot");
    private static final CommandSpec authorsFileKey =
            CommandSpec.create(AbstractSetting.DUMMY, "authorsFile");
    private static final CommandSpec authorsFileEncodingKey =
            CommandSpec.create(AbstractSetting.DUMMY, "authorsFileEncoding");
    private static final CommandSpec pathEncodingKey =
            CommandSpec.create(AbstractSetting.DUMMY, "pathEncoding");

    // Mappings.
    public static final CommandSpec trunkKey =
            CommandSpec.create(AbstractSetting.DUMMY, "trunk");
    public static final CommandSpec branchesKey =
            CommandSpec.create(AbstractSetting.DUMMY, "branches");
    public static final CommandSpec tagsKey =
            CommandSpec.create(AbstractSetting.DUMMY, "tags");
    public static final CommandSpec shelvesKey =
            CommandSpec.create(AbstractSetting.DUMMY, "shelves");

    // Exclude setting.
    public static final CommandSpec excludeBranchesKey =
            CommandSpec.create(AbstractSetting.DUMMY, "excludeBranches");
    public static final CommandSpec excludeTagsKey =
            CommandSpec.create(AbstractSetting.DUMMY, "excludeTags");

    // Other mirror settings.
    public static final CommandSpec minimalRevisionKey =
            CommandSpec.create(AbstractSetting.DUMMY, "minimalRevision");
    public static final CommandSpec fetchIntervalKey =
            CommandSpec.create(AbstractSetting.DUMMY, "fetchInterval");
    public static final CommandSpec connectTimeoutKey =
            CommandSpec.create(AbstractSetting.DUMMY, "connectTimeout");
    public static final CommandSpec readTimeoutKey =
            CommandSpec.create(AbstractSetting.DUMMY, "readTimeout");
    public static final CommandSpec httpSpoolingKey =
            CommandSpec.create(AbstractSetting.DUMMY, "httpSpooling");
    public static final CommandSpec triggerSvnPostReceiveKey =
            CommandSpec.create(AbstractSetting.DUMMY, "triggerSvnPostReceive");
    public static final CommandSpec streamFileThresholdKey =
            CommandSpec.create(AbstractSetting.DUMMY, "streamFileThreshold");
    public static final CommandSpec keepGitCommitTimeKey =
            CommandSpec.create(AbstractSetting.DUMMY, "keepGitCommitTime");
    public static final CommandSpec skipKey =
            CommandSpec.create(AbstractSetting.DUMMY, "skip");
    public static final CommandSpec includePathKey =
            CommandSpec.create(AbstractSetting.DUMMY, "includePath");
    public static final CommandSpec excludePathKey =
            CommandSpec.create(AbstractSetting.DUMMY, "excludePath");
    public static final CommandSpec revisionPropertiesKey =
            CommandSpec.create(AbstractSetting.DUMMY, "revisionProperties");
    // Git-to-SVN switches of a location.
    public static final CommandSpec includeBranchesKey =
            CommandSpec.create(AbstractSetting.DUMMY, "includeBranches");
    public static final CommandSpec translateAttributesKey =
            CommandSpec.create(AbstractSetting.DUMMY, "translateAttributes");
    public static final CommandSpec defaultPathFilterKey =
            CommandSpec.create(AbstractSetting.DUMMY, "defaultPathFilter");
    public static final CommandSpec mergeFilesOneByOneKey =
            CommandSpec.create(AbstractSetting.DUMMY, "mergeFilesOneByOne");
    public static final CommandSpec filesDisabledKey =
            CommandSpec.create(AbstractSetting.DUMMY, "filesDisabled");
    public static final CommandSpec forceDisabledKey =
            CommandSpec.create(AbstractSetting.DUMMY, "forceDisabled");

    // Some values.
    public static final String stdValue = "std";
    /**
     * getFetchInterval compares the stored text with "no" and "infinity" ignoring case, so "NO" or
     * "Infinity" count too.
     */
    public static final String noValue = "no";
    public static final String infinityValue = "infinity";

    /**
     * Keeps no state of its own; every argument is passed to AbstractSetting.
     */
    public LocationSettings(@NotNull GitSettings owner,
                            @NotNull ConfigStore config,
                            @NotNull ConfigStore defaultConfig,
                            @Nullable String value) {
        super(owner, config, defaultConfig, value);
    }

    /** The key as this location stores it, for messages about its value. */
    @NotNull
    public OptionKey resolveKey(@NotNull CommandSpec key) {
        return new OptionKey(apply(key));
    }

    // Get base directory.
    public File getBaseDirectory() {
        return getOwner().getRootDirectory();
    }

    // Repository URL.
    public void setUrl(RepoLocation url) {
        getOwner().setLocation(apply(urlKey), url);
    }

    @SneakyThrows
    public RepoLocation getUrl() {
        String value = getOwner().getString(apply(urlKey));
        if (value != null) {
            try {
                return RepoLocation.parse(value);
            } catch (RuntimeException e) {
                throw TranslatorException.wrap(e);
            }
        } else {
            return null;
        }
    }

    // Translation root.
    public void setTranslationRoot(String value) {
        getOwner().setString(apply(translationRootKey), value);
    }

    /**
     * Falls back to an empty string when unset, whereas LocationOptions keeps a null translation
     * root.
     */
    @NotNull
    public String getTranslationRoot() {
        return getOwner().getStringOrDefault(apply(translationRootKey), "");
    }

    // Git repository.
    @Nullable
    public File getRepository() {
        return getOwner().resolveFile(apply(repositoryKey), false);
    }

    // Mappings.
    @Nullable
    public String getTrunk() {
        return getOwner().getString(apply(trunkKey));
    }

    @Nullable
    public String getBranchPattern() {
        return getOwner().getString(apply(branchesKey));
    }

    /**
     * Reads the same branchesKey entry as getBranchPattern, but as a string list; setBranchPattern
     * and setBranchPatterns also write that one key.
     */
    @NotNull
    public List getBranchPatterns() {
        return getOwner().getStringList(apply(branchesKey));
    }

    @Nullable
    public String getTagPattern() {
        return getOwner().getString(apply(tagsKey));
    }

    @NotNull
    public List getTagPatterns() {
        return getOwner().getStringList(apply(tagsKey));
    }

    @Nullable
    public String getShelvesPattern() {
        return getOwner().getString(apply(shelvesKey));
    }

    // Exclude patterns.
    @NotNull
    public List getExcludeBranches() {
        return getOwner().getStringList(apply(excludeBranchesKey));
    }

    @NotNull
    public List getExcludeTags() {
        return getOwner().getStringList(apply(excludeTagsKey));
    }

    /**
     * A null pattern is ignored. A non-null one goes through addString, while the single-value
     * setters here use setString.
     */
    public void setExcludeBranches(String pattern) {
        if (pattern != null)
            getOwner().addString(apply(excludeBranchesKey), pattern);
    }

    /**
     * Follows the same rule as setExcludeBranches, for excluded paths.
     */
    public void setExcludePath(String path) {
        if (path != null)
            getOwner().addString(apply(excludePathKey), path);
    }

    @NotNull
    public SyncedProperties getRevisionProperties() {
        // The stored string is parsed again on every call; nothing is cached.
        return SyncedProperties.parse(getOwner().getString(apply(revisionPropertiesKey)));
    }

    @NotNull
    public String getPathEncoding() {
        // Looks up in two steps. The location's key is read first with a null default, so that its
        // absence can be seen. If it is absent, the applyOptional key is read with
        // TranslationContext.DEFAULT_PATH_ENCODING as the default. With neither key set, the
        // default encoding is returned; a value under the location's key always wins over the
        // optional one.
        String encoding = getOwner().getStringOrDefault(apply(pathEncodingKey), (String) null);
        if (encoding == null) {
            encoding = getOwner().getStringOrDefault(applyOptional(pathEncodingKey),
                    TranslationContext.DEFAULT_PATH_ENCODING);
        }

        return encoding;
    }

    /**
     * Tests presence under SettingDescriptor.layoutOverrideKey qualified with getValue(), the same
     * key getLayoutOverrides reads, rather than under an apply() key.
     */
    public boolean hasLayoutOverride() {
        return this.getOwner().getString(SettingDescriptor.layoutOverrideKey.qualify(this.getValue())) != null;
    }

    @NotNull
    public List getLayoutOverrides() {
        return getOwner().getEntries(SettingDescriptor.layoutOverrideKey.qualify(this.getValue()));
    }

    public File getOverrideDirectory() {
        return getOwner().getFile(SettingDescriptor.overrideDirectoryKey.qualify(this.getValue()));
    }

    /**
     * Returns -1 when unset, the same marker LocationOptionsBuilder starts with.
     * setMinimalRevision removes the entry for 0 or less, so setMinimalRevision(0) followed by
     * this call gives -1.
     */
    public long getMinimalRevision() {
        return getOwner().getLong(apply(minimalRevisionKey), -1L);
    }

    /**
     * The word values are tested before the numeric read and ignore case: "no" gives 0 and
     * "infinity" gives -1. Any other text goes to getLong, whose default is 60 when the entry is
     * absent.
     */
    public long getFetchInterval() {
        String interval = getOwner().getString(apply(fetchIntervalKey));
        if ("no".equalsIgnoreCase(interval)) {
            return 0L;
        } else {
            return "infinity".equalsIgnoreCase(interval) ? -1L :
                    getOwner().getLong(apply(fetchIntervalKey), 60L);
        }
    }

    public long getConnectTimeout() {
        return getOwner().getLong(apply(connectTimeoutKey), 300L);
    }

    public long getReadTimeout() {
        return getOwner().getLong(apply(readTimeoutKey), 600L);
    }

    @NotNull
    public List getAuthorsFiles() {
        // Combines the location's authors files with those under the applyOptional key, location
        // ones first. The second set is added into the list that getAllValues returned, and a file
        // named under both keys appears twice.
        List files = getOwner().getAllValues(apply(authorsFileKey));
        files.addAll(getOwner().getAllValues(applyOptional(authorsFileKey)));
        return files;
    }

    @Nullable
    public String getAuthorsFileEncoding() {
        // The location's encoding wins. Otherwise the applyOptional key is used, and the result is
        // null when neither key is set.
        String encoding = getOwner().getString(apply(authorsFileEncodingKey));
        return encoding == null ? getOwner().getString(applyOptional(authorsFileEncodingKey)) : encoding;
    }

    public void setAuthorsFile(String path) {
        getOwner().setString(apply(authorsFileKey), path);
    }

    public void setPathEncoding(String encoding) {
        getOwner().setString(apply(pathEncodingKey), encoding);
    }

    public void setOverrideDirectory(File directory) {
        getOwner().setFile(SettingDescriptor.overrideDirectoryKey.qualify(this.getValue()), directory);
    }

    /**
     * Separators are normalised to '/' before storing, so on Windows C:\git\repo is stored as
     * C:/git/repo, while on systems whose separator is already '/' the string is unchanged. A null
     * path is passed on as null.
     */
    public void setRepository(String path) {
        if (path != null) {
            path = path.replace(File.separatorChar, '/');
        }

        getOwner().setString(apply(repositoryKey), path);
    }

    public void setTrunk(String mapping) {
        getOwner().setString(apply(trunkKey), mapping);
    }

    public void setBranchPattern(String pattern) {
        getOwner().setString(apply(branchesKey), pattern);
    }

    public void setBranchPatterns(List patterns) {
        getOwner().setStringList(apply(branchesKey), patterns);
    }

    public void setTagPattern(String pattern) {
        getOwner().setString(apply(tagsKey), pattern);
    }

    public void setTagPatterns(List patterns) {
        getOwner().setStringList(apply(tagsKey), patterns);
    }

    public void setShelvesPattern(String pattern) {
        getOwner().setString(apply(shelvesKey), pattern);
    }

    public void setShelvesPatterns(List patterns) {
        getOwner().setStringList(apply(shelvesKey), patterns);
    }

    /**
     * The location-qualified key wins whenever any string is stored under it, so a location
     * 'false' overrides a global true. Otherwise the unqualified global key is read, and both
     * reads default to false here. The following flags repeat this lookup with their own defaults:
     * eols, ignores and renames true, other properties and tags false.
     */
    public boolean isProcessExternals() {
        return getOwner().getString(SettingDescriptor.processExternalsKey.qualify(this.getValue())) != null
                ? getOwner().getBoolean(SettingDescriptor.processExternalsKey.qualify(this.getValue()), false)
                : getOwner().getBoolean(SettingDescriptor.processExternalsKey, false);
    }

    public boolean isProcessEols() {
        return getOwner().getString(SettingDescriptor.processEolsKey.qualify(this.getValue())) != null
                ? getOwner().getBoolean(SettingDescriptor.processEolsKey.qualify(this.getValue()), true)
                : getOwner().getBoolean(SettingDescriptor.processEolsKey, true);
    }

    public boolean isProcessIgnores() {
        return getOwner().getString(SettingDescriptor.processIgnoresKey.qualify(this.getValue())) != null
                ? getOwner().getBoolean(SettingDescriptor.processIgnoresKey.qualify(this.getValue()), true)
                : getOwner().getBoolean(SettingDescriptor.processIgnoresKey, true);
    }

    public boolean isProcessOtherProperties() {
        return getOwner().getString(SettingDescriptor.processOtherPropertiesKey.qualify(this.getValue())) != null
                ? getOwner().getBoolean(SettingDescriptor.processOtherPropertiesKey.qualify(this.getValue()), false)
                : getOwner().getBoolean(SettingDescriptor.processOtherPropertiesKey, false);
    }

    public boolean isProcessTags() {
        return getOwner().getString(SettingDescriptor.processTagsKey.qualify(this.getValue())) != null
                ? getOwner().getBoolean(SettingDescriptor.processTagsKey.qualify(this.getValue()), false)
                : getOwner().getBoolean(SettingDescriptor.processTagsKey, false);
    }

    public boolean isProcessRenames() {
        return getOwner().getString(SettingDescriptor.processRenamesKey.qualify(this.getValue())) != null
                ? getOwner().getBoolean(SettingDescriptor.processRenamesKey.qualify(this.getValue()), true)
                : getOwner().getBoolean(SettingDescriptor.processRenamesKey, true);
    }

    /**
     * Writes only the location-qualified key, which from then on wins over the global key in
     * isProcessExternals; the other process* setters do the same for their own flags.
     */
    public void setProcessExternals(boolean value) {
        getOwner().setBoolean(SettingDescriptor.processExternalsKey.qualify(this.getValue()), value);
    }

    public void setProcessEols(boolean value) {
        getOwner().setBoolean(SettingDescriptor.processEolsKey.qualify(this.getValue()), value);
    }

    public void setProcessIgnores(boolean value) {
        getOwner().setBoolean(SettingDescriptor.processIgnoresKey.qualify(this.getValue()), value);
    }

    public void setProcessOtherProperties(boolean value) {
        getOwner().setBoolean(SettingDescriptor.processOtherPropertiesKey.qualify(this.getValue()), value);
    }

    public void setProcessTags(boolean value) {
        getOwner().setBoolean(SettingDescriptor.processTagsKey.qualify(this.getValue()), value);
    }

    /**
     * Uses the unqualified SettingDescriptor.dryRunKey with no location qualifier, so every
     * LocationSettings sharing this owner reads and writes one value; isDryRun defaults to false.
     */
    public void setDryRun(boolean value) {
        getOwner().setBoolean(SettingDescriptor.dryRunKey, value);
    }

    public boolean isDryRun() {
        return getOwner().getBoolean(SettingDescriptor.dryRunKey, false);
    }

    /**
     * Deletions and copies follow the same qualified-then-global lookup and are true when neither
     * key is set.
     */
    public boolean isProcessDeletions() {
        return getOwner().getString(SettingDescriptor.processDeletionsKey.qualify(this.getValue())) != null
                ? getOwner().getBoolean(SettingDescriptor.processDeletionsKey.qualify(this.getValue()), true)
                : getOwner().getBoolean(SettingDescriptor.processDeletionsKey, true);
    }

    public boolean isProcessCopies() {
        return getOwner().getString(SettingDescriptor.processCopiesKey.qualify(this.getValue())) != null
                ? getOwner().getBoolean(SettingDescriptor.processCopiesKey.qualify(this.getValue()), true)
                : getOwner().getBoolean(SettingDescriptor.processCopiesKey, true);
    }

    public void setProcessDeletions(boolean value) {
        getOwner().setBoolean(SettingDescriptor.processDeletionsKey.qualify(this.getValue()), value);
    }

    public void setProcessCopies(boolean value) {
        getOwner().setBoolean(SettingDescriptor.processCopiesKey.qualify(this.getValue()), value);
    }

    /**
     * Reads the location key only, with no global fallback; false when unset.
     */
    public boolean isKeepGitCommitTime() {
        return getOwner().getBoolean(apply(keepGitCommitTimeKey), false);
    }

    public void setKeepGitCommitTime(boolean value) {
        getOwner().setBoolean(apply(keepGitCommitTimeKey), value);
    }

    // Get skip, include and exclude paths.
    @NotNull
    public List getSkipPaths() {
        return getOwner().getStringList(apply(skipKey));
    }

    @NotNull
    public List getIncludePaths() {
        return getOwner().getStringList(apply(includePathKey));
    }

    @NotNull
    public List getExcludePaths() {
        return getOwner().getStringList(apply(excludePathKey));
    }

    /**
     * Positive revisions are stored as longs; 0 and negatives clear the entry instead.
     */
    public void setMinimalRevision(long revision) {
        if (revision <= 0L) {
            getOwner().remove(apply(minimalRevisionKey));
        } else {
            getOwner().setLong(apply(minimalRevisionKey), revision);
        }

    }

    // Authentication.
    public List getAuthFiles() {
        return getOwner().getStringList(apply(authKey));
    }

    /**
     * A null or empty list removes the key rather than storing an empty list, so null never
     * reaches setStringList.
     */
    public void setAuthFiles(List files) {
        if (files != null && !files.isEmpty()) {
            getOwner().setStringList(apply(authKey), files);
        } else {
            getOwner().remove(apply(authKey));
        }

    }

    /**
     * Overwrites the four mappings with text equal to defaultTrunkMapping, defaultBranchesMapping,
     * defaultTagsMapping and defaultShelvesMapping, such as trunk:refs/heads/master. Each one goes
     * through its single-value setter.
     */
    public void resetToDefaultMappings() {
        this.setTrunk("trunk:refs/heads/master");
        this.setBranchPattern("branches/*:refs/heads/*");
        this.setTagPattern("tags/*:refs/tags/*");
        this.setShelvesPattern("shelves/*:refs/shelves/*");
    }

    /**
     * -1 removes the entry rather than storing it; any other value, 0 included, is stored with
     * setLong.
     */
    public void setFetchInterval(long interval) {
        if (interval == -1L) {
            getOwner().remove(apply(fetchIntervalKey));
        } else {
            getOwner().setLong(apply(fetchIntervalKey), interval);
        }

    }

    /**
     * The timeout setters share this rule: -1 removes the entry, so getConnectTimeout and
     * getReadTimeout fall back to 300 and 600. Other values are stored with setLong.
     */
    public void setConnectTimeout(long timeout) {
        if (timeout == -1L) {
            getOwner().remove(apply(connectTimeoutKey));
        } else {
            getOwner().setLong(apply(connectTimeoutKey), timeout);
        }

    }

    public void setReadTimeout(long timeout) {
        if (timeout == -1L) {
            getOwner().remove(apply(readTimeoutKey));
        } else {
            getOwner().setLong(apply(readTimeoutKey), timeout);
        }

    }

    public boolean isHttpSpooling() {
        return getOwner().getBoolean(apply(httpSpoolingKey), false);
    }

    public void setHttpSpooling(boolean value) {
        getOwner().setBoolean(apply(httpSpoolingKey), value);
    }

    @NotNull
    public List getIncludeBranches() {
        return getOwner().getStringList(apply(includeBranchesKey));
    }

    /** True unless set otherwise: .gitattributes files are translated. */
    public boolean isTranslateAttributes() {
        return getOwner().getBoolean(apply(translateAttributesKey), true);
    }

    /** True unless set otherwise: plain directories created below another root are left out. */
    public boolean isDefaultPathFilter() {
        return getOwner().getBoolean(apply(defaultPathFilterKey), true);
    }

    /**
     * Like isTriggerSvnPostReceive, these three switches read only the apply() key, with no global
     * fallback, and are false when unset. LocationOptionsBuilder also starts its own copies of
     * them at false.
     */
    public boolean isMergeFilesOneByOne() {
        return getOwner().getBoolean(apply(mergeFilesOneByOneKey), false);
    }

    public boolean isFilesDisabled() {
        return getOwner().getBoolean(apply(filesDisabledKey), false);
    }

    public boolean isForceDisabled() {
        return getOwner().getBoolean(apply(forceDisabledKey), false);
    }

    public boolean isTriggerSvnPostReceive() {
        return getOwner().getBoolean(apply(triggerSvnPostReceiveKey), false);
    }

    /**
     * Reads an int, using a default the caller supplies. setStreamFileThreshold(-1) removes the
     * entry so that this default applies again, and other values are stored as longs.
     */
    public int getStreamFileThreshold(int defaultValue) {
        return getOwner().getInt(apply(streamFileThresholdKey), defaultValue);
    }

    public void setStreamFileThreshold(long threshold) {
        if (threshold == -1) {
            getOwner().remove(apply(streamFileThresholdKey));
        } else {
            getOwner().setLong(apply(streamFileThresholdKey), threshold);
        }

    }
}
