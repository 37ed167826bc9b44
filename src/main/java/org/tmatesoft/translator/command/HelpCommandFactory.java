/*
 * Builds HelpCommand instances that all share one CommandRegistry. createTask is the reflective
 * entry point and receives HelpArguments already parsed by the framework. createCommandFor builds
 * its own "help [name]" command line so other code can show help programmatically. It returns null
 * when those arguments cannot be built.
 */
package org.tmatesoft.translator.command;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.process.Arguments;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.CommandLineBuilder;
import org.tmatesoft.translator.process.CommandRegistry;
import org.tmatesoft.translator.process.ExecutionContext;
import org.tmatesoft.translator.process.ReflectiveCommandDescriptor;
import org.tmatesoft.translator.process.Task;
import org.tmatesoft.translator.util.TranslatorException;

public class HelpCommandFactory extends ReflectiveCommandDescriptor {

    private final CommandRegistry registry;

    HelpCommandFactory(@NotNull CommandRegistry registry) {
        // Registers the help definition together with the argument and command classes, as
        // runCallback does for fetch.
        super(HelpCommand.definition, HelpArguments.class, HelpCommand.class);

        this.registry = registry;
    }

    @NotNull
    public HelpCommand createCommand(@NotNull TranslatorContext context, @NotNull HelpArguments arguments) {
        return new HelpCommand(context, arguments, registry);
    }

    @Nullable
    public HelpCommand createCommandFor(@NotNull TranslatorContext context, @Nullable String commandName) {
        final CommandLineBuilder lineBuilder = new CommandLineBuilder();

        lineBuilder.setCommand(HelpCommand.definition.getName());

        // Without a name the line is plain "help", which HelpCommand answers with the full command
        // list.
        if (commandName != null) {
            lineBuilder.addArgument(commandName);
        }

        final CommandLine commandLine = lineBuilder.build();

        // A parse failure is logged at info level and turned into a null result, so callers must
        // check for null.
        try {
            final HelpArguments helpArguments = new HelpArguments(commandLine);

            return new HelpCommand(context, helpArguments, registry);
        } catch (TranslatorException error) {
            AppLogger.getLogger().info(error);
        }

        return null;
    }

    @Override
    public Task createTask(ExecutionContext context, Arguments arguments) {
        // The casts assume the framework passes the TranslatorContext and the HelpArguments it
        // parsed for this descriptor.
        return createCommand((TranslatorContext) context, (HelpArguments) arguments);
    }
}
