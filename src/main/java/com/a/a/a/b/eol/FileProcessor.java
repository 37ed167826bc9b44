/*
 * Receives each file whose on-disk line endings differ from what its attributes produce, along
 * with the repository context needed to act on it.
 */
package com.a.a.a.b.eol;

import com.bridge.core.lib.model.SkipRecord;
import com.tools.vcs.bridge.model.BridgeConfig;

import java.io.File;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.treewalk.WorkingTreeOptions;

/**
 * 处理行尾不一致的文件
 */
interface FileProcessor {
    void process(Repository repository, WorkingTreeOptions options, BridgeConfig config, File file, AttributeReader attributeReader, SkipRecord blobId);
}
