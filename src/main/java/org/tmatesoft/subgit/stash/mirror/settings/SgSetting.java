/*
 * Describes one typed setting: its dotted key, value class and default. The same key serves as the
 * git config key, the plugin settings key and the system property suffix. Its last segment is the
 * JSON key.
 */
package org.tmatesoft.subgit.stash.mirror.settings;

public class SgSetting<T> {

    private static final String SYSTEM_PROPERTY_PREFIX = "svnmirror.";

    private final String key;
    private final T defaultValue;
    private final Class<T> clazz;

    public static <T> SgSetting<T> create(String key, Class<T> clazz) {
        return create(key, clazz, null);
    }

    @SuppressWarnings("unchecked")
    public static <T> SgSetting<T> create(String key, T defaultValue) {
        // The type comes from the default's runtime class, so defaultValue must not be null, and a
        // subclass instance records the subclass as the type.
        return new SgSetting<T>(key, (Class<T>) defaultValue.getClass(), defaultValue);
    }

    public static <T> SgSetting<T> create(String key, Class<T> clazz, T defaultValue) {
        return new SgSetting<T>(key, clazz, defaultValue);
    }

    private SgSetting(String key, Class<T> clazz, T defaultValue) {
        this.key = key;
        this.clazz = clazz;
        this.defaultValue = defaultValue;
    }

    public String getConfigKey() {
        return key;
    }

    public String getSettingsKey() {
        return key;
    }

    /**
     * For scope "proj" and key "a.b" this gives "svnmirror.proj.a.b". The global form leaves out
     * the scope: "svnmirror.a.b".
     */
    public String getSystemPropertyName(String scope) {
        return SYSTEM_PROPERTY_PREFIX + scope + "." + key;
    }

    public String getGlobalSystemPropertyName() {
        return SYSTEM_PROPERTY_PREFIX + key;
    }

    public Class<T> getType() {
        return clazz;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    /**
     * For "core.url" this returns "url". A key with no dot comes back whole, because lastIndexOf
     * gives -1.
     */
    public String getJsonKey() {
        return key.substring(key.lastIndexOf('.') + 1);
    }

    @Override
    public String toString() {
        return key;
    }
}
