/*
 * Typed accessors over one GitSettings store holding registration data: a repository UUID under
 * REVISION, a URL, a sync date and count, and per-remote fields whose keys come from CommandSpec
 * constants via forName(name). Most setters turn null, a negative int or false into removing the
 * key, so absent keys read back as null or as the -1, 0 or false defaults. register sends
 * RegistrationData through saveRegistration, which adds the URL as a remote and writes its
 * per-name fields before the URL itself is set. copyFrom and copyRemote replay another instance's
 * getters into these setters.
 */
package org.tmatesoft.translator.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.crypto.LicenseType;
import org.tmatesoft.translator.crypto.LicenseVersion;
import org.tmatesoft.translator.crypto.RegistrationData;
import org.tmatesoft.translator.crypto.RegistrationException;
import org.tmatesoft.translator.crypto.RegistryUrl;
import org.tmatesoft.translator.sync2.BaseTranslator;
import org.tmatesoft.translator.sync2.Direction;
import org.tmatesoft.translator.sync2.RepositoryUuid;
import org.tmatesoft.translator.util.PlatformEnvironment;
import org.tmatesoft.translator.util.TranslatorError;
import org.tmatesoft.translator.util.TranslatorException;

public class RegistrationSettings {

    /**
     * Reads and writes the repository's info file, with the repository directory as the root.
     */
    public static RegistrationSettings fromRepository(@NotNull PlatformEnvironment extension, BaseTranslator repository) {
        // The info file and the root both come from the translator, so store paths are relative to
        // the repository directory.
        return new RegistrationSettings(extension, GitSettings.create(repository.getRepositoryInfoFile(), repository.getRootDir()));
    }

    public static RegistrationSettings fromFile(@NotNull PlatformEnvironment extension, File file) {
        // The file's parent directory becomes the root; a bare file name has no parent, and
        // getParentFile then returns null, which is passed on unchanged.
        return new RegistrationSettings(extension, GitSettings.create(file, file.getParentFile()));
    }

    @NotNull
    private final PlatformEnvironment fileManager;
    @NotNull
    private final GitSettings store;

    private RegistrationSettings(PlatformEnvironment fileManager, @NotNull GitSettings providerSettings) {
        this.fileManager = fileManager;
        this.store = providerSettings;
    }

    @NotNull
    private GitSettings getStore() {
        return store;
    }

    public void clear() {
        getStore().clear();
    }

    /**
     * Writes the store, then makes its root directory readable by everyone.
     */
    public void delete() {
        getStore().save();
        fileManager.clearPermissions(new File[]{getStore().getRootDirectory()});
    }

    /** Registration exists. */
    public boolean isRegistered() {
        // A missing root directory gives false without reading the store; a stored revision that
        // fails to parse also counts as not registered, because the exception is swallowed.
        if (!getStore().getRootDirectory().exists()) {
            return false;
        }
        try {
            return getRevision() != null;
        } catch (TranslatorException ignored) {
        }
        return false;
    }

    public boolean hasStoreData() {
        return getStore().hasData();
    }

    public File getStoreFile() {
        return getStore().getDataDirectory();
    }

    /** The directory of the repository the settings belong to. */
    public File getRepositoryFile() {
        return getStore().getRootDirectory();
    }

    @Nullable
    public RepositoryUuid getRevision() throws TranslatorException {
        // No stored value gives null; otherwise the text goes to RepositoryUuid.parse, and its
        // TranslatorException propagates to the caller.
        final String raw = getStore().getString(CommandSpec.REVISION);
        if (raw == null) {
            return null;
        }
        return RepositoryUuid.parse(raw);
    }

    /** A stored entry that fails to parse fails the call with its TranslatorException. */
    @NotNull
    @SneakyThrows
    public List getRevisions() {
        // REVISION can hold several values; when there are none the method returns an empty list
        // rather than null.
        final List rawRevisions = getStore().getList(CommandSpec.REVISION);
        if (rawRevisions == null || rawRevisions.isEmpty()) {
            return Collections.emptyList();
        }
        // Stored order is kept, one parsed UUID per stored string.
        final List uuids = new ArrayList(rawRevisions.size());
        for (Iterator iterator = rawRevisions.iterator(); iterator.hasNext();) {
            final String raw = (String) iterator.next();
            uuids.add(RepositoryUuid.parse(raw));
        }
        return uuids;
    }

    public void setRevision(@Nullable RepositoryUuid revisionId) {
        if (revisionId == null) {
            getStore().remove(CommandSpec.REVISION);
        } else {
            // setString is used here, whereas replaceRevision uses replaceString on the same key;
            // a null argument removes the key in both methods.
            getStore().setString(CommandSpec.REVISION, revisionId.toString());
        }
    }

    public void replaceRevision(@Nullable RepositoryUuid revisionId) {
        if (revisionId == null) {
            getStore().remove(CommandSpec.REVISION);
        } else {
            getStore().replaceString(CommandSpec.REVISION, revisionId.toString());
        }
    }

    @Nullable
    public String getUrl() {
        return getStore().getString(CommandSpec.URL);
    }

    @Nullable
    public String getLatestKey() {
        // Keeps the remote with the latest START_DATE. The first remote is taken even if its date
        // is null, and while the kept date is null the next remote always replaces it. After that,
        // only a non-null, strictly later date wins, so ties keep the earlier remote. Example:
        // dates [null, t5, t3] keep the second remote. With no remotes the result is null.
        Date latestDate = null;
        String latestKey = null;
        for (String key : (List<String>) getReferenceList()) {
            Date date = getStartDate(key);
            if (latestDate == null) {
                latestKey = key;
                latestDate = date;
            } else {
                if (date != null && latestDate.before(date)) {
                    latestKey = key;
                    latestDate = date;
                }
            }
        }
        return latestKey;
    }

    public void setUrl(@Nullable String urlValue) {
        if (urlValue == null) {
            getStore().remove(CommandSpec.URL);
        } else {
            getStore().setString(CommandSpec.URL, urlValue);
        }
    }

    public Date getSyncDate() {
        return getStore().getDate(CommandSpec.SYNC_DATE);
    }

    public void setSyncDate(@Nullable Date millis) {
        getStore().setDate(CommandSpec.SYNC_DATE, millis);
    }

    public long getSyncCount() {
        // A missing count reads as 0.
        return getStore().getLong(CommandSpec.SYNC_COUNT, 0);
    }

    public void setSyncCount(long syncCount) {
        getStore().setLong(CommandSpec.SYNC_COUNT, syncCount);
    }

    @NotNull
    public List getTranslationKeys() {
        // Reads GLOBAL-scope values when that scope has any, and DEFAULT-scope values otherwise.
        final ConfigStore scope = SettingsAccessor.resolveScope(getStore());
        return getStore().getScopedValues(scope);
    }

    @NotNull
    public Direction getDirection(@NotNull String name) throws TranslatorException {
        // The stored name is mapped by Direction.fromName, and any name it cannot map throws
        // instead of returning null. copyFrom therefore fails on a key that has no valid
        // direction.
        final String directionName = getStore().getOrCreateString(CommandSpec.DIRECTION.forName(name), null, true);
        final Direction direction = Direction.fromName(directionName);
        if (direction == null) {
            throw TranslatorException.create("Unknown translation direction '%s'", directionName);
        }
        return direction;
    }

    public void setDirection(@NotNull String name, @Nullable Direction directionValue) {
        if (directionValue == null) {
            getStore().remove(CommandSpec.DIRECTION.forName(name));
        } else {
            getStore().setString(CommandSpec.DIRECTION.forName(name), directionValue.getName());
        }
    }

    public void setProjectName(@NotNull String name, String urlValue) {
        if (urlValue == null) {
            getStore().remove(CommandSpec.PROJECT_NAME.forName(name));
        } else {
            getStore().setString(CommandSpec.PROJECT_NAME.forName(name), urlValue);
        }
    }

    @Nullable
    public String getProjectName(@NotNull String name) {
        final String projectName = getStore().getString(CommandSpec.PROJECT_NAME.forName(name));
        return projectName;
    }

    public void setOwner(@NotNull String name, String urlValue) {
        if (urlValue == null) {
            getStore().remove(CommandSpec.OWNER.forName(name));
        } else {
            getStore().setString(CommandSpec.OWNER.forName(name), urlValue);
        }

    }

    public String getOwner(@NotNull String name) {
        return getStore().getString(CommandSpec.OWNER.forName(name));
    }

    public void setBranch(@NotNull String name, String urlValue) {
        if (urlValue == null) {
            getStore().remove(CommandSpec.BRANCH.forName(name));
        } else {
            getStore().setString(CommandSpec.BRANCH.forName(name), urlValue);
        }
    }

    @Nullable
    public String getBranch(@NotNull String name) {
        return getStore().getString(CommandSpec.BRANCH.forName(name));
    }

    public void setRevisionFor(@NotNull String name, @Nullable String urlValue) {
        if (urlValue == null) {
            getStore().remove(CommandSpec.REVISION_FOR.forName(name));
        } else {
            getStore().setString(CommandSpec.REVISION_FOR.forName(name), urlValue);
        }
    }

    @Nullable
    @SneakyThrows
    public RepositoryUuid getRevisionFor(@NotNull String name) {
        final String raw = getStore().getString(CommandSpec.REVISION_FOR.forName(name));
        if (raw == null) {
            return null;
        }
        return RepositoryUuid.parse(raw);
    }

    public void setEnabled(@NotNull String name, boolean enabled) {
        // Only true is stored; false removes the key, and isEnabled reads a missing key as false,
        // so both states read back correctly.
        if (enabled) {
            getStore().setBoolean(CommandSpec.ENABLED.forName(name), enabled);
        } else {
            getStore().remove(CommandSpec.ENABLED.forName(name));
        }
    }

    public boolean isEnabled(@NotNull String name) {
        return getStore().getBoolean(CommandSpec.ENABLED.forName(name), false);
    }

    public void setPort(@NotNull String name, int port) {
        // Ints are written with setLong and read back with getInt. A missing key reads as -1, but
        // unlike the revision and limit setters, a negative value is stored rather than removed.
        getStore().setLong(CommandSpec.PORT.forName(name), port);
    }

    public int getPort(@NotNull String name) {
        return getStore().getInt(CommandSpec.PORT.forName(name), -1);
    }

    public void setMaxThreads(@NotNull String name, int maxThreads) {
        getStore().setLong(CommandSpec.MAX_THREADS.forName(name), maxThreads);
    }

    public int getMaxThreads(@NotNull String name) {
        return getStore().getInt(CommandSpec.MAX_THREADS.forName(name), -1);
    }

    public void setBatchSize(@NotNull String name, int batchSize) {
        getStore().setLong(CommandSpec.BATCH_SIZE.forName(name), batchSize);
    }

    public int getBatchSize(@NotNull String name) {
        return getStore().getInt(CommandSpec.BATCH_SIZE.forName(name), -1);
    }

    public void setMinRevision(@NotNull String name, int minRevision) {
        // A negative value means unset: the key is removed so that getMinRevision returns its -1
        // default, while 0 and above are stored. setMaxRevision and setLimit follow the same rule.
        if (minRevision < 0) {
            getStore().remove(CommandSpec.MIN_REVISION.forName(name));
        } else {
            getStore().setLong(CommandSpec.MIN_REVISION.forName(name), minRevision);
        }
    }

    public int getMinRevision(@NotNull String name) {
        return getStore().getInt(CommandSpec.MIN_REVISION.forName(name), -1);
    }

    public void setMaxRevision(@NotNull String name, int maxRevision) {
        if (maxRevision < 0) {
            getStore().remove(CommandSpec.MAX_REVISION.forName(name));
        } else {
            getStore().setLong(CommandSpec.MAX_REVISION.forName(name), maxRevision);
        }
    }

    public int getMaxRevision(@NotNull String name) {
        return getStore().getInt(CommandSpec.MAX_REVISION.forName(name), -1);
    }

    public void setLimit(@NotNull String name, int limit) {
        if (limit < 0) {
            getStore().remove(CommandSpec.LIMIT.forName(name));
        } else {
            getStore().setLong(CommandSpec.LIMIT.forName(name), limit);
        }
    }

    public int getLimit(@NotNull String name) {
        return getStore().getInt(CommandSpec.LIMIT.forName(name), -1);
    }

    public boolean isStashServer(@NotNull String name) {
        // The BRANCH value is parsed as a LicenseType; a missing branch gives false, and both the
        // full and the evaluation Stash types give true.
        final String branch = getBranch(name);
        if (branch == null) {
            return false;
        }
        final LicenseType server = LicenseType.parse(branch);
        return server == LicenseType.ATLASSIAN_STASH || server == LicenseType.ATLASSIAN_STASH_EVALUATION;
    }

    @NotNull
    public LicenseType getServerType(@NotNull String name) {
        // Unlike isStashServer, a missing branch is passed to LicenseType.parse as null.
        return LicenseType.parse(getBranch(name));
    }

    @Nullable
    public LicenseVersion getConnectionMode(@NotNull String name) {
        // A missing value gives null; otherwise the text goes to LicenseVersion.parse, and
        // setConnectionMode writes version.toString() for the same key.
        final String urlValue = getStore().getString(CommandSpec.CONNECTION_MODE.forName(name));
        if (urlValue == null) {
            return null;
        }
        return LicenseVersion.parse(urlValue);
    }

    public void setConnectionMode(@NotNull String name, @Nullable LicenseVersion version) {
        if (version == null) {
            getStore().remove(CommandSpec.CONNECTION_MODE.forName(name));
        } else {
            getStore().setString(CommandSpec.CONNECTION_MODE.forName(name), version.toString());
        }
    }

    @Nullable
    public Date getFirstSeen(@NotNull String name) {
        return getStore().getDate(CommandSpec.FIRST_SEEN.forName(name));
    }

    public void setFirstSeen(@NotNull String name, @Nullable Date date) {
        getStore().setDate(CommandSpec.FIRST_SEEN.forName(name), date);
    }

    @Nullable
    public Date getLastSeen(@NotNull String name) {
        return getStore().getDate(CommandSpec.LAST_SEEN.forName(name));
    }

    public void setLastSeen(@NotNull String name, @Nullable Date date) {
        getStore().setDate(CommandSpec.LAST_SEEN.forName(name), date);
    }

    @Nullable
    public Date getStartDate(@NotNull String name) {
        return getStore().getDate(CommandSpec.START_DATE.forName(name));
    }

    public void setStartDate(@NotNull String name, @Nullable Date date) {
        getStore().setDate(CommandSpec.START_DATE.forName(name), date);
    }

    public void addReference(@NotNull RegistryUrl ref) throws TranslatorException {
        // A URL already present, compared by RegistryUrl equality, is skipped. The check re-parses
        // every stored reference on each call.
        if (getReferences().contains(ref)) {
            return;
        }
        getStore().replaceString(CommandSpec.REFERENCES, ref.toString());
    }

    public List getReferences() throws TranslatorException {
        final List refs = new LinkedList();
        // Entries that RegistryUrl.parse maps to null are dropped, and parse exceptions propagate.
        // Each call returns a new LinkedList.
        for (String refUrl : (List<String>) getStore().getList(CommandSpec.REFERENCES)) {
            final RegistryUrl parsed = RegistryUrl.parse(refUrl);
            if (parsed != null) {
                refs.add(parsed);
            }
        }
        return refs;
    }

    public void register(RegistrationData registrationData) throws TranslatorException {
        // saveRegistration returns the registration URL. addRemote inside it cleared the URL if it
        // matched, and this line sets the URL back to that value.
        final String branch = saveRegistration(registrationData);
        setUrl(branch);
    }

    public boolean hasRemote(@NotNull String urlValue) {
        final List remotesList = getStore().getScopedValues(ConfigStore.REMOTES);
        return remotesList.contains(urlValue);
    }

    public void addRemote(@NotNull String urlValue) {
        // When the remote being added equals the current URL, the URL is removed before the value
        // is appended to REMOTES.
        if (urlValue.equals(getUrl())) {
            setUrl(null);
        }
        getStore().addValue(ConfigStore.REMOTES, urlValue);
    }

    public void copyFrom(@NotNull RegistrationSettings regSettings) throws TranslatorException {
        // Top-level fields are copied first, then every remote through copyRemote, then each
        // translation key's project name and direction. A getter that throws stops the copy
        // partway, and fields already written stay set.
        setRevision(regSettings.getRevision());
        setSyncCount(regSettings.getSyncCount());
        setSyncDate(regSettings.getSyncDate());
        setUrl(regSettings.getUrl());

        for (String name : (List<String>) regSettings.getReferenceList()) {
            copyRemote(regSettings, name);
        }
        for (String translationKey : (List<String>) regSettings.getTranslationKeys()) {
            setProjectName(translationKey, regSettings.getProjectName(translationKey));
            setDirection(translationKey, regSettings.getDirection(translationKey));
        }
    }

    public void copyRemote(RegistrationSettings regSettings, String name) {
        // Each value passes through the matching setter's null or negative handling, so a field
        // missing in the source is removed here.
        setOwner(name, regSettings.getOwner(name));
        setBranch(name, regSettings.getBranch(name));
        setEnabled(name, regSettings.isEnabled(name));
        setStartDate(name, regSettings.getStartDate(name));
        setFirstSeen(name, regSettings.getFirstSeen(name));
        setLastSeen(name, regSettings.getLastSeen(name));
        setMinRevision(name, regSettings.getMinRevision(name));
        setMaxRevision(name, regSettings.getMaxRevision(name));
        setLimit(name, regSettings.getLimit(name));
        final RepositoryUuid repositoryUuid = regSettings.getRevisionFor(name);
        // The UUID is turned back into text for the string setter; a source value that fails to
        // parse throws from getRevisionFor.
        setRevisionFor(name, repositoryUuid == null ? null : repositoryUuid.toString());
    }

    @NotNull
    private String saveRegistration(RegistrationData registrationData) throws TranslatorException {
        final String urlValue = registrationData.getUrl();
        if (urlValue == null) {
            throw TranslatorError.create("Invalid registration data.");
        }
        addRemote(urlValue);
        setOwner(urlValue, registrationData.getOwner());
        setBranch(urlValue, registrationData.getBranch());
        setDirection(urlValue, registrationData.getDirection());
        try {
            setConnectionMode(urlValue, registrationData.getConnectionMode());
            setFirstSeen(urlValue, registrationData.getFirstSeen());
            setLastSeen(urlValue, registrationData.getLastSeen());
            setRevisionFor(urlValue, registrationData.getRevisionFor());
            setProjectName(urlValue, registrationData.getProjectName());
            setMaxThreads(urlValue, registrationData.getMaxThreads());
            setStartDate(urlValue, registrationData.getStartDate());
            return urlValue;
        } catch (RegistrationException e) {
            throw TranslatorException.wrap(e);
        }
    }

    @NotNull
    public List getReferenceList() {
        // The remote names are the REMOTES-scope values, the same list that hasRemote checks and
        // addRemote extends.
        return getStore().getScopedValues(ConfigStore.REMOTES);
    }
}
