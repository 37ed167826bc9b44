/*
 * Two-valued hook kind that separates SVN hooks from Git hooks.
 */
package org.tmatesoft.translator.sync2;

enum HookType {
    SVN_HOOK,
    GIT_HOOK
}
