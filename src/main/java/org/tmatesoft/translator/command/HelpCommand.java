/*
 * Prints help text from a CommandRegistry supplied by HelpCommandFactory. With no arguments it
 * prints the usage of all registered commands. With the help flag it prints the entry for the name
 * HelpArguments returns from getName. Otherwise it prints help for each named command in order. An
 * unregistered name raises a CommandException.
 */
package org.tmatesoft.translator.command;

import java.util.Iterator;

import org.tmatesoft.translator.process.CommandRegistry;
import org.tmatesoft.translator.process.CommandSpec;
import org.tmatesoft.translator.process.CommandSpecBuilder;
import org.tmatesoft.translator.process.Task;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.TranslatorException;

public class HelpCommand extends Task {

    /**
     * The definition is package-private so HelpArguments and HelpCommandFactory parse and register
     * against the same name and the same empty option set.
     */
    static final CommandSpec definition = new CommandSpecBuilder()
        .setName("help")
        .build();

    public static HelpCommandFactory createFactory(CommandRegistry registry) {
        return new HelpCommandFactory(registry);
    }

    private final CommandRegistry registry;

    public HelpCommand(TranslatorContext context, HelpArguments arguments, CommandRegistry registry) {
        super(context, arguments);
        this.registry = registry;
    }

    @Override
    public void execute() throws TranslatorException {
        if (((HelpArguments) getArguments()).hasNoArguments()) {
            printCommandList();

            return;
        }

        // Checked after hasNoArguments, which is false whenever the help flag is set, so the first
        // branch never hides this one.
        if (((HelpArguments) getArguments()).hasHelp()) {
            printCommand(((HelpArguments) getArguments()).getName());

            return;
        }

        // printCommand throws on the first unknown name, ending the loop. For "help fetch foo" the
        // fetch help is already printed when foo fails.
        for (Iterator i = ((HelpArguments) getArguments()).getPaths().iterator(); i.hasNext();) {
            final String path = (String) i.next();

            printCommand(path);
        }
    }

    private void printCommandList() throws CommandException {
        getConsole().printUsage(registry.getCommandSpecs());
    }

    private void printCommand(String commandName) throws TranslatorException {
        final CommandSpec commandSpec = registry.getCommandSpec(commandName);

        // A null spec means the name is not registered.
        if (commandSpec != null) {
            getConsole().printCommandHelp(commandSpec);
        } else {
            throw CommandException.create("No such command '%s'", commandName);
        }
    }
}
