/*
 * Creates the levels a chain is built from: shared defaults, fixed value maps, parsed git config
 * text, and levels stored in the host plugin settings. Plugin-backed levels are cached per key, so
 * repeated requests reuse one object while anything still references it.
 */
package org.tmatesoft.subgit.stash.mirror.settings;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.tmatesoft.subgit.stash.mirror.json.SgJsonService;

public class SgSettingsService {

    /**
     * One defaults instance is shared by all services and chains. It holds no state of its own.
     */
    private final static SgSettings DEFAULT_SETTINGS = new SgDefaultSettings(SgSettingsType.DEFAULTS);
    private final static String SETTINGS_KEY_PREFIX = "org.tmatesoft.subgit";

    private final PluginSettingsFactory settingsFactory;

    private final SgJsonService jsonService;

    /**
     * Weak references let unused levels be collected. A cleared entry is rebuilt on the next
     * request.
     */
    private final Map<String, WeakReference<SgSettings>> stashSettings;

    public SgSettingsService(PluginSettingsFactory settingsFactory, SgJsonService jsonService) {
        this.settingsFactory = settingsFactory;
        this.jsonService = jsonService;

        this.stashSettings = new HashMap<String, WeakReference<SgSettings>>();
    }

    private PluginSettings createSettingsForKey(String key) {
        return settingsFactory.createSettingsForKey(key);
    }

    public SgSettings createDefaultSettings() {
        return DEFAULT_SETTINGS;
    }

    public SgSettings createValuesSettings(SgSettingsType type, SgSettings parent, Map<SgSetting, Object> values) {
        return new SgValuesSettings(type, parent, values);
    }

    public SgSettings createConfigSettings(SgSettingsType type, SgSettings parent, String configFileContent) {
        SgConfigSettings settings = new SgConfigSettings(type, parent, jsonService.getGson());
        settings.load(configFileContent);
        return settings;
    }

    public synchronized SgSettings createStashSettings(SgSettingsType type, SgSettings parent, Object settingsKey) {
        String projectKey = settingsKey.toString();
        // If settingsKey prints as "PRJ", the storage key is "org.tmatesoft.subgit.PRJ", and "PRJ"
        // also scopes the system property names.
        String fullSettingsKey = SETTINGS_KEY_PREFIX + "." + projectKey;

        WeakReference<SgSettings> settingsRef = stashSettings.get(fullSettingsKey);
        SgSettings cachedSettings = settingsRef != null ? settingsRef.get() : null;
        // A cached level is returned as it is, ignoring the type and parent passed on this call.
        if (cachedSettings != null) {
            return cachedSettings;
        } else {
            SgSettings settings = doCreateStashSettings(type, parent, fullSettingsKey, projectKey);

            stashSettings.put(fullSettingsKey, new WeakReference<SgSettings>(settings));
            return settings;
        }
    }

    private SgSettings doCreateStashSettings(SgSettingsType type, SgSettings parent, String settingsKey, String systemKey) {
        PluginSettings settings = createSettingsForKey(settingsKey);

        // Uses getEncryptedGson instead of the Gson given to config-file levels.
        return new SgStashSettings(type, settings, systemKey, parent, jsonService.getEncryptedGson());
    }
}
