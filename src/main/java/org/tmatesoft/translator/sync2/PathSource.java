/*
 * Chooses whether a location adds its translation root or its layout roots.
 */
package org.tmatesoft.translator.sync2;

public enum PathSource {
    FROM_TRANSLATION_ROOT,
    FROM_BRANCHES_BINDING
}
