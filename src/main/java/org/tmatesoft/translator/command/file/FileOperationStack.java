/*
 * Records an undo action for each change it makes and runs them newest first in runAll, so a
 * partly finished run of deletes, directory creations and moves can be reverted in reverse order.
 * Each action is popped before it runs, so the stack is empty after runAll even when actions fail.
 * All failures are collected and thrown together once every action has been tried.
 */
package org.tmatesoft.translator.command.file;

import org.tmatesoft.translator.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.util.TranslatorError;
import org.tmatesoft.translator.util.TranslatorException;

public class FileOperationStack implements FileOperation {

    /**
     * Last in, first out. After createDirectory(d) and then moveContents into d, the renames are
     * undone before d is deleted.
     */
    private final Stack actions = new Stack();

    public void register(@NotNull undo action) {
        actions.push(action);
    }

    public void runAll() throws TranslatorException {
        final List errors = new ArrayList();

        // A failing action does not stop the loop; its error is kept and the remaining actions
        // still run.
        while (hasPending()) {
            final undo action = (undo) actions.pop();

            try {
                action.execute();
            } catch (Throwable error) {
                errors.add(error);
            }
        }
        
        if (!errors.isEmpty()) {
            throw combineErrors(errors);
        }
    }

    public boolean hasPending() {
        return !actions.isEmpty();
    }

    /**
     * Only a non-directory is handled; a directory argument is left alone and nothing is recorded.
     * The undo writes a deleted file's content back.
     */
    @SneakyThrows
    public void deleteFile(@NotNull final File file) {
        // The content is read before the delete so the undo can restore it, and it stays in memory
        // until then. For a path that was not a file, such as a missing one, a DeleteFileAction is
        // registered instead.
        if (!file.isDirectory()) {
            final byte[] content = file.isFile() ? FileUtils.readBytes(file) : null;
            FileUtils.deleteFile(file);

            register(content == null ? new DeleteFileAction(file) : new undo() {
                @SneakyThrows
                public void execute() {
                    FileUtils.writeBytes(file, content);
                }
            });
        } else if (file.isFile()) {
            throw TranslatorError.create("Directory '%s' is obstructed by a file with the same name", file);
        }
    }

    @SneakyThrows
    public File createDirectory(File file) {
        try {
            // An existing directory is neither created nor recorded, so an undo never removes a
            // directory that was there before.
            if (!file.exists()) {
                FileUtils.mkdirs(file);

                register(new DeleteFileAction(file));
            }

            return file;
        } catch (com.shared.lib.core.errors.CoreException error) {
            throw TranslatorException.wrap(error);
        }
    }

    @SneakyThrows
    public void moveContents(@NotNull File source, @NotNull File target) {
        if (!source.isDirectory()) {
            return;
        }

        com.shared.git.core.util.ResultUnwrapper.check(target.isDirectory());

        final String targetName = target.getName();

        for (File sourceFile : FileUtils.listFiles(source)) {
            final String sourceName = sourceFile.getName();

            // A child with the target's own name is skipped. With source /r and target /r/backup,
            // the backup folder is not moved into itself.
            if (targetName.equals(sourceName)) {
                continue;
            }

            final File targetFile = new File(target, sourceName);

            // A failed rename throws at once. The renames already recorded stay on the stack for
            // runAll to undo.
            try {
                SVNFileUtil.rename(sourceFile, targetFile);
            } catch (SVNException error) {
                throw TranslatorException.wrap(error);
            }

            register(new RenameAction(targetFile, sourceFile));
        }
    }

    private static TranslatorException combineErrors(List errors) {
        // One error is wrapped directly; two or more become a MultipleErrorsException holding the
        // whole list.
        return errors.size() == 1 ? TranslatorException.wrap((Throwable) errors.get(0)) :
            new MultipleErrorsException(errors);
    }
}
