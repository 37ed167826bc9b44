/*
 * Parses the options of the hook diagnostics command, resolving each option name against the
 * option set declared in HookDiagnostics.OPTIONS. configure accepts the command only when the
 * repository option or the noop option is given. The getters turn the repository value into an
 * absolute File, and the times and wait values into integers, falling back to 8 and 30 when a
 * value is absent or is not a number.
 */
package org.tmatesoft.translator.hook;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.AbstractCommand;
import org.tmatesoft.translator.process.Invocation;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.TranslatorException;

public class DiagnosticsArguments extends AbstractCommand {

    public DiagnosticsArguments(Invocation command) throws TranslatorException {
        super(command);
    }

    @Override
    @NotNull
    protected Option createOption(@NotNull String name, boolean hasValue) {
        // Option names are looked up only in the diagnostics command spec, so an option must be
        // added there before it can be parsed here.
        return findOptionIn(name, hasValue, HookDiagnostics.OPTIONS.getOptions());
    }

    protected void configure() throws CommandException {
        // Noop alone is enough because HookDiagnostics.execute returns before it needs a
        // repository; with neither option, the repository option is reported as missing.
        if (!hasOption(HookDiagnostics.REPOSITORY_OPTION) && !hasOption(HookDiagnostics.NOOP_OPTION))
            missingOption(HookDiagnostics.REPOSITORY_OPTION);
}
    
    @NotNull
    public File getRepositoryPath() {
        final String value = getOptionValue(HookDiagnostics.REPOSITORY_OPTION);
        // A relative path is resolved against the current working directory.
        return new File(value).getAbsoluteFile();
    }

    final int getTimes() {
        final String value = getOptionValue(HookDiagnostics.TIMES_OPTION);
        if (value != null) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                org.tmatesoft.translator.log.AppLogger.getLogger().info(e);
                // A value that is not a number is logged and treated like a missing one; any
                // parsed integer is returned as is.
                return 8;
            }
        } else {
            return 8;
        }
    }

    final int getWaitMinutes() {
        final String value = getOptionValue(HookDiagnostics.WAIT_OPTION);
        if (value != null) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                org.tmatesoft.translator.log.AppLogger.getLogger().info(e);
                return 30;
            }
        } else {
            return 30;
        }
    }

    final int getWaitMillis() {
        // Converts minutes to milliseconds in int arithmetic, for example the default 30 minutes
        // gives 30 * 60 * 1000 = 1,800,000.
        return getWaitMinutes() * 60 * 1000;
    }
}
