/*
 * Parses the daemon launcher's command line, accepting only the options in
 * SubGitDaemon.allOptions, requiring the svn option and turning the optional limit into a launch
 * deadline. configure validates both up front, so a missing svn option or a bad limit fails while
 * arguments are parsed rather than later, when getLaunchDeadline is read.
 */
package org.tmatesoft.translator;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.AbstractCommand;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.util.TranslatorException;

class DaemonLaunchArgs extends AbstractCommand {
    protected DaemonLaunchArgs(CommandLine commandLine) throws TranslatorException {
        super(commandLine);
    }

    @Override
    @NotNull
    protected Option createOption(@NotNull String name, boolean flag) {
        return findOptionIn(name, flag, SubGitDaemon.allOptions);
    }

    @Override
    protected void configure() throws TranslatorException {
        if (!hasOption(SubGitDaemon.svnOption)) {
            missingOption(SubGitDaemon.svnOption);
        }
        // The result is discarded; the call only validates, so an invalid or non-positive limit
        // throws here.
        getTimeLimit();
    }

    @NotNull
    protected File getSvnRepository() {
        return new File(getOptionValue(SubGitDaemon.svnOption)).getAbsoluteFile();
    }

    protected long getLaunchDeadline() throws TranslatorException {
        return getTimeLimit();
    }

    protected long getTimeLimit() throws TranslatorException {
        if (!hasOption(SubGitDaemon.limitOption)) {
            // With no limit option the deadline is ten minutes from now: 10 * 60 * 1000 = 600000
            // ms added to the current time.
            return System.currentTimeMillis() + 10 * 60 * 1000;
        }

        String value = getOptionValue(SubGitDaemon.limitOption);
        try {
            long limit = Long.parseLong(value);
            // A positive value is returned unchanged; zero, negatives and non-numeric text all
            // fall through to the exception below.
            if (limit > 0) {
                return limit;
            }
        } catch (NumberFormatException e) {
        }

        throw findOption(value);
    }

    private TranslatorException findOption(String value) {
        return TranslatorException.create("Invalid launch time limit option: %s", value);
    }
}
