/*
 * An undo action that removes a file or a whole directory tree with FileUtils.deleteTree. It
 * rethrows the library's CoreException as a TranslatorException through @SneakyThrows, because
 * execute declares no checked exception.
 */
package org.tmatesoft.translator.command.file;

import org.tmatesoft.translator.util.FileUtils;

import java.io.File;

import lombok.SneakyThrows;
import org.tmatesoft.translator.util.TranslatorException;

public class ForceDeleteAction implements undo {

    private final File file;

    public ForceDeleteAction(File file) {
        this.file = file;
    }

    @SneakyThrows
    public void execute() {
        try {
            FileUtils.deleteTree(file);
        } catch (com.shared.lib.core.errors.CoreException error) {
            throw TranslatorException.wrap(error);
        }
    }
}
