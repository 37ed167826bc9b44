package org.tmatesoft.translator.command.file;

import org.tmatesoft.translator.util.FileUtils;

import java.io.File;

/**
 * Undo action bound to one file, registered by FileOperationStack after createDirectory and
 * after deleteFile of a file that did not exist.
 */
public class DeleteFileAction implements undo {

    private final File file;

    public DeleteFileAction(File file) {
        this.file = file;
    }

    public void execute() {
        FileUtils.delete(file);
    }
}
