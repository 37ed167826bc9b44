/*
 * Runs the configure command. It picks the remote or the local path depending on whether a
 * Subversion URL was parsed, builds repository options from the arguments, wires in the undoer,
 * the reporter and the cancellation check, executes the options and then prints the success
 * instructions. On any Throwable it prints the failure banner, runs the pending undo actions and
 * rethrows the original error wrapped. Only the remote path prepares a directory itself, and it
 * registers that directory for deletion only if it did not exist before.
 */
package org.tmatesoft.translator.command;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.command.file.DeleteFileAction;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.process.CommandSpec;
import org.tmatesoft.translator.process.CommandSpecBuilder;
import org.tmatesoft.translator.process.ReflectiveCommandDescriptor;
import org.tmatesoft.translator.process.Tool;
import org.tmatesoft.translator.sync2.AbstractRepositoryOptions;
import org.tmatesoft.translator.sync2.CancellationCheck;
import org.tmatesoft.translator.repository.SvnRepository;
import org.tmatesoft.translator.repository.SvnTranslatorRepository;
import org.tmatesoft.translator.setup.RepositoryConfigurator;
import org.tmatesoft.translator.setup.RepositoryLayout;
import org.tmatesoft.translator.util.TranslatorError;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Implements <em>'configure'</em> command.
 *
 */

public class ConfigureCommand extends ProcessCommand {

    /**
     * The options accepted by configure; ConfigureArguments.createOption looks names up in this
     * spec.
     */
    public static final CommandSpec configureProcess = new CommandSpecBuilder()
            .setName("configure")
            .addOption(ConfigureArguments.MINIMAL_REVISION)
            .addOption(ConfigureArguments.SVN_URL)
            .addOption(ConfigureArguments.SHARED_DAEMON)
            .addOption(ConfigureArguments.LAYOUT)
            .addOption(ConfigureArguments.TRUNK)
            .addOption(ConfigureArguments.BRANCHES)
            .addOption(ConfigureArguments.TAGS)
            .addOption(ConfigureArguments.SHELVES)
            .addOption(ConfigureArguments.DEFAULT_DOMAIN)
            .addOption(ConfigureArguments.AUTHORS_FILE)
            .build();

    @NotNull
    public static Tool runCallback() {
        // Binds the configure spec to ConfigureArguments and ConfigureCommand so that the returned
        // Tool handles a configure invocation with both.
        return ReflectiveCommandDescriptor.create(configureProcess, ConfigureArguments.class, ConfigureCommand.class);
    }

    /**
     * Constructs an instance of the command from the specified execution context.
     *
     * @param environment context for this command
     * @param arguments   in-place representation of the process arguments
     */

    public ConfigureCommand(@NotNull TranslatorContext environment, @NotNull ConfigureArguments arguments) {
        super(environment, arguments);
    }

    @Override
    protected void doExecute() throws TranslatorException {
        // An svn-url value that produced no parsed URL is reported as an invalid repository URL
        // before any directory is touched.
        if (((ConfigureArguments) getArguments()).getSvnUrl() == null && ((ConfigureArguments) getArguments()).getOptionValue(ConfigureArguments.SVN_URL) != null) {
            throw TranslatorError.create("'%s' is not a valid Subversion repository URL.", ((ConfigureArguments) getArguments()).getOptionValue(ConfigureArguments.SVN_URL));
        }

        // Remote when a URL came from the svn-url option or a URL-shaped positional argument;
        // otherwise getFile names a local Subversion repository.
        if (((ConfigureArguments) getArguments()).getSvnUrl() != null) {
            configureRemote();
        } else {
            configureLocal();
        }
    }

    private void configureRemote() throws TranslatorException {
        ConfigureReporter reporter = new ConfigureReporter(getConsole(), (ConfigureArguments) getArguments(), true);
        reporter.startConfigure();

        File directory = null;

        try {
            // Checked before prepareRepositoryDirectory runs, because preparation may create the
            // directory and the check would then always be true.
            boolean existed = ((ConfigureArguments) getArguments()).getFile().exists();
            directory = RepositoryConfigurator.prepareRepositoryDirectory(((ConfigureArguments) getArguments()).getFile());
            // The directory is registered right after it is prepared, so a failure in any later
            // step lets the undoer remove it; a directory that was there before is kept.
            if (!existed) {
                getUndoer().register(new DeleteFileAction(directory));
            }

            RepositoryLayout layout = RepositoryLayout.forDirectory(directory);
            AbstractRepositoryOptions options = layout.openRepositoryFor(getPlatform()).createOptions();

            options.configure((ConfigureArguments) getArguments());
            options.setStrategy(getUndoer());
            options.setPolicy(reporter);
            // Only the remote path sets a progress store on the options.
            options.setStore(new ProgressReporter(getConsole()));
            options.setCancellation((CancellationCheck) getEnvironment());
            options.execute();

            reporter.finishConfigure(directory);
        } catch (Throwable error) {
            reporter.abortConfigure(((ConfigureArguments) getArguments()).getFile());

            try {
                // A failure while undoing is only logged, so the error that is rethrown is always
                // the original one.
                if (getUndoer().hasPending()) {
                    getUndoer().runAll();
                }
            } catch (Throwable underror) {
                AppLogger.getLogger().info(underror, "An exception occurred while undoing of '%s' command.", ((ConfigureArguments) getArguments()).getName());
            }

            throw TranslatorException.wrap(error);
        }
    }

    /**
     * The directory must already hold a Subversion repository; nothing is created here, so the
     * undoer holds only actions that the options registered through setStrategy.
     */
    private void configureLocal() throws TranslatorException {
        File directory = ((ConfigureArguments) getArguments()).getFile();
        ConfigureReporter reporter = new ConfigureReporter(getConsole(), (ConfigureArguments) getArguments(), false);
        reporter.startConfigure();

        try {
            SvnRepository repository = SvnRepository.forPath(directory);
            SvnTranslatorRepository layout = SvnTranslatorRepository.open(repository, getPlatform());
            AbstractRepositoryOptions options = layout.createOptions();

            options.configure((ConfigureArguments) getArguments());
            options.setStrategy(getUndoer());
            options.setPolicy(reporter);
            options.setCancellation((CancellationCheck) getEnvironment());
            options.execute();

            reporter.finishConfigure(directory);
        } catch (Throwable error) {
            reporter.abortConfigure(directory);

            try {
                if (getUndoer().hasPending()) {
                    // The rollback notice is printed only when undo actions are pending.
                    reporter.rollback();
                    getUndoer().runAll();
                }
            } catch (Throwable underror) {
                AppLogger.getLogger().info(underror, "An exception occurred while undoing of '%s' command.", ((ConfigureArguments) getArguments()).getName());
            }

            throw TranslatorException.wrap(error);
        }
    }

}
