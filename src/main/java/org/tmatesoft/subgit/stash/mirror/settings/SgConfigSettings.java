package org.tmatesoft.subgit.stash.mirror.settings;

import com.google.gson.Gson;

import org.eclipse.jgit.lib.Config;
import org.tmatesoft.subgit.stash.mirror.util.SgTextUtil;

public class SgConfigSettings extends SgGsonSettings {

    private Config config;

    public SgConfigSettings(SgSettingsType type, SgSettings parent, Gson gson) {
        super(type, parent, gson);
    }

    public void load(String configContent) {
        this.config = SgTextUtil.loadGitConfig(configContent);
    }

    /**
     * Returning false makes SgGsonSettings pass the write on to the parent layer.
     */
    protected boolean doSetValue(SgSetting key, String value) {
        // no-op, can't set values for git config
        return false;
    }

    /**
     * Values other than booleans and numbers are JSON-quoted so SgGsonSettings can parse them back,
     * e.g. abc becomes "abc" in quotes and a URL is read as text; true or 42 pass raw.
     */
    protected String doGetValue(SgSetting key) {
        if (config == null) {
            return null;
        }

        String value = config.getString(getConfigSection(key), null, getConfigName(key));
        if (value != null && key.getType() != Boolean.class && !Number.class.isAssignableFrom(key.getType())) {
            return getGson().toJson(value, String.class);
        } else {
            return value;
        }
    }

    /**
     * Section is the text before the first dot, e.g. "svn.url" gives "svn". A key with no dot or a
     * leading dot has a null section.
     */
    protected String getConfigSection(SgSetting key) {
        String keyKey = key.getConfigKey();
        if (keyKey.indexOf('.') > 0) {
            // xxx.yyyy
            return keyKey.substring(0, keyKey.indexOf('.'));
        } else {
            return null;
        }
    }

    /**
     * Name is everything after the first dot, so "a.b.c" gives "b.c". A key with no dot is used
     * whole.
     */
    protected String getConfigName(SgSetting key) {
        String keyKey = key.getConfigKey();
        if (keyKey.indexOf('.') >= 0) {
            // xxx.yyyyy => yyyyy
            // .yyyy => yyyy
            return keyKey.substring(keyKey.indexOf('.') + 1);
        } else {
            return keyKey;
        }
    }
}
