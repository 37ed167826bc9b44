/*
 * An undo action that renames source to target with SVNFileUtil.rename and wraps an SVNException
 * as a TranslatorException. fromLayout builds one that moves a backup back to its original path.
 * FileOperationStack.moveContents registers one for each moved child with the paths reversed, so
 * running it puts the child back.
 */
package org.tmatesoft.translator.command.file;

import java.io.File;

import lombok.SneakyThrows;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.sync2.Backup;
import org.tmatesoft.translator.util.TranslatorException;

public class RenameAction implements undo {

    /**
     * The backup path is the source and the original path is the target, so running the action
     * restores the original.
     */
    public static RenameAction fromLayout(Backup backup) {
        return new RenameAction(backup.getBackupPath(), backup.getOriginalPath());
    }

    private final File source;
    private final File target;

    public RenameAction(File source, File target) {
        this.source = source;
        this.target = target;
    }

    @SneakyThrows
    public void execute() {
        try {
            SVNFileUtil.rename(source, target);
        } catch (SVNException error) {
            throw TranslatorException.wrap(error);
        }
    }
}
