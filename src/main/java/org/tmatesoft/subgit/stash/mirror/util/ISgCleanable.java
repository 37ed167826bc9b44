/*
 * Single-method callback that SgCleanupJobRunner invokes on each cleanup run, one instance after
 * another.
 */
package org.tmatesoft.subgit.stash.mirror.util;

public interface ISgCleanable {
    void cleanup();
}
