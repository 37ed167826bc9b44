package org.tmatesoft.translator.command;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.process.CommandSpec;
import org.tmatesoft.translator.process.CommandSpecBuilder;
import org.tmatesoft.translator.process.ReflectiveCommandDescriptor;
import org.tmatesoft.translator.sync2.AbstractRepository;
import org.tmatesoft.translator.sync2.RepositoryConfigurator;
import org.tmatesoft.translator.sync2.RepositoryLocator;
import org.tmatesoft.translator.util.CancelledException;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Command "import": translates the Subversion history into the configured Git repository once, without keeping
 * the two in sync (sync2/RepositoryConfigurator), reporting under the "import" label (ConsoleListenerDelegate).
 * Takes the arguments of install.
 */
public class OptionDefaults extends ProcessCommand {

    private static final CommandSpec importDescriptor = new CommandSpecBuilder()
            .setName("import")
            .addOption(InstallArguments.installModeOption)
            .addOption(InstallArguments.sharedDaemonOption)
            .addOption(InstallArguments.repositoryPathOption)
            .addOption(InstallArguments.layoutOption)
            .addOption(InstallArguments.confirmOption)
            .build();

    @NotNull
    public static ReflectiveCommandDescriptor runCallback() {
        return ReflectiveCommandDescriptor.create(importDescriptor, InstallArguments.class, OptionDefaults.class);
    }

    public OptionDefaults(@NotNull TranslatorContext context, @NotNull InstallArguments arguments) {
        super(context, arguments);
    }

    /**
     * Runs the import; on failure (not on cancellation) undoes what it recorded, then rethrows.
     */
    @Override
    protected void doExecute() throws TranslatorException {
        final InstallArguments arguments = (InstallArguments) getArguments();
        final AbstractRepository repository = RepositoryLocator.find(arguments.getRepositoryDir()).forPlatform(getPlatform());

        final ConsoleListenerDelegate reporter = new ConsoleListenerDelegate(getConsole(), arguments);
        final RepositoryConfigurator configurator = new RepositoryConfigurator(repository)
                .withTarget(arguments)
                .withStrategy(reporter)
                .withOwner(getUndoer());
        configurator.setFormat(new ShutdownReporter(getConsole(), true, false));
        configurator.setCancellation(getEnvironment());
        // starts the reporter's clock; the configurator's adapter does not forward it
        reporter.onInit();
        try {
            configurator.execute();
        } catch (Throwable throwable) {
            // the delegate reports a cancellation as interrupted and any other failure as failed
            if (throwable instanceof CancelledException) {
                reporter.abortInstall();
            } else {
                reporter.finishInstall();
            }
            if (!(throwable instanceof CancelledException) && getUndoer().hasPending()) {
                try {
                    undo();
                    reporter.rollback();
                } catch (Throwable undoError) {
                    // the original failure is the one reported
                    AppLogger.getLogger().info(undoError, "An exception occurred while undoing of '%s' command.", arguments.getCommandName());
                }
            }
            throw TranslatorException.wrap(throwable);
        }
    }
}
