/*
 * Reads and writes one user's license record as key-value settings in a file. License-wide keys
 * sit alongside per-repository keys scoped by UUID subsections. applyLicense copies registration
 * data in unless a lock option is present, and applyRepositoryInfo copies per-repository sync
 * details. commit first stamps a check date on each listed repository that lacks one, then commits
 * and passes the settings file to the environment's clearPermissions. Null and negative values are
 * stored by removing the key, so absence is the single form of "unset".
 */
package org.tmatesoft.translator.crypto;

import java.io.File;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.CommandSpec;
import org.tmatesoft.translator.config.ConfigStore;
import org.tmatesoft.translator.config.GitSettings;
import org.tmatesoft.translator.config.RegistrationSettings;
import org.tmatesoft.translator.sync2.RepositoryUuid;
import org.tmatesoft.translator.util.PlatformEnvironment;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositoryLicense {
    @NotNull
    private final PlatformEnvironment context;

    @NotNull
    private final GitSettings settings;

    @NotNull
    private final String name;

    public static RepositoryLicense create(@NotNull PlatformEnvironment context, @NotNull File dir, @NotNull String name) {
        // The file and its parent directory are handed to GitSettings; a bare relative name has no
        // parent, so null is passed as the second argument.
        GitSettings settings = GitSettings.create(dir, dir.getParentFile());
        return new RepositoryLicense(context, settings, name);
    }

    private RepositoryLicense(@NotNull PlatformEnvironment context, @NotNull GitSettings settings, @NotNull String name) {
        this.context = context;
        this.settings = settings;
        this.name = name;
    }

    @NotNull
    private GitSettings getSettings() {
        return settings;
    }

    @NotNull
    public String getName() {
        return name;
    }

    public void save() throws TranslatorException {
        getSettings().save();
    }

    public void commit() {
        // One timestamp is taken so every repository stamped in this commit gets the same check
        // date.
        Date today = new Date();

        for (RepositoryUuid uuid : (Set<RepositoryUuid>) readRepositories()) {
            // Existing check dates are kept, so a date marks the first commit that saw that
            // repository.
            if (getCheckDate(uuid) == null) {
                setCheckDate(uuid, today);
            }
        }

        // Check dates are set before committing so the commit includes them.
        getSettings().commit();
        context.clearPermissions(new File[]{getSettings().getFile()});
    }

    public boolean exists() {
        return getSettings().exists();
    }

    public void applyLicense(@NotNull RegistrationData data) throws TranslatorException {
        // Presence of the locked option's name, whatever its value, makes the call a no-op, so a
        // locked record keeps its stored license fields.
        if (getSettings().getOptionNames().contains(ConfigStore.LOCKED.getName())) {
            return;
        }

        // Fields are written one at a time; if a getter on the data throws RegistrationException
        // midway, the earlier fields are already changed in the settings when the wrapped
        // exception propagates.
        try {
            setUuid(data.getUuid());
            setLicensee(data.getLicensee());
            setRepositoryLimit(data.getRepositoryLimit());
            setEap(data.isEap());
            setValidFrom(data.getValidFrom());
            setValidUntil(data.getValidUntil());
            setComment(data.getComment());
            setVersion(data.getVersion());
            setCommitterLimit(data.getCommitterLimit());
            setUpgradeLimit(data.getUpgradeLimit());
        } catch (RegistrationException e) {
            throw TranslatorException.wrap(e);
        }
    }

    public void applyRepositoryInfo(@NotNull RegistrationSettings registrationSettings) throws TranslatorException {
        // The revision serves as the repository UUID; without it no subsection key can be built,
        // so the call fails before writing anything.
        RepositoryUuid uuid = registrationSettings.getRevision();
        if (uuid == null) {
            throw TranslatorException.create("Invalid repository signature.");
        }

        setRepositoryFile(uuid, registrationSettings.getStoreFile());
        setExpiry(uuid, registrationSettings.getSyncDate());
        setTotalBytes(uuid, registrationSettings.getSyncCount());
        // These four values are looked up by this license's name in the shared registration
        // settings.
        setLastUpdate(uuid, registrationSettings.getLastSeen(getName()));
        setRevisionCount(uuid, registrationSettings.getMaxRevision(getName()));
        setUserLimit(uuid, registrationSettings.getMinRevision(getName()));
        setBranchLimit(uuid, registrationSettings.getLimit(getName()));
    }

    public String getUuid() {
        return getSettings().getString(CommandSpec.UUID);
    }

    public void setUuid(String uuid) {
        if (uuid == null) {
            getSettings().remove(CommandSpec.UUID);
        } else {
            getSettings().setString(CommandSpec.UUID, uuid);
        }
    }

    @Nullable
    public String getLicensee() {
        return getSettings().getString(CommandSpec.LICENSEE);
    }

    public void setLicensee(String licensee) {
        if (licensee == null) {
            getSettings().remove(CommandSpec.LICENSEE);
        } else {
            getSettings().setString(CommandSpec.LICENSEE, licensee);
        }
    }

    @Nullable
    public LicenseVersion getVersion() {
        String versionString = getSettings().getString(CommandSpec.VERSION);
        if (versionString == null) {
            return null;
        }
        return LicenseVersion.parse(versionString);
    }

    public void setVersion(@Nullable LicenseVersion version) {
        if (version == null) {
            getSettings().remove(CommandSpec.VERSION);
        } else {
            // Stored via toString, which getVersion parses back: mask 3 with EAP writes 3.*.* EAP,
            // which parses to mask 3 with the EAP flag.
            getSettings().setString(CommandSpec.VERSION, version.toString());
        }
    }

    public boolean isEap() {
        // False is the default because setEap removes the key rather than storing false.
        return getSettings().getBoolean(CommandSpec.EAP, false);
    }

    @NotNull
    public LicenseType getLicenseType() {
        // Derived from the licensee string each time rather than stored as its own key.
        return LicenseType.parse(getLicensee());
    }

    public void setEap(boolean eap) {
        if (eap) {
            getSettings().setBoolean(CommandSpec.EAP, true);
        } else {
            getSettings().remove(CommandSpec.EAP);
        }
    }

    @Nullable
    public Date getValidFrom() {
        return getSettings().getDate(CommandSpec.VALID_FROM);
    }

    public void setValidFrom(@Nullable Date validFrom) {
        getSettings().setDate(CommandSpec.VALID_FROM, validFrom);
    }

    @Nullable
    public Date getValidUntil() {
        return getSettings().getDate(CommandSpec.VALID_UNTIL);
    }

    public void setValidUntil(@Nullable Date validUntil) {
        getSettings().setDate(CommandSpec.VALID_UNTIL, validUntil);
    }

    @Nullable
    public String getComment() {
        return getSettings().getString(CommandSpec.COMMENT);
    }

    public int getRepositoryLimit() {
        // The -1 default matches setRepositoryLimit, which removes the key for any negative value,
        // so an unset limit reads as -1; the committer and upgrade limits follow the same rule.
        return getSettings().getInt(CommandSpec.REPOSITORY_LIMIT, -1);
    }

    public void setRepositoryLimit(int repositoryLimit) {
        if (repositoryLimit < 0) {
            getSettings().remove(CommandSpec.REPOSITORY_LIMIT);
        } else {
            getSettings().setInt(CommandSpec.REPOSITORY_LIMIT, repositoryLimit);
        }
    }

    public int getCommitterLimit() {
        return getSettings().getInt(CommandSpec.COMMITTER_LIMIT, -1);
    }

    public void setCommitterLimit(int committerLimit) {
        if (committerLimit < 0) {
            getSettings().remove(CommandSpec.COMMITTER_LIMIT);
        } else {
            getSettings().setInt(CommandSpec.COMMITTER_LIMIT, committerLimit);
        }
    }

    public int getUpgradeLimit() {
        return getSettings().getInt(CommandSpec.UPGRADE_LIMIT, -1);
    }

    public void setUpgradeLimit(int upgradeLimit) {
        if (upgradeLimit < 0) {
            getSettings().remove(CommandSpec.UPGRADE_LIMIT);
        } else {
            getSettings().setInt(CommandSpec.UPGRADE_LIMIT, upgradeLimit);
        }
    }

    public void setComment(@Nullable String comment) {
        if (comment == null) {
            getSettings().remove(CommandSpec.COMMENT);
        } else {
            getSettings().setString(CommandSpec.COMMENT, comment);
        }
    }

    @NotNull
    @SneakyThrows
    private Set readRepositories() {
        Set set = new LinkedHashSet();
        for (String uuidString : (List<String>) getSettings().getList(ConfigStore.REPOSITORIES)) {
            set.add(RepositoryUuid.parse(uuidString));
        }
        return set;
    }

    @NotNull
    public Set getActiveRepositories() {
        // Pending repositories are skipped, so the result holds the listed UUIDs that have a
        // repository file recorded.
        Set set = new LinkedHashSet();
        for (RepositoryUuid uuid : (Set<RepositoryUuid>) readRepositories()) {
            if (isPending(uuid)) {
                /* ignore this one */
                continue;
            }
            set.add(uuid);
        }
        return set;
    }

    public boolean isRegistered(@NotNull RepositoryUuid uuid) {
        return getSettings().getList(ConfigStore.REPOSITORIES).contains(uuid.toString());
    }

    public boolean isPending(@NotNull RepositoryUuid uuid) {
        // Pending means listed in the repositories option but with no repository file yet;
        // clearRepository therefore turns a listed repository back into a pending one.
        return isRegistered(uuid) && getRepositoryFile(uuid) == null;
    }

    /**
     * Clears the repository file, the expiry and last-update dates, and the counters (numeric
     * setters remove their keys on -1); it does not touch the check date or the UUID's entry in
     * the repositories list.
     */
    public void clearRepository(@NotNull RepositoryUuid uuid) {
        setRepositoryFile(uuid, null);
        setExpiry(uuid, null);
        setTotalBytes(uuid, -1L);
        setLastUpdate(uuid, null);
        setRevisionCount(uuid, -1);
        setUserLimit(uuid, -1);
        setBranchLimit(uuid, -1);
    }

    @Nullable
    private Date getCheckDate(RepositoryUuid uuid) {
        // Per-repository keys are built by scoping the base spec to a subsection named by the UUID
        // string.
        return getSettings().getDate(CommandSpec.CHECK_DATE.forSubsection(uuid.toString()));
    }

    public void setCheckDate(RepositoryUuid uuid, @Nullable Date checkDate) {
        getSettings().setDate(CommandSpec.CHECK_DATE.forSubsection(uuid.toString()), checkDate);
    }

    @Nullable
    public File getRepositoryFile(RepositoryUuid uuid) {
        return getSettings().getFile(CommandSpec.REPOSITORY_FILE.forSubsection(uuid.toString()));
    }

    public void setRepositoryFile(RepositoryUuid uuid, @Nullable File repositoryFile) {
        CommandSpec spec = CommandSpec.REPOSITORY_FILE.forSubsection(uuid.toString());

        if (repositoryFile == null) {
            getSettings().remove(spec);
        } else {
            // Stored as an absolute path so the record does not depend on the working directory
            // when it is read back.
            getSettings().putFile(spec, repositoryFile.getAbsoluteFile());
        }
    }

    @Nullable
    public Date getLastUpdate(RepositoryUuid uuid) {
        return getSettings().getDate(CommandSpec.LAST_UPDATE.forSubsection(uuid.toString()));
    }

    public void setLastUpdate(RepositoryUuid uuid, @Nullable Date lastUpdate) {
        getSettings().setDate(CommandSpec.LAST_UPDATE.forSubsection(uuid.toString()), lastUpdate);
    }

    public int getRevisionCount(RepositoryUuid uuid) {
        return getSettings().getInt(CommandSpec.REVISION_COUNT.forSubsection(uuid.toString()), -1);
    }

    public void setRevisionCount(RepositoryUuid uuid, int revisionCount) {
        CommandSpec spec = CommandSpec.REVISION_COUNT.forSubsection(uuid.toString());

        if (revisionCount < 0) {
            getSettings().remove(spec);
        } else {
            getSettings().setInt(spec, revisionCount);
        }
    }

    public int getUserLimit(RepositoryUuid uuid) {
        return getSettings().getInt(CommandSpec.USER_LIMIT.forSubsection(uuid.toString()), -1);
    }

    public void setUserLimit(RepositoryUuid uuid, int userLimit) {
        CommandSpec spec = CommandSpec.USER_LIMIT.forSubsection(uuid.toString());

        if (userLimit < 0) {
            getSettings().remove(spec);
        } else {
            getSettings().setInt(spec, userLimit);
        }
    }

    public void setBranchLimit(RepositoryUuid uuid, int branchLimit) {
        CommandSpec spec = CommandSpec.BRANCH_LIMIT.forSubsection(uuid.toString());

        if (branchLimit < 0) {
            getSettings().remove(spec);
        } else {
            getSettings().setInt(spec, branchLimit);
        }
    }

    public int getBranchLimit(@NotNull RepositoryUuid uuid) {
        return getSettings().getInt(CommandSpec.BRANCH_LIMIT.forSubsection(uuid.toString()), -1);
    }

    public void setExpiry(@NotNull RepositoryUuid uuid, @Nullable Date expiry) {
        getSettings().setDate(CommandSpec.EXPIRY.forSubsection(uuid.toString()), expiry);
    }

    @Nullable
    public Date getExpiry(@NotNull RepositoryUuid uuid) {
        return getSettings().getDate(CommandSpec.EXPIRY.forSubsection(uuid.toString()));
    }

    /**
     * Uses the long setter so byte totals beyond int range fit; a negative total removes the key.
     */
    public void setTotalBytes(@NotNull RepositoryUuid uuid, long totalBytes) {
        CommandSpec spec = CommandSpec.TOTAL_BYTES.forSubsection(uuid.toString());

        if (totalBytes < 0) {
            getSettings().remove(spec);
        } else {
            getSettings().setLong(spec, totalBytes);
        }
    }

    public long getTotalBytes(@NotNull RepositoryUuid uuid) {
        // The -1L default matches setTotalBytes, which removes the key for negative totals.
        return getSettings().getLong(CommandSpec.TOTAL_BYTES.forSubsection(uuid.toString()), -1L);
    }
}
