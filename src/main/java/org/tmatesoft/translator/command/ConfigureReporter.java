/*
 * Console listener for configure. It prints the header, the path detection progress, the
 * Subversion-to-Git mapping, notices about backed-up files, and either the next steps or a failure
 * banner. The writable flag, fixed at construction, marks a remote configure of a Git mirror as
 * opposed to a local Subversion repository. It decides how repositoryType is opened and which
 * instructions finishConfigure prints. repositoryType is resolved once, in the constructor, from
 * the arguments' file.
 */
package org.tmatesoft.translator.command;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.ProcessCommand;
import org.tmatesoft.translator.config.ConfigOptions;
import org.tmatesoft.translator.config.SettingsAccessor;
import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.sync2.Backup;
import org.tmatesoft.translator.sync2.BaseTranslator;
import org.tmatesoft.translator.sync2.HookHost;
import org.tmatesoft.translator.repository.GitLocation;
import org.tmatesoft.translator.repository.SvnRepository;
import org.tmatesoft.translator.setup.RepositoryLayout;
import org.tmatesoft.translator.util.PlatformEnvironment;
import org.tmatesoft.translator.util.ProductVersion;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Reporter for <em>'configure'</em> process.
 *
 */

public class ConfigureReporter implements ConfigureListener {

    private final ConsoleReporter console;
    private final FileProvider arguments;
    private final BaseTranslator repositoryType;

    /**
     * True for a remote configure and false for a local one; it is assigned only in the
     * constructor.
     */
    private boolean writable;

    public ConfigureReporter(ConsoleReporter console, FileProvider arguments, boolean writable) {
        this.console = console;
        this.arguments = arguments;
        this.writable = writable;

        BaseTranslator repositoryType = null;

        // Local mode tries SvnRepository.forPath and falls back to forAbsolutePath if that throws.
        // Writable mode tries RepositoryLayout.forDirectory and falls back to create on any
        // exception, since ConfigureCommand builds this reporter before it prepares the directory.
        if (!this.writable) {
            try {
                repositoryType = SvnRepository.forPath(arguments.getFile());
            } catch (TranslatorException error) {
                repositoryType = SvnRepository.forAbsolutePath(arguments.getFile());
            }
        } else {
            try {
                repositoryType = RepositoryLayout.forDirectory(arguments.getFile());
            } catch (Exception error) {
                repositoryType = RepositoryLayout.create(arguments.getFile());
            }
        }

        this.repositoryType = repositoryType;
    }

    public ConsoleReporter getConsole() {
        return console;
    }

    public ConfigureArguments getArguments() {
        // only the writable (configure) reporter reads the URL; install's reporter is made from InstallArguments
        return (ConfigureArguments) arguments;
    }

    public BaseTranslator getRepositoryType() {
        return repositoryType;
    }

    /**
     * The version line is always printed; the URL and location block only in writable mode, where
     * getArguments is a ConfigureArguments.
     */
    public void startConfigure() {
        console.printVersion();
        if (writable) {
            console.printNewLine();
            console.println2("Configuring writable Git mirror of remote Subversion repository:");

            console.printIndented("Subversion repository URL : %s", getArguments().getSvnUrl());
            console.printIndented("Git repository location   : %s", getArguments().getFile());

            console.printNewLine();
        }
    }

    /**
     * Only a GitLab host produces a message; null and other hosts print nothing.
     */
    public void gitRepositoryServiceDetected(@Nullable HookHost hostMode) {
        if (hostMode != null) {
            if (hostMode == HookHost.GITLAB) {
                console.println2("Git repository is served by GitLab, hooks will be installed into '%s' directory.", "custom_hooks");
                console.printNewLine();
            }
        }
    }

    /**
     * Prints only when the shared option was switched to true, naming the current user and the
     * repository owner.
     */
    public void defaultSharedOptionValueDetected(boolean newValue, String currentUser, String serverUser, String repositoryOwner, String defaultOwner) {
        if (newValue) {
            console.printNewLine();
            console.println2("'%s' option value is set to true because current user (%s) doesn't match repository owner (%s).",
                    ConfigOptions.SHARED_OPTION, currentUser, repositoryOwner);
        }
    }

    public void startLocationsDetection() {
        console.printNewLine();
        // print2 leaves the line open; finishLocationsDetection completes it with " done.".
        console.print2("Detecting paths eligible for translation...");
    }

    /**
     * Each plan element is cast to GitLocation, so any other element type throws
     * ClassCastException.
     */
    public void finishLocationsDetection(List plan) {
        console.println2(" done.");
        console.println2("Subversion to Git mapping has been configured:");

        for (Iterator locations = plan.iterator(); locations.hasNext(); ) {
            final GitLocation binding = (GitLocation) locations.next();

            reportMapping(binding);
        }

        console.printNewLine();
    }

    private void reportMapping(@NotNull GitLocation binding) {
        console.printPathMessage(binding.getDirectory(), binding.getSvnPath());
    }

    public void finishConfigure(@NotNull File location) {
        // Loads the settings of the repository opened for the current platform and clears their
        // store before printing the steps.
        final SettingsAccessor settings = getRepositoryType().openRepositoryFor(PlatformEnvironment.forCurrentPlatform()).loadStorage();
        settings.clearStore();

        console.println2("CONFIGURATION SUCCESSFUL");
        console.printNewLine();

        console.println2("To complete %s installation do the following:", ProductVersion.getInstance().getReadableName());
        console.printNewLine();

        // Local mode prints three steps; writable mode prints four, adding Subversion credentials
        // via the passwd file of the "default" descriptor or the [auth] section of the config
        // file.
        if (!writable) {
            console.println2("1) adjust %s configuration file, if necessary:", ProductVersion.getInstance().getReadableName());
            console.printIndented(repositoryType.getConfigFile().toString());
            console.println2("2) add custom authors mapping to the authors.txt file(s) at:");
            // Each path entry is cast to ProcessCommand and printed as an absolute path.
            for (Iterator paths = settings.getPaths().iterator(); paths.hasNext(); ) {
                ProcessCommand authorsLocation = (ProcessCommand) paths.next();
                console.printIndented(authorsLocation.getPath().getAbsolutePath());
            }
            console.println2("3) run %s 'install' command:", ProductVersion.getInstance().getReadableName());
            console.printIndented("%s install %s", ProductVersion.getInstance().getScriptName(), ConsoleReporter.quoteIfNeeded(location.toString()));
        } else {
            File passwdFile = settings.createDescriptor("default").getPasswdFile();
            console.println2("1) Adjust Subversion to Git branches mapping if necessary:", ProductVersion.getInstance().getReadableName());
            console.printIndented(repositoryType.getConfigFile().toString());
            console.println2("2) Define at least one Subversion credentials in default %s passwd file at:", ProductVersion.getInstance().getReadableName());
            console.printIndented(passwdFile.toString());
            console.println2("   OR configure SSH or SSL credentials in the [auth] section of:");
            console.printIndented(repositoryType.getConfigFile().toString());
            console.println2("3) Optionally, add custom authors mapping to the authors.txt file(s) at:");
            for (Iterator paths = settings.getPaths().iterator(); paths.hasNext(); ) {
                ProcessCommand authorsLocation = (ProcessCommand) paths.next();
                console.printIndented(authorsLocation.getPath().getAbsolutePath());
            }
            console.println2("4) Run %s 'install' command:", ProductVersion.getInstance().getReadableName());
            console.printIndented("%s install %s", ProductVersion.getInstance().getScriptName(), ConsoleReporter.quoteIfNeeded(location.toString()));
        }
    }

    /**
     * Prints only the red failure banner. ConfigureCommand calls it before any undo runs.
     */
    public void abortConfigure(File location) {
        console.printNewLine();
        console.printRedLine("CONFIGURATION FAILED");
        console.printNewLine();
    }

    /**
     * Called by ConfigureCommand in the local path only, and only when undo actions are pending.
     */
    public void rollback() {
        console.println2("Error have occurred (see details below), restoring original state.");
    }

    /**
     * Reports where an existing config file was moved, using the backup's path.
     */
    public void userVisibleConfigBackup(Backup backup) {
        console.println2("Existing config file detected, renamed to '%s'.", backup.getBackupPath());
        console.printNewLine();
    }

    public void authorsMappingBackup(Backup backup) {
        console.println2("Existing authors file detected, renamed to '%s'.", backup.getBackupPath());
        console.printNewLine();
    }

}
