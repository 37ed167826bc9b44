// Stand-in for the host API's Plugin: an installed plug-in.
package com.atlassian.plugin;

public interface Plugin {
    String getKey();
}
