// Stand-in for the host's plug-in settings store, kept in memory.
package org.example.host.services;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One map of settings per key, the global one under the empty key. Putting null removes a value.
 */
public class HostSettings implements PluginSettingsFactory {
    private final Map<String, PluginSettings> settings = new ConcurrentHashMap<String, PluginSettings>();

    public PluginSettings createGlobalSettings() {
        return createSettingsForKey("");
    }

    public PluginSettings createSettingsForKey(String key) {
        return settings.computeIfAbsent(key == null ? "" : key, k -> new MapSettings());
    }

    private static final class MapSettings implements PluginSettings {
        private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();

        public Object get(String key) {
            return values.get(key);
        }

        public Object put(String key, Object value) {
            return value == null ? values.remove(key) : values.put(key, value);
        }

        public Object remove(String key) {
            return values.remove(key);
        }
    }
}
