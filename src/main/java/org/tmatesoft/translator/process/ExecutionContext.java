/*
 * Supplies a platform environment and a console reporter to tasks, plus setUp and tearDown hooks.
 */
package org.tmatesoft.translator.process;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.util.PlatformEnvironment;

public interface ExecutionContext {

	@NotNull
	PlatformEnvironment getPlatform();

	@NotNull
	ConsoleReporter getConsole();

	void setUp();

	void tearDown();
}
