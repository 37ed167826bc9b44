/*
 * Post-receive hook command. After the generic checks in the base classes, it sends the daemon a
 * "post-receive" request carrying the repository root and the Git directory, both as Unix-style
 * paths. factory registers the hook together with HookArgs as its argument parser.
 */
package org.tmatesoft.translator.hook;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.daemon.DaemonClient;
import org.tmatesoft.translator.process.CommandLineBuilder;
import org.tmatesoft.translator.process.CommandSpec;
import org.tmatesoft.translator.process.CommandSpecBuilder;
import org.tmatesoft.translator.process.ProcessContext;
import org.tmatesoft.translator.process.ReflectiveCommandDescriptor;
import org.tmatesoft.translator.process.Tool;
import org.tmatesoft.translator.protocol.Packet;

public class PostReceiveHook extends RepositoryHook
{

    public static final String COMMAND = "post-receive";

    private static final CommandSpec DESCRIPTION = new CommandSpecBuilder().setName(COMMAND).build();

    @NotNull
    public static Tool factory() {
        return ReflectiveCommandDescriptor.create(DESCRIPTION, HookArgs.class, PostReceiveHook.class);
    }

    public PostReceiveHook(@NotNull ProcessContext environment, @NotNull HookArgs arguments) {
        super(environment, arguments);
    }

    @Override
    @NotNull
    protected Packet buildCommandPacket() {
        CommandLineBuilder builder = new CommandLineBuilder();
        builder.setCommand(COMMAND);
        builder.addArgument(DaemonClient.toUnixPath(getRepositoryRoot()));
        // The Git directory comes from the layout cached in HookArgs, built from the first
        // positional argument.
        builder.addArgument(DaemonClient.toUnixPath(((HookArgs) getArguments()).getRepositoryInfo().getGitDir()));
        return Packet.fromRequest(builder.build());
    }

}
