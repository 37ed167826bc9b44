/*
 * Runs the "install" command: it resolves the repository directory from the arguments, asks a
 * locator for a platform-specific command, and wires that command with arguments, undoer, install
 * reporter, shutdown reporter and cancellation check before executing it. Progress goes to an
 * InstallReporter on the console. Any failure is routed to handleInstallFailure, which treats
 * cancellation apart from other errors and undoes pending changes only for the latter. runCallback
 * exposes the command spec for registration.
 */
package org.tmatesoft.translator.command;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.process.CommandSpec;
import org.tmatesoft.translator.process.CommandSpecBuilder;
import org.tmatesoft.translator.process.ReflectiveCommandDescriptor;
import org.tmatesoft.translator.sync2.BaseCommand;
import org.tmatesoft.translator.sync2.CancellationCheck;
import org.tmatesoft.translator.sync2.RepositoryLocator;
import org.tmatesoft.translator.util.CancelledException;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Command that performs the installation into a repository.
 *
 */
public class InstallCommand extends ProcessCommand {
    /**
     * The spec names the command "install" and lists the five options it accepts.
     */
    private static final CommandSpec installDescriptor = new CommandSpecBuilder()
            .setName("install")
            .addOption(InstallArguments.installModeOption)
            .addOption(InstallArguments.sharedDaemonOption)
            .addOption(InstallArguments.repositoryPathOption)
            .addOption(InstallArguments.layoutOption)
            .addOption(InstallArguments.confirmOption)
            .build();

    @NotNull
    public static ReflectiveCommandDescriptor runCallback() {
        // Pairs the spec with the argument class to parse into and the command class to construct.
        return ReflectiveCommandDescriptor.create(installDescriptor, InstallArguments.class, InstallCommand.class);
    }

    public InstallCommand(@NotNull TranslatorContext context, @NotNull InstallArguments arguments) {
        super(context, arguments);
    }

    /**
     * Runs the installation, undoing its changes if it fails.
     *
     * @throws TranslatorException if this command couldn't be executed.
     */
    @Override
    protected void doExecute() throws TranslatorException {
        final File installDir = ((InstallArguments) getArguments()).getRepositoryDir();
        final InstallReporter installReporter = new InstallReporter(getConsole(), (InstallArguments) getArguments());
        final ShutdownReporter shutdownReporter = new ShutdownReporter(getConsole(), true, false);

        // Start is reported before the repository lookup, so a failure to locate the repository
        // still follows a start message.
        installReporter.startInstall();

        try {
            final BaseCommand locator = RepositoryLocator.find(installDir).forPlatform(getPlatform()).getHookDirectory();

            locator.setArguments((InstallArguments) getArguments());
            locator.setUndoer(getUndoer());
            locator.setInstallListener(installReporter);
            locator.setShutdownReporter(shutdownReporter);
            // The environment must implement CancellationCheck; if it does not, the cast fails
            // inside the try and is handled like any other install failure.
            locator.setCancellationCheck((CancellationCheck) getEnvironment());
            locator.execute();

            // Reached only when execute returns normally.
            installReporter.finishInstall();
        } catch (Throwable throwable) {
            // Catching Throwable sends errors as well as exceptions through failure handling,
            // which always rethrows them wrapped.
            handleInstallFailure(throwable, installReporter);
        }
    }

    //
    // Internals
    //

    private void handleInstallFailure(Throwable throwable, InstallReporter reporter) throws TranslatorException {
        // Cancellation skips the undo step entirely, so pending changes are kept, and only
        // cancelInstall is reported.
        if (throwable instanceof CancelledException) {
            reporter.cancelInstall();
            throw TranslatorException.wrap(throwable);
        }

        reporter.abortInstall();

        // Undo runs only if changes are pending, and rollback is reported only when undo succeeds;
        // an undo error is logged at info level and swallowed so the original failure is the one
        // rethrown.
        if (getUndoer().hasPending()) {
            try {
                undo();

                reporter.rollback();
            } catch (Throwable undoError) {
                AppLogger.getLogger().info(undoError, "An exception occurred while undoing of '%s' command.", ((InstallArguments) getArguments()).getCommandName());
            }
        }

        throw TranslatorException.wrap(throwable);
    }
}
