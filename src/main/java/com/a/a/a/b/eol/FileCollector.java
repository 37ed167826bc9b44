/*
 * A FileProcessor that only records: each processed file is appended to the collection given at
 * construction, and all other arguments are ignored.
 */
package com.a.a.a.b.eol;

import com.bridge.core.lib.model.SkipRecord;
import com.tools.vcs.bridge.model.BridgeConfig;

import java.io.File;
import java.util.Collection;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.treewalk.WorkingTreeOptions;

/**
 * 创建一个简单的文件列表
 */
class FileCollector implements FileProcessor {
    /**
     * Shared with the caller, who reads the collected files from it after the walk.
     */
    private final Collection files;

    public FileCollector(Collection files) {
        this.files = files;
    }

    public void process(Repository repository, WorkingTreeOptions options, BridgeConfig config, File file, AttributeReader attributes, SkipRecord blobHash) {
        files.add(file);
    }
}
