/*
 * Base for typed settings views over a GitSettings store tied to a translator repository.
 * Subclasses supply the entry names and the lookup of one entry by name; getFirstEntry combines
 * the two. This class adds shared options such as the log and error directories, sync mode,
 * direction, author, paths and retry count. Protected helpers map each CommandSpec key to a store
 * call, and most of them turn null into removing the key. resolveScope picks GLOBAL over DEFAULT
 * and is also used by RegistrationSettings.
 */
package org.tmatesoft.translator.config;

import com.bridge.core.lib.model.RepoLocation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.sync2.BaseTranslator;
import org.tmatesoft.translator.sync2.Direction;

public abstract class SettingsAccessor {

    protected static final boolean renderPath = true;

    @NotNull
    public static ConfigStore resolveScope(@NotNull GitSettings store) {
        // GLOBAL is chosen when it holds at least one value; otherwise DEFAULT is returned,
        // whatever DEFAULT holds.
        return (store.getScopedValues(ConfigStore.GLOBAL).size() > 0) ? ConfigStore.GLOBAL : ConfigStore.DEFAULT;
    }

    private final GitSettings store;
    private final BaseTranslator repository;

    protected SettingsAccessor(BaseTranslator repository, GitSettings store) {
        this.store = store;
        this.repository = repository;
    }

    @Nullable
    public BaseTranslator getRepository() {
        return repository;
    }

    @NotNull
    public GitSettings getStore() {
        return store;
    }

    @NotNull
    public abstract List getNames();

    @NotNull
    public abstract LocationSettings findEntry(@NotNull String name);

    @Nullable
    public List getLocations() {
        return getScopedValues(ConfigStore.LOCAL);
    }

    @Nullable
    public SettingDescriptor createDescriptor(String name) {
        // This always builds a LOCAL-scope descriptor, passing null as the second argument, so it
        // never returns null here.
        return new SettingDescriptor(getStore(), null, ConfigStore.LOCAL, name);
    }

    public LocationSettings getFirstEntry() {
        // Null or empty names give null; otherwise the first name is looked up through the
        // subclass's findEntry.
        List entries = getNames();
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        return findEntry((String) entries.get(0));
    }

    public boolean isOfflineMode() {
        return getBoolean(CommandSpec.OFFLINE_MODE, false);
    }

    @NotNull
    public File getDataDirectory() {
        return getStore().getDataDirectory();
    }

    @NotNull
    public File getLogDirectory() {
        // The relative default and the true siteLevel flag go to GitSettings.getOrCreateFile,
        // which turns them into a File; getErrorDirectory works the same way.
        return getOrCreateFile(CommandSpec.LOG_DIRECTORY, "subgit/logs", true);
    }

    @NotNull
    public File getErrorDirectory() {
        return getOrCreateFile(CommandSpec.ERROR_DIRECTORY, "subgit/error", true);
    }

    @NotNull
    public List getIncludePatterns() {
        return getStore().getList(CommandSpec.INCLUDE_PATTERNS);
    }

    @Nullable
    public SyncMode getSyncMode() {
        // A missing value means AUTO. Otherwise each mode name is compared case-insensitively, so
        // a stored "ABC" matches a mode named "abc". An unmatched name returns null, not AUTO.
        final String name = getString(CommandSpec.SYNC_MODE);
        if (name == null) {
            return SyncMode.AUTO;
        }
        for (final SyncMode modeOption : SyncMode.values()) {
            if (modeOption.getName().toLowerCase().equals(name.toLowerCase())) {
                return modeOption;
            }
        }
        return null;
    }

    public void setSyncMode(@Nullable SyncMode mode) {
        // AUTO is never stored: it is what a missing key reads as, so writing it removes the key
        // and getSyncMode still returns AUTO.
        if (mode == null || mode == SyncMode.AUTO) {
            removeSetting(CommandSpec.SYNC_MODE);
        } else {
            setString(CommandSpec.SYNC_MODE, mode.getName());
        }
    }

    public boolean hasAuthor() {
        // This checks a single string value, while getAuthors reads the same key through
        // getAuthorList.
        return getStore().getString(CommandSpec.AUTHOR) != null;
    }

    @NotNull
    public List getAuthors() {
        return getStore().getAuthorList(CommandSpec.AUTHOR);
    }

    @Nullable
    public Direction getTranslationDirection() {
        return Direction.fromName(getString(CommandSpec.TRANSLATION_DIRECTION));
    }

    public boolean isTrackingEnabled() {
        // A missing key defaults to true here, whereas the forced and offline flags default to
        // false.
        return getBoolean(CommandSpec.TRACKING_ENABLED, true);
    }

    public void setTrackingEnabled(boolean enabled) {
        setBoolean(CommandSpec.TRACKING_ENABLED, enabled);
    }

    public void setTranslationDirection(Direction direction) {
        if (direction == null) {
            removeSetting(CommandSpec.TRANSLATION_DIRECTION);
        } else {
            setString(CommandSpec.TRANSLATION_DIRECTION, direction.getName());
        }
    }

    public void setAuthor(String author) {
        // This calls the store directly, skipping setString's null-to-remove step, so a null
        // author is passed straight to GitSettings.setString.
        getStore().setString(CommandSpec.AUTHOR, author);
    }

    public boolean isForced() {
        return getBoolean(CommandSpec.FORCED, false);
    }

    public void setForced(boolean enabled) {
        setBoolean(CommandSpec.FORCED, enabled);
    }

    @NotNull
    public File getRootDirectory() {
        return getStore().getRootDirectory();
    }

    public void clearStore() {
        getStore().clear();
    }

    public void saveStore() {
        getStore().save();
    }

    public void reloadStore() {
        getStore().reload();
    }

    protected void removeSetting(CommandSpec command) {
        getStore().remove(command);
    }

    protected List getScopedValues(ConfigStore scope) {
        return getStore().getScopedValues(scope);
    }

    /**
     * Both file setters remove the key on null; they differ only in whether the store's setFile or
     * putFile writes the value.
     */
    protected void setFile(CommandSpec command, File fileValue) {
        if (fileValue == null) {
            getStore().remove(command);
        } else {
            getStore().setFile(command, fileValue);
        }
    }

    protected void putFile(CommandSpec command, @Nullable File fileValue) {
        if (fileValue == null) {
            getStore().remove(command);
        } else {
            getStore().putFile(command, fileValue);
        }
    }

    protected void setCredentials(CommandSpec command, @Nullable RepoLocation username) {
        if (username == null) {
            getStore().remove(command);
        } else {
            getStore().setCredentials(command, username);
        }
    }

    protected void setString(CommandSpec command, String urlValue) {
        if (urlValue == null) {
            getStore().remove(command);
        } else {
            getStore().setString(command, urlValue);
        }
    }

    protected void setLong(CommandSpec command, long value) {
        getStore().setLong(command, value);
    }

    protected void setBoolean(CommandSpec command, boolean value) {
        getStore().setBoolean(command, value);
    }

    protected boolean getBoolean(CommandSpec command, boolean defaultValue) {
        return getStore().getBoolean(command, defaultValue);
    }

    protected File getFile(CommandSpec command) {
        return getStore().getFile(command);
    }

    protected List getStringList(CommandSpec command) {
        return getStore().getStringList(command);
    }

    protected List getValues(CommandSpec command) {
        return getStore().getValueList(command);
    }

    protected File getDirectory(CommandSpec command, boolean siteLevel) {
        // getDirectory passes no default value to getOrCreateFile.
        return getOrCreateFile(command, null, siteLevel);
    }

    protected File getOrCreateFile(CommandSpec command, String urlValue, boolean siteLevel) {
        return getStore().getOrCreateFile(command, urlValue, siteLevel);
    }

    protected RepoLocation getCredentials(CommandSpec command, boolean allowNulls) {
        return getStore().getCredentials(command, allowNulls);
    }

    protected String getString(CommandSpec command) {
        return getStore().getString(command);
    }

    protected String getStringOrDefault(CommandSpec command, @Nullable String defaultValue) {
        return getStore().getStringOrDefault(command, defaultValue);
    }

    @Nullable
    protected List getNullableList(@NotNull CommandSpec dropPermissions) {
        return getStore().getList(dropPermissions);
    }

    protected long getLong(CommandSpec command, long defaultValue) {
         return getStore().getLong(command, defaultValue);
    }

    protected int getInt(CommandSpec command, int defaultValue) {
         return getStore().getInt(command, defaultValue);
    }

    public void addPath(File path, boolean insertAtStart) {
        // Copies the current PATHS list, adds the absolute path with forward slashes at the front
        // or the end, and writes the whole list back. Example: C:\x\y is stored as C:/x/y.
        final List paths = getStore().getList(CommandSpec.PATHS);
        final ArrayList newPaths = new ArrayList(paths);
        final String rawPath = path.getAbsolutePath().replace(File.separatorChar, '/');
        if (insertAtStart) {
            newPaths.add(0, rawPath);
        } else {
            newPaths.add(rawPath);
        }
        getStore().setList(CommandSpec.PATHS, newPaths);
    }

    /**
     * The authors mapping sources: each stored path as a command, resolved against the root
     * directory; a path that is no valid program is read as an authors file.
     */
    @NotNull
    public List getPaths() {
        List commands = new ArrayList();
        // Each stored value is split like a command line, and a relative program resolves against
        // getRootDirectory. A value that parses to no command is skipped, so the result can be
        // shorter than the stored list.
        for (Object value : getValues(CommandSpec.PATHS)) {
            ProcessCommand command = ProcessCommand.parse((String) value, getRootDirectory());
            if (command != null) {
                commands.add(command);
            }
        }
        return commands;
    }

    @Nullable
    public String getDescription() {
        return getString(CommandSpec.DESCRIPTION);
    }

    public void setDescription(String value) {
        setString(CommandSpec.DESCRIPTION, value);
    }

    @Nullable
    public String getTitle() {
        return getString(CommandSpec.TITLE);
    }

    public void setTitle(String value) {
        setString(CommandSpec.TITLE, value);
    }

    public void setWorkingFile(@NotNull File value) {
        putFile(CommandSpec.WORKING_FILE, value);
    }

    @Nullable
    public File getWorkingFile() {
        return getFile(CommandSpec.WORKING_FILE);
    }

    public void setBackupFile(@NotNull File value) {
        putFile(CommandSpec.BACKUP_FILE, value);
    }

    @Nullable
    public File getBackupFile() {
        return getFile(CommandSpec.BACKUP_FILE);
    }

    public void setOfflineMode(boolean value) {
        setBoolean(CommandSpec.OFFLINE_MODE, value);
    }

    public void setLogDirectory(File value) {
        setFile(CommandSpec.LOG_DIRECTORY, value);
    }

    public void setErrorDirectory(File value) {
        setFile(CommandSpec.ERROR_DIRECTORY, value);
    }

    public void addPathString(String value) {
        // This goes through setString, so null removes PATHS; addPath instead rewrites the whole
        // list.
        setString(CommandSpec.PATHS, value);
    }

    public void addPathFile(File value) {
        setFile(CommandSpec.PATHS, value);
    }

    public void setServerUrl(String value) {
        setString(CommandSpec.SERVER_URL, value);
    }

    public void setUsername(String value) {
        setString(CommandSpec.USERNAME, value);
    }

    public String getUsername() {
        return getString(CommandSpec.USERNAME);
    }

    /** Whether the Git repository is created shared by a group (core.sharedRepository). */
    public boolean isSharedRepository() {
        return getBoolean(CommandSpec.SHARED_REPOSITORY, false);
    }

    /** Further options handed to the translation; empty when none are set. */
    @NotNull
    public List getExtraOptions() {
        return getStore().getList(CommandSpec.EXTRA_OPTIONS);
    }

    public int getRetryCount() {
        // A missing key reads as -1.
        return getInt(CommandSpec.RETRY_COUNT, -1);
    }

    public void setRetryCount(int value) {
        // -1 is the unset marker that getRetryCount returns by default, so writing it removes the
        // key. Any other value, including other negatives, is stored.
        if (value == -1) {
            removeSetting(CommandSpec.RETRY_COUNT);
        } else {
            getStore().setLong(CommandSpec.RETRY_COUNT, value);
        }
    }
}
