/*
 * Whether a reference change creates it; CREATE wins when two modifications are merged.
 */
package org.tmatesoft.translator.commit;

public enum CreateMode {
    CREATE,
    NOT_CREATE
}
