package org.tmatesoft.translator.config;

import com.bridge.core.lib.model.RepoLocation;
import lombok.SneakyThrows;
import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.TranslatorException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * A git-config style settings file, read and written by CommandSpec keys. Relative file values
 * are resolved against the root directory. The file is read on first access and kept in memory
 * until clear() or reload().
 */
public class GitSettings {

    private static final String DEFAULT_FILE_NAME = "config";

    /** The system property that gives a launched process (e.g. a host's daemon) the host's config path. */
    public static final String CONFIG_PATH_PROPERTY = "translator.configPath";

    /** A mirror's main config file relative to its root; a host that keeps its own file sets another one. */
    private static String configPath = System.getProperty(CONFIG_PATH_PROPERTY, "subgit/" + DEFAULT_FILE_NAME);

    @NotNull
    private final File file;
    @NotNull
    private final File rootDirectory;
    @Nullable
    private FileBasedConfig config;

    /**
     * A directory location means the "config" file inside it.
     */
    public static void setConfigPath(@NotNull String path) {
        configPath = path;
    }

    @NotNull
    public static String getConfigPath() {
        return configPath;
    }

    @NotNull
    public static GitSettings create(@NotNull File location, @NotNull File rootDirectory) {
        File file = location.isDirectory() ? new File(location, DEFAULT_FILE_NAME) : location;
        return new GitSettings(file, rootDirectory);
    }

    @NotNull
    public static GitSettings open(@NotNull File location, @NotNull File rootDirectory) {
        return create(location, rootDirectory);
    }

    private GitSettings(@NotNull File file, @NotNull File rootDirectory) {
        this.file = file;
        this.rootDirectory = rootDirectory;
    }

    /** The settings file. */
    @NotNull
    public File getFile() {
        return file;
    }

    @NotNull
    public File getDataDirectory() {
        return file;
    }

    @NotNull
    public File getRootDirectory() {
        return rootDirectory;
    }

    @NotNull
    public File getBaseDirectory() {
        return rootDirectory;
    }

    /** True when the settings file exists and holds at least one section. */
    public boolean hasData() {
        return file.isFile() && !getConfig().getSections().isEmpty();
    }

    /** Reads the file now, dropping unsaved changes. */
    public void load() {
        config = null;
        getConfig();
    }

    public void reload() {
        load();
    }

    public void prepare() {
        getConfig();
    }

    /** Forgets the values in memory; the next access reads the file again. */
    public void clear() {
        config = null;
    }

    @SneakyThrows
    public void save() {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new TranslatorException("Cannot create directory '%s'.", parent);
        }
        getConfig();
        try {
            config.save();
        } catch (IOException e) {
            throw TranslatorException.wrap(e, "Cannot save settings to '%s'.", file);
        }
    }

    public void commit() {
        save();
    }

    public boolean exists() {
        return file.exists();
    }

    /** The names of the sections present. */
    @NotNull
    public Set getOptionNames() {
        return new LinkedHashSet(getConfig().getSections());
    }

    /** The bundle with the help texts of the settings (Messages.CONFIG_BUNDLE_NAME). */
    private static final String TEXTS_BUNDLE = "org.tmatesoft.translator.client.config";

    /**
     * Puts the help texts of the settings as comment lines above each section present (the
     * "SECTION" text) and each of its keys (the "SECTION.KEY" text). A text already standing right
     * above is not added again. save() writes them.
     */
    @SneakyThrows
    public void document() {
        ResourceBundle texts = ResourceBundle.getBundle(TEXTS_BUNDLE);
        StringBuilder result = new StringBuilder();
        String section = null;
        for (String line : getConfig().toText().split("\n")) {
            String trimmed = line.trim();
            String textKey = null;
            String indent = "";
            if (trimmed.startsWith("[") && trimmed.indexOf(']') > 0) {
                // "[section]" or "[section \"subsection\"]"
                section = trimmed.substring(1, trimmed.indexOf(']')).trim().split("[\\s\"]")[0];
                textKey = section;
            } else if (section != null && trimmed.length() > 0 && !trimmed.startsWith("#") && !trimmed.startsWith(";")) {
                int equals = trimmed.indexOf('=');
                textKey = section + "." + (equals < 0 ? trimmed : trimmed.substring(0, equals)).trim();
                indent = "\t";
            }
            String text = textKey != null && texts.containsKey(textKey) ? texts.getString(textKey).trim() : "";
            if (text.length() > 0) {
                StringBuilder comment = new StringBuilder();
                for (String textLine : text.split("\n")) {
                    comment.append(indent).append("# ").append(textLine).append('\n');
                }
                if (!result.toString().endsWith(comment.toString())) {
                    result.append(comment);
                }
            }
            result.append(line).append('\n');
        }
        try {
            getConfig().fromText(result.toString());
        } catch (ConfigInvalidException e) {
            throw TranslatorException.wrap(e, "Cannot document settings in '%s'.", file);
        }
    }

    /** Writes the current values to another file. */
    @SneakyThrows
    public void copyTo(@NotNull File destination) {
        FileBasedConfig copy = new FileBasedConfig(destination, FS.DETECTED);
        try {
            copy.fromText(getConfig().toText());
            File parent = destination.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            copy.save();
        } catch (ConfigInvalidException e) {
            throw TranslatorException.wrap(e, "Cannot copy settings to '%s'.", destination);
        } catch (IOException e) {
            throw TranslatorException.wrap(e, "Cannot copy settings to '%s'.", destination);
        }
    }

    @SneakyThrows
    @NotNull
    private Config getConfig() {
        if (config == null) {
            FileBasedConfig loaded = new FileBasedConfig(file, FS.DETECTED);
            try {
                loaded.load();
            } catch (IOException e) {
                throw TranslatorException.wrap(e, "Cannot read settings from '%s'.", file);
            } catch (ConfigInvalidException e) {
                throw TranslatorException.wrap(e, "Invalid settings file '%s'.", file);
            }
            config = loaded;
        }
        return config;
    }

    // Strings.

    @Nullable
    public String getString(@NotNull CommandSpec key) {
        return getConfig().getString(key.getSection().getName(), key.getSubsection(), key.getKey());
    }

    @Nullable
    public String getStringOrDefault(@Nullable CommandSpec key, @Nullable String defaultValue) {
        String value = key == null ? null : getString(key);
        return value == null ? defaultValue : value;
    }

    /**
     * Reads the value, falling back to the key without subsection when allowed, then to the
     * default.
     */
    @Nullable
    public String getOrCreateString(@NotNull CommandSpec key, @Nullable String defaultValue, boolean useSectionDefault) {
        String value = getString(key);
        if (value == null && useSectionDefault && key.getSubsection() != null) {
            value = getString(key.withValue(null));
        }
        return value == null ? defaultValue : value;
    }

    public void setString(@NotNull CommandSpec key, @NotNull String value) {
        getConfig().setString(key.getSection().getName(), key.getSubsection(), key.getKey(), value);
    }

    /** Moves value to the end of the key's list, adding it when absent. */
    public void replaceString(@NotNull CommandSpec key, @NotNull String value) {
        List values = getList(key);
        values.remove(value);
        values.add(value);
        setList(key, values);
    }

    public void setLocation(@NotNull CommandSpec key, @Nullable RepoLocation location) {
        if (location == null) {
            remove(key);
        } else {
            setString(key, location.toString());
        }
    }

    /** The value as a repository location; an unset key gives null only when allowNulls. */
    @SneakyThrows
    @Nullable
    public RepoLocation getCredentials(@NotNull CommandSpec key, boolean allowNulls) {
        String value = getString(key);
        if (value == null) {
            if (allowNulls) {
                return null;
            }
            throw new TranslatorException("Setting '%s' is missing in '%s'.", key, file);
        }
        return RepoLocation.parse(value);
    }

    public void setCredentials(@NotNull CommandSpec key, @NotNull RepoLocation location) {
        setLocation(key, location);
    }

    public void remove(@Nullable CommandSpec key) {
        if (key != null) {
            getConfig().unset(key.getSection().getName(), key.getSubsection(), key.getKey());
        }
    }

    // Lists.

    /** All values of a multi-valued key, in file order; a new modifiable list. */
    @NotNull
    public List getList(@Nullable CommandSpec key) {
        if (key == null) {
            return new ArrayList();
        }
        return new ArrayList(Arrays.asList(getConfig().getStringList(key.getSection().getName(), key.getSubsection(), key.getKey())));
    }

    /** The subsection names of a section. */
    @NotNull
    public List getList(@NotNull ConfigStore section) {
        return getScopedValues(section);
    }

    @NotNull
    public List getScopedValues(@NotNull ConfigStore section) {
        return new ArrayList(getConfig().getSubsections(section.getName()));
    }

    /** The keys set in a section, or in one of its subsections, as CommandSpecs. */
    @NotNull
    public Set getOptions(@NotNull ConfigStore section, @Nullable String subsection) {
        Set options = new LinkedHashSet();
        for (String name : getConfig().getNames(section.getName(), subsection)) {
            options.add(CommandSpec.create(section, subsection, name));
        }
        return options;
    }

    /** Author entries: the key's values with surrounding blanks trimmed, empty ones dropped. */
    @NotNull
    public List getAuthorList(@Nullable CommandSpec key) {
        List authors = new ArrayList();
        for (Object value : getList(key)) {
            String author = ((String) value).trim();
            if (author.length() > 0) {
                authors.add(author);
            }
        }
        return authors;
    }

    @NotNull
    public List getStringList(@Nullable CommandSpec key) {
        return getList(key);
    }

    @NotNull
    public List getValueList(@Nullable CommandSpec key) {
        return getList(key);
    }

    @NotNull
    public List getValues(@Nullable CommandSpec key) {
        return getList(key);
    }

    @NotNull
    public List getAllValues(@Nullable CommandSpec key) {
        return getList(key);
    }

    @NotNull
    public List getEntries(@Nullable CommandSpec key) {
        return getList(key);
    }

    public void setList(@NotNull CommandSpec key, @NotNull List values) {
        List strings = new ArrayList();
        for (Object value : values) {
            strings.add(String.valueOf(value));
        }
        getConfig().setStringList(key.getSection().getName(), key.getSubsection(), key.getKey(), strings);
    }

    public void setStringList(@NotNull CommandSpec key, @NotNull List values) {
        setList(key, values);
    }

    public void addString(@NotNull CommandSpec key, @NotNull String value) {
        List values = getList(key);
        values.add(value);
        setList(key, values);
    }

    public void addValue(@NotNull CommandSpec key, @NotNull String value) {
        addString(key, value);
    }

    /** Adds an empty subsection named name to the section, unless it is there already. */
    public void addValue(@NotNull ConfigStore section, @NotNull String name) {
        if (getScopedValues(section).contains(name)) {
            return;
        }
        // Setting and unsetting a key leaves the subsection header in place.
        getConfig().setString(section.getName(), name, "name", name);
        getConfig().unset(section.getName(), name, "name");
    }

    /** Removes every occurrence of value from the key's list. */
    public void removeValue(@NotNull CommandSpec key, @NotNull String value) {
        List values = getList(key);
        while (values.remove(value)) {
            // remove all
        }
        if (values.isEmpty()) {
            remove(key);
        } else {
            setList(key, values);
        }
    }

    // Numbers, booleans and dates.

    public boolean getBoolean(@NotNull CommandSpec key, boolean defaultValue) {
        return getConfig().getBoolean(key.getSection().getName(), key.getSubsection(), key.getKey(), defaultValue);
    }

    public void setBoolean(@NotNull CommandSpec key, boolean value) {
        getConfig().setBoolean(key.getSection().getName(), key.getSubsection(), key.getKey(), value);
    }

    public long getLong(@NotNull CommandSpec key, long defaultValue) {
        return getConfig().getLong(key.getSection().getName(), key.getSubsection(), key.getKey(), defaultValue);
    }

    public int getInt(@NotNull CommandSpec key, int defaultValue) {
        return getConfig().getInt(key.getSection().getName(), key.getSubsection(), key.getKey(), defaultValue);
    }

    public void setLong(@NotNull CommandSpec key, long value) {
        getConfig().setLong(key.getSection().getName(), key.getSubsection(), key.getKey(), value);
    }

    public void setInt(@NotNull CommandSpec key, int value) {
        getConfig().setInt(key.getSection().getName(), key.getSubsection(), key.getKey(), value);
    }

    /** Dates are stored as milliseconds since the epoch. */
    @Nullable
    public Date getDate(@NotNull CommandSpec key) {
        if (getString(key) == null) {
            return null;
        }
        return new Date(getLong(key, 0L));
    }

    public void setDate(@NotNull CommandSpec key, @Nullable Date date) {
        if (date == null) {
            remove(key);
        } else {
            setLong(key, date.getTime());
        }
    }

    // Files.

    /** The value as a file; a relative path is resolved against the root directory. */
    @Nullable
    public File getFile(@NotNull CommandSpec key) {
        return resolveFile(key, false);
    }

    /**
     * Resolves a relative value against the root directory, or with siteLevel against the
     * directory of the settings file.
     */
    @Nullable
    public File resolveFile(@Nullable CommandSpec key, boolean siteLevel) {
        String value = key == null ? null : getString(key);
        return value == null ? null : resolve(value, siteLevel);
    }

    /** Like resolveFile, with defaultPath used when the key is unset; null only without both. */
    @Nullable
    public File getOrCreateFile(@NotNull CommandSpec key, @Nullable String defaultPath, boolean siteLevel) {
        String value = getString(key);
        if (value == null) {
            value = defaultPath;
        }
        return value == null ? null : resolve(value, siteLevel);
    }

    /** Stores the path relative to the root directory when it lies under it, '/' separated. */
    public void setFile(@NotNull CommandSpec key, @NotNull File value) {
        setString(key, relativize(value));
    }

    /** Stores the absolute path, '/' separated. */
    public void putFile(@NotNull CommandSpec key, @NotNull File value) {
        setString(key, value.getAbsolutePath().replace(File.separatorChar, '/'));
    }

    @NotNull
    private File resolve(@NotNull String path, boolean siteLevel) {
        File value = new File(path);
        if (value.isAbsolute()) {
            return value;
        }
        // Relative paths are kept relative to the root directory (see setFile), at either level.
        return new File(rootDirectory, path);
    }

    @NotNull
    private String relativize(@NotNull File value) {
        String path = value.getAbsolutePath().replace(File.separatorChar, '/');
        String root = rootDirectory.getAbsolutePath().replace(File.separatorChar, '/');
        if (!root.endsWith("/")) {
            root += "/";
        }
        return path.startsWith(root) ? path.substring(root.length()) : path;
    }
}
