/*
 * Callback that the working-tree walk calls for each index file entry it does not skip, passing
 * the entry's blob, mode, options and resolved attributes.
 */
package com.a.a.a.b.eol;

import com.bridge.core.lib.model.SkipRecord;
import com.tools.vcs.bridge.model.BridgeConfig;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.treewalk.WorkingTreeOptions;

/**
 * 处理索引中的每个文件条目
 */
interface FileChangeHandler {
    void handle(String path, FileMode mode, SkipRecord blobHash, Repository repository, WorkingTreeOptions options, BridgeConfig config, AttributeReader attributes);
}
