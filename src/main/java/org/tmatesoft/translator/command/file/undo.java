package org.tmatesoft.translator.command.file;

/**
 * One step that reverts a file change; FileOperation records them and runs them on failure.
 */
public interface undo {

    void execute();
}
