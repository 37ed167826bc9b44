/*
 * Runs the "register" command. doExecute locates the repository from the argument path, gives a
 * RegistrationInstaller the registration file, the arguments and a RegistrationReporter, then
 * calls install. The reporter's calls keep a fixed order: onStart before installing, then either
 * onStop after install returns, or onError followed by undo when anything is thrown. runCallback
 * ties the command spec to UnregisterArguments and this class, so that argument class parses the
 * command line.
 */
package org.tmatesoft.translator.command;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.crypto.RegistrationData;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.process.CommandSpec;
import org.tmatesoft.translator.process.CommandSpecBuilder;
import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.process.ReflectiveCommandDescriptor;
import org.tmatesoft.translator.sync2.AbstractRepository;
import org.tmatesoft.translator.sync2.RegistrationInstaller;
import org.tmatesoft.translator.sync2.RepositoryLocator;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Command "register": installs the registration key of {@code --key FILE} into a repository through
 * sync2/RegistrationInstaller, which refuses a key the licence check rejects. Takes the arguments of unregister.
 */
public class AdminCommand extends ProcessCommand {

    /**
     * Spec used by runCallback; its only option is the registration-file option.
     */
    static final CommandSpec DESCRIPTOR = new CommandSpecBuilder()
            .setName("register")
            .addOption(RegistrationFileOption.OPTION)
            .build();

    @NotNull
    public static ReflectiveCommandDescriptor runCallback() {
        return ReflectiveCommandDescriptor.create(DESCRIPTOR, UnregisterArguments.class, AdminCommand.class);
    }

    public AdminCommand(@NotNull TranslatorContext context, @NotNull UnregisterArguments arguments) {
        super(context, arguments);
    }

    @Override
    protected void doExecute() throws TranslatorException {
        final UnregisterArguments arguments = (UnregisterArguments) getArguments();
        // The lookup runs before the reporter starts. If it fails, the error propagates without
        // the version line, the failure banner or undo.
        final AbstractRepository repository = RepositoryLocator.find(arguments.getFile()).forPlatform(getPlatform());

        final RegistrationReporter reporter = new RegistrationReporter(getConsole());
        reporter.onStart();
        // Catching Throwable makes errors as well as exceptions print the failure banner and
        // trigger undo.
        try {
            final RegistrationInstaller installer = repository.createProcessor();
            installer.setRegistrationFile(arguments.getRegistrationFile());
            // Two setProcess overloads: this one takes the command arguments, and the cast on the
            // next line picks the overload that takes the progress listener.
            installer.setProcess(arguments.getArguments());
            installer.setProcess((ProgressListener) reporter);
            installer.install();
        } catch (Throwable th) {
            reporter.onError();
            // A failure inside undo is only logged at info level, so the original throwable th is
            // still the one rethrown.
            try {
                undo();
            } catch (Throwable e) {
                AppLogger.getLogger().info(e, "An exception occurred while undoing of '%s' command.", arguments.getName());
            }
            // Rethrown through TranslatorException.wrap, so a failure leaves doExecute through its
            // declared exception type.
            throw TranslatorException.wrap(th);
        }
        // Reached only when install returned normally.
        reporter.onStop();
    }

    /**
     * Tells the user the status of the registration.
     */
    private static class RegistrationReporter implements ProgressListener {

        private final ConsoleReporter console;

        RegistrationReporter(@NotNull ConsoleReporter console) {
            this.console = console;
        }

        public void onStart() {
            console.printVersion();
        }

        /**
         * Called once the key is installed, with the committers and repositories it allows and the repositories
         * registered with it now.
         */
        public void onProgress(RegistrationData key, int committersLimit, int repositoriesLimit, int activeRepositories) {
            console.printNewLine();
            console.println2("Registration information:");
            console.printNewLine();
            // The registered-by and purchase-ID lines are skipped when the key lacks them; the
            // limits always print. For example, 3 active repositories of 10 allowed prints
            // "Repositories:  3 of 10".
            if (key.getRegisteredBy() != null) {
                console.println2("    Registered by: %s", key.getRegisteredBy());
            }
            if (key.getPurchaseId() != null) {
                console.println2("    Purchase ID:   %s", key.getPurchaseId());
            }
            console.println2("    Committers:    %s", committersLimit);
            console.println2("    Repositories:  %s of %s", activeRepositories, repositoriesLimit);
        }

        public void onStop() {
            console.printNewLine();
            console.println2("REPOSITORY REGISTERED");
        }

        public void onError() {
            console.printNewLine();
            // Printed between blank lines so the banner stands apart from the output around it.
            console.printRedLine("FAILED TO REGISTER REPOSITORY");
            console.printNewLine();
        }
    }
}
