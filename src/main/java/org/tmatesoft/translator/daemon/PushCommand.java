/*
 * Daemon command named push. It locates the translator for the directory given in PushArguments,
 * then either runs fetchAndReset on a connection to the repository location or pushes while
 * forwarding sync events to the client through MessageForwarder2. describe hands the spec, the
 * argument class and the command class to the tool framework, which builds both reflectively.
 */
package org.tmatesoft.translator.daemon;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.process.CommandSpec;
import org.tmatesoft.translator.process.CommandSpecBuilder;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.process.ReflectiveCommandDescriptor;
import org.tmatesoft.translator.process.Tool;
import org.tmatesoft.translator.sync.DelegatingSyncListener;
import org.tmatesoft.translator.sync2.BaseTranslator;
import org.tmatesoft.translator.sync2.RepositoryLocation;
import org.tmatesoft.translator.sync2.RepositoryLocator;
import org.tmatesoft.translator.util.TranslatorException;

public class PushCommand extends AbstractDaemonCommand {

	static final CommandSpec pushSpec = new CommandSpecBuilder()
		.setName("push")
		.addOption(Option.ASYNC)
		.build();

	@NotNull
	public static Tool describe() {
		return ReflectiveCommandDescriptor.create(pushSpec, PushArguments.class, PushCommand.class);
	}

	public PushCommand(@NotNull DaemonEnvironment environment, @NotNull PushArguments arguments) {
		super(environment, arguments);
	}

	@Override
	@NotNull
	protected BaseTranslator detectRepositoryArea() throws TranslatorException {
		return RepositoryLocator.find(((PushArguments) getArguments()).getRepositoryDir());
	}

	@Override
	public void execute() throws TranslatorException {
		AppLogger.getLogger().info("Running push command.");
		RepositoryLocation location = getLocation();
		// With ASYNC set, the connection only fetches and resets and no listener is attached, so
		// the caller receives no progress messages.
		if (((PushArguments) getArguments()).isBackground()) {
			createConnectionFor(location).fetchAndReset();
		} else {
			DelegatingSyncListener listener = new DelegatingSyncListener(new MessageForwarder2((DaemonEnvironment) getEnvironment()));
			createConnectionFor(location).push(listener);
		}
	}
	
}
