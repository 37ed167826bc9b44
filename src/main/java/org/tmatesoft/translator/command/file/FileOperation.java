/*
 * Contract for file changes that can be rolled back. register collects undo actions, runAll runs
 * them, and hasPending reports whether any remain. deleteFile and createDirectory make the change
 * and may record how to reverse it. NO_OP makes the changes directly and records nothing, so
 * calling runAll on it has no effect.
 */
package org.tmatesoft.translator.command.file;

import java.io.File;

import org.tmatesoft.translator.util.FileUtils;
import lombok.SneakyThrows;
import org.tmatesoft.translator.util.TranslatorException;

public interface FileOperation {

    FileOperation NO_OP = new FileOperation() {

        public void register(undo action) {
        }

        public void runAll() {
        }

        public boolean hasPending() {
            return false;
        }

        // @SneakyThrows lets the wrapped TranslatorException leave a method whose interface
        // signature declares no checked exception.
        @SneakyThrows
        public void deleteFile(File source) {
            try {
                FileUtils.deleteFile(source);
            } catch (com.shared.lib.core.errors.CoreException error) {
                throw TranslatorException.wrap(error);
            }
        }

        @SneakyThrows
        public File createDirectory(File dir) {
            try {
                FileUtils.mkdirs(dir);
                // The same File is returned, so a call can be used inline where the directory is
                // needed.
                return dir;
            } catch (com.shared.lib.core.errors.CoreException error) {
                throw TranslatorException.wrap(error);
            }
        }
    };

    void register(undo action);

    /**
     * runAll is the only member that declares TranslatorException, since undo failures are
     * reported there.
     */
    void runAll() throws TranslatorException;

    boolean hasPending();

    void deleteFile(File folder);

    File createDirectory(File file);

}
