package com.a.a.a.b.eol;

import com.tools.vcs.bridge.core.paths.PathDecoder;
import com.tools.vcs.bridge.model.BridgeConfig;

import java.io.File;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;

/**
 * Example: reads the .gitattributes rules of a working tree, waits while the user edits them, then
 * lists the files whose line endings the edited rules change. Usage: WorkingTreeScanExample WORK_TREE
 */
public class WorkingTreeScanExample {
    public static void main(String[] args) throws Exception {
        Repository repository = new RepositoryBuilder().setWorkTree(new File(args.length > 0 ? args[0] : ".")).setMustExist(true).build();
        try {
            WorkingTreeScanner scanner = WorkingTreeScanner.createWithIndex(repository, PathDecoder.DEFAULT, new BridgeConfig());
            System.out.println("Rules read. Edit .gitattributes, then press Enter.");
            System.in.read();
            for (Object file : scanner.listModified()) {
                System.out.println(file);
            }
        } finally {
            repository.close();
        }
    }
}
