/*
 * Names GitLab as a hook host and holds the custom hooks directory name.
 */
package org.tmatesoft.translator.sync2;

public enum HookHost {
    GITLAB;

    public static final String customHooksDir = "custom_hooks";
}
