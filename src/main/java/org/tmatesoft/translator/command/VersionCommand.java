package org.tmatesoft.translator.command;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.CommandSpec;
import org.tmatesoft.translator.process.CommandSpecBuilder;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.process.ReflectiveCommandDescriptor;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Implements <em>'version'</em>, pseudo-command for showing application-specific details.
 * It's intended to be used in two cases:
 * <ul>
 * <li>explicit {@code --version} argument demands for the version information; or</li>
 * <li>no "user-specified" command is supplied by user neither expected by application</li>
 * </ul>
 *
 */

public class VersionCommand extends ProcessCommand {

    static final Option VERSION_OPTION = Option.create("version", null, false, false);

    /**
     * The null name marks the pseudo-command that runs when no command is given.
     */
    static final CommandSpec VERSION_COMMAND = new CommandSpecBuilder()
            .setName(null)
            .addOption(VERSION_OPTION)
            .build();

    @NotNull
    public static ReflectiveCommandDescriptor runCallback() {
        return ReflectiveCommandDescriptor.create(VERSION_COMMAND, VersionArguments.class, VersionCommand.class);
    }

    /**
     * Constructs an instance from the specified command environment.
     *
     * @param environment   command environment
     * @param versionArgs version arguments
     */

    public VersionCommand(@NotNull TranslatorContext environment, @NotNull VersionArguments versionArgs) {
        super(environment, versionArgs);
    }

    /**
     * --version prints the about text and stops. Otherwise, unless help was requested, this
     * delegates to the help command found for the command name. If none is found, nothing is
     * printed.
     */
    @Override
    protected void doExecute() throws TranslatorException {
        if (((VersionArguments) getArguments()).isVersionRequested()) {
            getConsole().printAbout();
            return;
        }

        if (((VersionArguments) getArguments()).isExecutable()) {
            final HelpCommand help = ((TranslatorContext) getEnvironment()).findCommand(((VersionArguments) getArguments()).getName());
            if (help != null) {
                help.execute();
            }
        }
    }

}
