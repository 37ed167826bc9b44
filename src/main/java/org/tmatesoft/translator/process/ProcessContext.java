/*
 * Supplies a process with its platform environment and console reporter, and manages one JVM
 * shutdown hook, a WaitThread, that all instances share through a static field. setUp replaces any
 * previously registered hook and tearDown releases the current one, both under the class lock.
 */
package org.tmatesoft.translator.process;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.command.WaitThread;
import org.tmatesoft.translator.util.PlatformEnvironment;

public class ProcessContext implements ExecutionContext {

	private final PlatformEnvironment environment;

	private final ConsoleReporter pidManager;
	
	/**
	 * Static, so every instance sees the same hook; it is guarded by the ProcessContext class lock
	 * in setUp and tearDown.
	 */
	private static WaitThread cancelHook;
	
	public ProcessContext(ConsoleReporter pidManager, PlatformEnvironment environment) {
		this.pidManager = pidManager;
		this.environment = environment;
	}
	
	public ProcessContext() {
		this(new ConsoleReporter(), PlatformEnvironment.forCurrentPlatform());
	}

	@NotNull
	public PlatformEnvironment getPlatform() {
		return environment;
	}
	
	@NotNull
	public ConsoleReporter getConsole() {
		return pidManager;
	}
	
	public WaitThread getCancelHook() {
		return cancelHook;
	}
	
	@Override
	public void setUp() {
		synchronized (ProcessContext.class) {
			// Removing the previous hook first means repeated setUp calls leave only one hook
			// registered with the runtime.
			if (cancelHook != null) Runtime.getRuntime().removeShutdownHook(cancelHook);
			cancelHook = new WaitThread();
			Runtime.getRuntime().addShutdownHook(cancelHook);
			AppLogger.getLogger().info("Registered cancel hook.");
		}
	}
	
	@Override
	public void tearDown() {
		synchronized (ProcessContext.class) {
			// The hook is released but stays registered with the runtime.
			if (cancelHook != null) cancelHook.release();
			AppLogger.getLogger().info("Unblocked cancel hook.");
		}
	}

}
