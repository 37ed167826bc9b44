package org.tmatesoft.translator.command.file;

import com.a.a.a.b.z;

import java.io.File;

/**
 * Undo action bound to one file, registered by FileOperationStack after deleteFile and
 * createDirectory.
 */
public class DeleteFileAction implements undo {

    private final File file;

    public DeleteFileAction(File file) {
        this.file = file;
    }

    public void execute() {
        z.b(file);
    }
}
