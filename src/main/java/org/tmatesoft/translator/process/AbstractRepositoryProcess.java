/*
 * Gives a task lazy access to a repository area that the subclass detects, the launch
 * configuration read from that area, and the JVM settings inside that configuration. Options are
 * loaded through getRepositoryArea, so the area is found before the options are read, and the root
 * directory also comes from that cached area.
 */
package org.tmatesoft.translator.process;

import java.io.File;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.LaunchConfiguration;
import org.tmatesoft.translator.daemon.JvmConfig;
import org.tmatesoft.translator.sync2.BaseTranslator;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Resolves the repository area and its launch configuration lazily and caches each once it is
 * non-null. Neither cache is synchronized.
 */
public abstract class AbstractRepositoryProcess extends Task {

	private BaseTranslator repositoryArea = null;
	private LaunchConfiguration repositoryOptions = null;
	
	protected AbstractRepositoryProcess(@NotNull ExecutionContext context, @NotNull Arguments arguments) {
		super(context, arguments);
	}
	
	@NotNull
	protected abstract BaseTranslator detectRepositoryArea() throws TranslatorException;
	
	@NotNull
	protected final LaunchConfiguration loadRepositoryOptions(@NotNull BaseTranslator area) {
		return area.openRepository(getPlatform()).loadRepositoryInfo();
	}
	
	@NotNull
	@SneakyThrows
	public BaseTranslator getRepositoryArea() {
		if (repositoryArea == null) {
			// SneakyThrows lets TranslatorException from detection escape undeclared; on failure
			// the field stays null, so the next call detects again.
			repositoryArea = detectRepositoryArea();
		}
		return repositoryArea;
	}
	
	@NotNull
	public LaunchConfiguration getRepositoryOptions() {
		if (repositoryOptions == null) {
			// A detection failure from getRepositoryArea propagates here too, leaving both caches
			// null.
			repositoryOptions = loadRepositoryOptions(getRepositoryArea());
		}
		return repositoryOptions;
	}
	
	@NotNull
	public File getRepositoryRoot() {
		return getRepositoryArea().getRootDirectory(); 
	}
	
	@NotNull
	public JvmConfig getDaemonOptions() {
		// The first call triggers both detectRepositoryArea and loadRepositoryOptions.
		return getRepositoryOptions().getLocation();
	}

}
