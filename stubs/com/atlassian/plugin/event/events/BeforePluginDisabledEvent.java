// Stand-in for the host API's BeforePluginDisabledEvent: the event sent when a plug-in is about to be disabled.
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

public class BeforePluginDisabledEvent {
    private final Plugin plugin;

    public BeforePluginDisabledEvent(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
