/*
 * Holds registered Tool descriptors in registration order and routes command names to them.
 * createCommand picks a tool by the invocation's command name and lets it parse the arguments, and
 * executeCommand picks the tool again by the parsed arguments' name to build a Task. Lookups ask
 * each tool's isStandalone and take the first match, so a later tool with the same name is never
 * reached. An unknown name gives null rather than an exception.
 */
package org.tmatesoft.translator.process;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.TranslatorException;

public class CommandRegistry {

    private final List<Tool> commands = new ArrayList<Tool>();

    /**
     * commandName may be null; a tool can claim the nameless invocation by accepting null.
     */
    @Nullable
    private Tool findDescriptor(@Nullable String commandName) {
        for (Tool cmd : commands) {
            if (cmd.isStandalone(commandName)) return cmd;
        }

        return null;
    }

    public void register(Tool command) {
        commands.add(command);
    }

    public boolean hasCommand(String commandName) {
        return findDescriptor(commandName) != null;
    }

    @Nullable
    public Arguments createCommand(@NotNull Invocation invocation) throws TranslatorException {
        Tool descriptor = findDescriptor(invocation.getCommand());
        return descriptor == null ? null : descriptor.parse(invocation);
    }

    @Nullable
    public Task executeCommand(@NotNull ExecutionContext context, @NotNull Arguments commandArgs) throws TranslatorException {
        Tool descriptor = findDescriptor(commandArgs.getName());
        return descriptor == null ? null : descriptor.createTask(context, commandArgs);
    }

    @Nullable
    public CommandSpec getCommandSpec(@NotNull String commandName) {
        Tool descriptor = findDescriptor(commandName);
        return descriptor != null ? descriptor.getSpec() : null;
    }

    @NotNull
    public List<CommandSpec> getCommandSpecs() {
        List<CommandSpec> specs = new ArrayList<CommandSpec>();
        for (Tool command : commands) {
            specs.add(command.getSpec());
        }

        return specs;
    }
}
