/*
 * Plain enum of three layout constants with no fields or behavior.
 */
package org.tmatesoft.subgit.stash.mirror.util;

public enum SgLayoutType {
    AUTO,
    MANUAL,
    DIRECTORY,
}
