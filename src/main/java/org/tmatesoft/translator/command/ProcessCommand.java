/*
 * Base for commands run as Tasks: execute runs either the help command for this command's name or
 * the subclass's doExecute, never both. getArguments and getEnvironment narrow the values
 * inherited from Task to AbstractCommand and TranslatorContext by casting, so construction must
 * pass those types.
 */
package org.tmatesoft.translator.command;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.process.AbstractCommand;
import org.tmatesoft.translator.process.Task;
import org.tmatesoft.translator.util.TranslatorException;

public abstract class ProcessCommand extends Task {

    protected ProcessCommand(@NotNull TranslatorContext environment, @NotNull AbstractCommand arguments) {
        super(environment, arguments);
    }

    @Override
    public final void execute() throws TranslatorException {
        if (getArguments().hasHelp()) {
            runCallback();
            return;
        }
        doExecute();
    }

    protected abstract void doExecute() throws TranslatorException;

    @NotNull
    @Override
    public AbstractCommand getArguments() {
        return (AbstractCommand) super.getArguments();
    }

    @NotNull
    @Override
    public TranslatorContext getEnvironment() {
        return (TranslatorContext) super.getEnvironment();
    }

    /**
     * When no help command matches the name, nothing happens. Any Throwable from the help command
     * is logged at info level and swallowed, so execute still returns normally.
     */
    private void runCallback() {
        HelpCommand command = getEnvironment().findCommand(getArguments().getName());
        if (command != null) {
            try {
                command.execute();
            } catch (Throwable ex) {
                AppLogger log = AppLogger.getLogger();
                log.info(ex);
            }
        }
    }

    /**
     * True exactly when execute would go on to doExecute rather than to help.
     */
    public boolean isNotFinal() {
        return !getArguments().hasHelp();
    }

}
