/*
 * Turns a pre-commit invocation into one queued transaction. describe registers the spec with
 * PreCommitArguments as the argument class. detectRepositoryArea locates the repository from the
 * root argument. execute then hands the transaction name to that location's sync queue.
 */
package org.tmatesoft.translator.daemon;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.process.CommandSpec;
import org.tmatesoft.translator.process.CommandSpecBuilder;
import org.tmatesoft.translator.process.ReflectiveCommandDescriptor;
import org.tmatesoft.translator.process.Tool;
import org.tmatesoft.translator.sync2.BaseTranslator;
import org.tmatesoft.translator.sync2.RepositoryLocator;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.TranslatorMessageException;

/**
 * Daemon pre-commit command. It only queues the named transaction with the repository's sync
 * queue.
 */
public class PreCommitCommand extends AbstractDaemonCommand {

    /**
     * Package-private so that PreCommitArguments.getName can return this spec's name.
     */
    static final CommandSpec preCommitDescriptor = new CommandSpecBuilder()
            .setName("pre-commit")
            .build();

    @NotNull
    public static Tool describe() {
        // Pairs the spec with PreCommitArguments and with this command class.
        return ReflectiveCommandDescriptor.create(preCommitDescriptor, PreCommitArguments.class, PreCommitCommand.class);
    }

    public PreCommitCommand(@NotNull DaemonEnvironment environment, @NotNull PreCommitArguments arguments) {
        super(environment, arguments);
    }

    @NotNull
    @Override
    protected BaseTranslator detectRepositoryArea() throws TranslatorException {
        // Unlike HookCommand, the repository comes from the parsed root argument, not from a
        // hook's first file.
        return RepositoryLocator.find(((PreCommitArguments) getArguments()).getRepositoryRoot());
    }

    @Override
    public void execute() throws TranslatorMessageException {
        String transactionName = ((PreCommitArguments) getArguments()).getTransactionName();
        // Logged before the transaction is queued, so the entry appears even if queuing fails.
        AppLogger.getLogger().info("Running pre-commit command for transaction %s.", transactionName);
        // Nothing returned by the queue is checked here.
        createConnectionFor(getLocation()).addTransaction(transactionName);
    }

}
