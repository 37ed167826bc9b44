/*
 * Client for a shared daemon process of class SharedDaemon, covering both how to launch it and how
 * to ask it to start for the working directory. buildStartRequest wraps a start-shared-daemon
 * command line into a request packet, exchanges it with no packet listener, checks the reply
 * against the request and then reads the daemon info. The launch command and daemon class are
 * supplied as overrides of the client base class.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.SharedDaemon;
import org.tmatesoft.translator.SubGitDaemon;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.CommandLineBuilder;
import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.protocol.Packet;
import org.tmatesoft.translator.protocol.PacketListener;
import org.tmatesoft.translator.sync2.CancellationCheck;
import org.tmatesoft.translator.util.PlatformEnvironment;
import org.tmatesoft.translator.util.TranslatorException;

public class StartDaemonCommand extends DaemonClient {
	
	/**
	 * Goes in the request packet as the command, not on the launch command line.
	 */
	private static final String COMMAND_NAME = "start-shared-daemon";
	
	public StartDaemonCommand(JvmConfig jvm, File platformBinary, PlatformEnvironment environment, CancellationCheck cancellationCheck, String title) {
		super(jvm, platformBinary, environment, cancellationCheck, title);
	}
	
	/**
	 * Sends the start request for the working directory, checks the response against the request,
	 * then reads the daemon info.
	 */
	public DaemonInfo buildStartRequest() throws TranslatorException {
		Packet request = buildFetchRequest();
		Packet response = exchange(request, (PacketListener) null);
		checkResponse(request, response);
		return readDaemonInfo();
	}
	
	@Override
	protected Class getDaemonClass() {
		return SharedDaemon.class;
	}

	@Override
	protected CommandLine buildLaunchCommand(long gracePeriod) {
		CommandLineBuilder builder = new CommandLineBuilder();
		builder.addOptionWithValue(SubGitDaemon.svnOption, getWorkingDirectory().getAbsolutePath());
		// The grace period is passed as its decimal text, so 30000 becomes "30000".
		builder.addOptionWithValue(SubGitDaemon.limitOption, String.valueOf(gracePeriod));
		// The same absolute working-directory path appears twice on the launch line, once under
		// the svn option and once under the shared-daemon option.
		builder.addOptionWithValue(SubGitDaemon.sharedDaemonOption, getWorkingDirectory().getAbsolutePath());
		return builder.build();
	}

	@NotNull
	private Packet buildFetchRequest() {
		CommandLineBuilder builder = new CommandLineBuilder();
		builder.setCommand(COMMAND_NAME);
		// The request uses the Unix form of the working directory, while the launch command uses
		// the platform's absolute path.
		builder.addArgument(toUnixPath(getWorkingDirectory()));
		return Packet.fromRequest(builder.build());
	}

}
