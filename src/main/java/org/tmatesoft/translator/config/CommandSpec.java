/*
 * Names one setting by section, optional subsection and key, and defines the constants the rest of
 * the program reads and writes through GitSettings. Every constant is built by create from a few
 * ConfigStore sections, and several are aliases that point at the very same instance as another
 * constant. Instances never change: withSection, withValue and its synonyms return a new spec.
 * equals and hashCode compare section name, key and subsection, so specs built separately for the
 * same address match in sets and maps, and toString gives the dotted form used in messages.
 */
package org.tmatesoft.translator.config;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The address of one setting in a git-config style file: section, optional subsection and key,
 * written "section.subsection.key". Also the catalogue of the settings the program stores.
 */
public class CommandSpec {

    /**
     * SETTINGS is the shared ConfigStore.LOCAL instance, section "svn"; every location setting
     * below lives there until a caller picks a subsection.
     */
    private static final ConfigStore SETTINGS = ConfigStore.LOCAL;
    /**
     * ConfigStore.create makes a new instance each time, but ConfigStore equality is by name, so
     * these match any other store of the same name.
     */
    private static final ConfigStore REGISTRATION = ConfigStore.create("registration");
    private static final ConfigStore REMOTE = ConfigStore.create("remote");
    private static final ConfigStore LICENSE = ConfigStore.create("license");
    private static final ConfigStore REPOSITORY = ConfigStore.create("repository");

    // Settings of a location; readers put them into the location's own section.
    public static final CommandSpec OFFLINE_MODE = create(SETTINGS, "offline");
    public static final CommandSpec LOG_DIRECTORY = create(SETTINGS, "logs");
    public static final CommandSpec ERROR_DIRECTORY = create(SETTINGS, "errors");
    public static final CommandSpec INCLUDE_PATTERNS = create(SETTINGS, "includePaths");
    public static final CommandSpec SYNC_MODE = create(SETTINGS, "failSafe");
    /** The setting named in messages about an invalid sync mode. */
    public static final CommandSpec OPTION_NAME = SYNC_MODE;
    public static final CommandSpec AUTHOR = create(SETTINGS, "author");
    public static final CommandSpec TRANSLATION_DIRECTION = create(SETTINGS, "direction");
    public static final CommandSpec TRACKING_ENABLED = create(SETTINGS, "tracking");
    public static final CommandSpec FORCED = create(SETTINGS, "forced");
    public static final CommandSpec PATHS = create(SETTINGS, "paths");
    public static final CommandSpec DESCRIPTION = create(SETTINGS, "description");
    public static final CommandSpec TITLE = create(SETTINGS, "title");
    public static final CommandSpec WORKING_FILE = create(SETTINGS, "workingFile");
    public static final CommandSpec BACKUP_FILE = create(SETTINGS, "backupFile");
    public static final CommandSpec SERVER_URL = create(SETTINGS, "url");
    public static final CommandSpec USERNAME = create(SETTINGS, "username");
    public static final CommandSpec RETRY_COUNT = create(SETTINGS, "retryCount");
    public static final CommandSpec SHARED_REPOSITORY = create(SETTINGS, "sharedRepository");
    public static final CommandSpec EXTRA_OPTIONS = create(SETTINGS, "extraOptions");

    // Folders and files the configuration points at, relocated together when the control
    // directory moves (command/WorkingCopyMover). PATH_LIST is a path list (a directory or a
    // class path); DAEMON_DIRECTORY is the daemon's pid file.
    public static final CommandSpec WORKING_DIRECTORY = create(ConfigStore.JVM_SECTION, "workDirectory");
    public static final CommandSpec TEMP_DIRECTORY = create(SETTINGS, "tmp");
    /**
     * LOGS_DIRECTORY is the same object as LOG_DIRECTORY, so both name svn.logs.
     */
    public static final CommandSpec LOGS_DIRECTORY = LOG_DIRECTORY;
    public static final CommandSpec CACHE_DIRECTORY = create(SETTINGS, "cache");
    /**
     * These equal the pid and lib keys GitConfigWriter builds in the daemon section, because
     * equality is by value, so both read and write the same entries.
     */
    public static final CommandSpec DAEMON_DIRECTORY = create(ConfigStore.JVM_SECTION, "pid");
    public static final CommandSpec PATH_LIST = create(ConfigStore.JVM_SECTION, "lib");
    public static final CommandSpec HOOKS_DIRECTORY = create(SETTINGS, "overrideDirectory");

    // Ref mappings of a location; the anonymous forms have no subsection.
    public static final CommandSpec FETCH_CONFIGURED = create(SETTINGS, "fetch");
    public static final CommandSpec BRANCHES_CONFIGURED = create(SETTINGS, "branches");
    public static final CommandSpec TAGS_CONFIGURED = create(SETTINGS, "tags");
    public static final CommandSpec SHELVES_CONFIGURED = create(SETTINGS, "shelves");
    /**
     * Aliases of the *_CONFIGURED instances; each pair is one address, e.g. FETCH and
     * FETCH_CONFIGURED are both svn.fetch.
     */
    public static final CommandSpec FETCH = FETCH_CONFIGURED;
    public static final CommandSpec BRANCHES = BRANCHES_CONFIGURED;
    public static final CommandSpec TAGS = TAGS_CONFIGURED;
    public static final CommandSpec SHELVES = SHELVES_CONFIGURED;

    // Registration of a repository.
    public static final CommandSpec REVISION = create(REGISTRATION, "revision");
    /**
     * Same key as SERVER_URL but in the registration section, so the two are not equal and never
     * overwrite each other.
     */
    public static final CommandSpec URL = create(REGISTRATION, "url");
    public static final CommandSpec SYNC_DATE = create(REGISTRATION, "syncDate");
    public static final CommandSpec SYNC_COUNT = create(REGISTRATION, "syncCount");
    public static final CommandSpec REFERENCES = create(REGISTRATION, "reference");

    // Per remote, in the remote's subsection.
    public static final CommandSpec DIRECTION = create(REMOTE, "direction");
    public static final CommandSpec PROJECT_NAME = create(REMOTE, "project");
    public static final CommandSpec OWNER = create(REMOTE, "owner");
    public static final CommandSpec BRANCH = create(REMOTE, "branch");
    /**
     * Key "revision" as in REVISION, but the sections differ (remote vs registration), so the two
     * specs are distinct.
     */
    public static final CommandSpec REVISION_FOR = create(REMOTE, "revision");
    public static final CommandSpec ENABLED = create(REMOTE, "enabled");
    public static final CommandSpec PORT = create(REMOTE, "port");
    public static final CommandSpec MAX_THREADS = create(REMOTE, "maxThreads");
    public static final CommandSpec BATCH_SIZE = create(REMOTE, "batchSize");
    public static final CommandSpec MIN_REVISION = create(REMOTE, "minRevision");
    public static final CommandSpec MAX_REVISION = create(REMOTE, "maxRevision");
    public static final CommandSpec LIMIT = create(REMOTE, "limit");
    /**
     * Stored under the key "version".
     */
    public static final CommandSpec CONNECTION_MODE = create(REMOTE, "version");
    public static final CommandSpec FIRST_SEEN = create(REMOTE, "firstSeen");
    public static final CommandSpec LAST_SEEN = create(REMOTE, "lastSeen");
    public static final CommandSpec START_DATE = create(REMOTE, "startDate");

    // Licence record.
    public static final CommandSpec UUID = create(LICENSE, "uuid");
    public static final CommandSpec LICENSEE = create(LICENSE, "licensee");
    public static final CommandSpec VERSION = create(LICENSE, "version");
    public static final CommandSpec EAP = create(LICENSE, "eap");
    public static final CommandSpec VALID_FROM = create(LICENSE, "validFrom");
    public static final CommandSpec VALID_UNTIL = create(LICENSE, "validUntil");
    public static final CommandSpec COMMENT = create(LICENSE, "comment");
    public static final CommandSpec REPOSITORY_LIMIT = create(LICENSE, "repositoryLimit");
    public static final CommandSpec COMMITTER_LIMIT = create(LICENSE, "committerLimit");
    public static final CommandSpec UPGRADE_LIMIT = create(LICENSE, "upgradeLimit");

    // Per repository of a licence record, in the repository UUID's subsection.
    public static final CommandSpec CHECK_DATE = create(REPOSITORY, "checkDate");
    public static final CommandSpec REPOSITORY_FILE = create(REPOSITORY, "file");
    public static final CommandSpec LAST_UPDATE = create(REPOSITORY, "lastUpdate");
    public static final CommandSpec REVISION_COUNT = create(REPOSITORY, "revisionCount");
    public static final CommandSpec USER_LIMIT = create(REPOSITORY, "userLimit");
    public static final CommandSpec BRANCH_LIMIT = create(REPOSITORY, "branchLimit");
    public static final CommandSpec EXPIRY = create(REPOSITORY, "expiry");
    public static final CommandSpec TOTAL_BYTES = create(REPOSITORY, "totalBytes");

    @NotNull
    private final ConfigStore section;
    /**
     * Null means the key sits directly under "[section]"; otherwise under "[section
     * \"subsection\"]".
     */
    @Nullable
    private final String subsection;
    @NotNull
    private final String key;

    /**
     * Private, so only the factories and the with* methods make specs; no check is done on the key
     * text.
     */
    private CommandSpec(@NotNull ConfigStore section, @Nullable String subsection, @NotNull String key) {
        this.section = section;
        this.subsection = subsection;
        this.key = key;
    }

    @NotNull
    public static CommandSpec create(@NotNull ConfigStore section, @NotNull String key) {
        return new CommandSpec(section, null, key);
    }

    @NotNull
    public static CommandSpec create(@NotNull ConfigStore section, @Nullable String subsection, @NotNull String key) {
        return new CommandSpec(section, subsection, key);
    }

    @NotNull
    public ConfigStore getSection() {
        return section;
    }

    @Nullable
    public String getSubsection() {
        return subsection;
    }

    @NotNull
    public String getKey() {
        return key;
    }

    /**
     * The same key in another section, keeping the subsection.
     */
    @NotNull
    public CommandSpec withSection(@NotNull String sectionName) {
        // ConfigStore.of makes a new store, but equal by name to a constant of that name, e.g.
        // OFFLINE_MODE.withSection("svn") equals OFFLINE_MODE; OFFLINE_MODE.withSection("git") is
        // git.offline.
        return new CommandSpec(ConfigStore.of(sectionName), subsection, key);
    }

    /**
     * The same key in the given subsection of its section; null means no subsection.
     */
    @NotNull
    public CommandSpec withValue(@Nullable String subsectionName) {
        // Example: OFFLINE_MODE.withValue("trunk") is svn.trunk.offline, and withValue(null) on it
        // gives back an address equal to OFFLINE_MODE; GitSettings.getOrCreateString uses the null
        // form as its fallback.
        return new CommandSpec(section, subsectionName, key);
    }

    /**
     * forName, forSubsection, qualify and withName all delegate to withValue and give identical
     * results.
     */
    @NotNull
    public CommandSpec forName(@Nullable String name) {
        return withValue(name);
    }

    @NotNull
    public CommandSpec forSubsection(@Nullable String name) {
        return withValue(name);
    }

    @NotNull
    public CommandSpec qualify(@Nullable String name) {
        return withValue(name);
    }

    @NotNull
    public CommandSpec withName(@Nullable String name) {
        return withValue(name);
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof test also returns false for null.
        if (!(o instanceof CommandSpec)) {
            return false;
        }
        CommandSpec other = (CommandSpec) o;
        // Subsections are compared null-safely: two nulls match, null and a name do not.
        return section.equals(other.section) && key.equals(other.key)
                && (subsection == null ? other.subsection == null : subsection.equals(other.subsection));
    }

    @Override
    public int hashCode() {
        // A null subsection adds 0; specs that are equal have the same section name, key and
        // subsection, so their hashes match.
        return 31 * (31 * section.hashCode() + key.hashCode()) + (subsection == null ? 0 : subsection.hashCode());
    }

    @Override
    public String toString() {
        // Examples: "svn.offline" without subsection, "remote.origin.direction" with one;
        // GitSettings puts this text into its error messages.
        return subsection == null ? section.getName() + "." + key : section.getName() + "." + subsection + "." + key;
    }
}
