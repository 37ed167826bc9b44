package com.a.a.a.b.eol;

import com.tools.vcs.bridge.core.paths.PathDecoder;
import com.tools.vcs.bridge.model.BridgeConfig;

import java.io.File;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;

/**
 * Example: lists the files of a working tree whose line endings the current .gitattributes rules
 * change, that is, files equal to their index copy except for line endings, but not equal to the
 * index copy converted by the rules. Usage: WorkingTreeScanExample WORK_TREE
 */
public class WorkingTreeScanExample {
    public static void main(String[] args) throws Exception {
        Repository repository = new RepositoryBuilder().setWorkTree(new File(args.length > 0 ? args[0] : ".")).setMustExist(true).build();
        try {
            for (Object file : WorkingTreeScanner.create(repository, PathDecoder.DEFAULT, new BridgeConfig()).listModified()) {
                System.out.println(file);
            }
        } finally {
            repository.close();
        }
    }
}
