package org.tmatesoft.subgit.stash.mirror.settings;

/**
 * One key string serves git config, plugin settings, system property and JSON names.
 */
public class SgSetting {

    private static final String SYSTEM_PROPERTY_PREFIX = "svnmirror.";

    private final String key;
    private final Object defaultValue;
    private final Class clazz;

    public static SgSetting create(String key, Class clazz) {
        return create(key, clazz, null);
    }

    /**
     * defaultValue must be non-null; its runtime class becomes the type, e.g. create("x", 5) has
     * type Integer.
     */
    public static SgSetting create(String key, Object defaultValue) {
        return new SgSetting(key, defaultValue.getClass(), defaultValue);
    }

    public static SgSetting create(String key, Class clazz, Object defaultValue) {
        return new SgSetting(key, clazz, defaultValue);
    }

    private SgSetting(String key, Class clazz, Object defaultValue) {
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
     * E.g. scope "PRJ" and key "a.b" give "svnmirror.PRJ.a.b".
     */
    public String getSystemPropertyName(String scope) {
        return SYSTEM_PROPERTY_PREFIX + scope + "." + key;
    }

    public String getGlobalSystemPropertyName() {
        return SYSTEM_PROPERTY_PREFIX + key;
    }

    public Class getType() {
        return clazz;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    /**
     * This is the last dot-separated part, e.g. "svn.url" gives "url"; a key with no dot is
     * returned whole.
     */
    public String getJsonKey() {
        return key.substring(key.lastIndexOf('.') + 1);
    }

    @Override
    public String toString() {
        return key;
    }
}
