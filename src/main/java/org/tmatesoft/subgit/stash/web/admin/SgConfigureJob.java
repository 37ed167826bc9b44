/*
 * Sets up the repository's Subversion mirror. run clears an old translation status and creates a
 * proxy repository. It then writes the repository's layout, credentials and daemon settings,
 * optionally scans the Subversion log to build a default authors mapping, and stores the config
 * file's text in the job settings. configureRepository works in order: keep any authors file,
 * uninstall a previous setup, create the initial config, then rewrite the location section and
 * daemon options. createBranchBindings turns the trunk, branch, tag and shelves specs into binding
 * strings, and failures go to handleJobFailure.
 */
package org.tmatesoft.subgit.stash.web.admin;

import com.shared.lib.core.errors.MalformedDataException;
import com.translation.core.api.mapping.authors.AuthorsFile;
import com.translation.core.api.mapping.authors.AuthorsFiles;
import com.bridge.core.lib.model.RepoLocation;
import com.bridge.core.lib.model.RootInfo;
import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.user.StashUser;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.slf4j.LoggerFactory;
import org.tmatesoft.subgit.stash.web.SgAuthorsMapping;
import org.tmatesoft.subgit.stash.web.SgPluginManager;
import org.tmatesoft.subgit.stash.web.SgRepositorySettings;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.command.file.FileOperationStack;
import org.tmatesoft.translator.command.LicenseListener;
import org.tmatesoft.translator.command.IgnoreMatcher;
import org.tmatesoft.translator.util.PlatformEnvironment;
import org.tmatesoft.translator.config.SettingsAccessor;
import org.tmatesoft.translator.config.ConfigLoader;
import org.tmatesoft.translator.config.SettingDescriptor;
import org.tmatesoft.translator.config.GitSettings;
import org.tmatesoft.subgit.stash.mirror.util.SgConfigOption;
import org.tmatesoft.translator.daemon.JvmConfig;
import org.tmatesoft.translator.config.LocationSettings;
import org.tmatesoft.translator.sync2.Toggle;
import org.tmatesoft.translator.sync2.CancellationCheck;
import org.tmatesoft.translator.setup.SubGitRepository;
import org.tmatesoft.translator.util.TranslatorException;

public class SgConfigureJob extends SgJob {

	/**
	 * Default Git targets: the single trunk branch, plus wildcard rules for branches, tags and
	 * shelves. Each applies to a spec token that has no ':'.
	 */
	private static final String MASTER = "refs/heads/master";
	private static final String HEADS = "refs/heads/*";
	private static final String TAGS = "refs/tags/*";
	private static final String SHELVES = "refs/shelves/*";
	
	private static final String DEFAULT_DAEMON_OPTIONS = "-Dsvnkit.http.methods=Basic,Digest,NTLM,Negotiate";
	
	public SgConfigureJob(Repository repository, File repositoryRoot, SgRepositorySettings settings, SgJobManager manager, StashUser user) {
		super(repository, repositoryRoot, settings, manager, user);
	}

	/**
	 * The authors scan runs only when the settings ask for a generated mapping. The logger is
	 * closed in every case, including after a failure.
	 */
	@Override
	protected void run() {
		SgPluginManager.initializeHashProvider();
		
		try {
			// A status saved by an earlier run is removed before the new setup begins.
			if (getManager().readTranslationStatus(getRepository()) != null) {
				getManager().clearTranslationStatus(getRepositoryRoot());
			}
			
			SubGitRepository proxyRepository = createProxyRepository();
			configureLogger(proxyRepository, "configure");

			configureRepository(proxyRepository);
			
    		if (getSettings().isGenerateAuthorsMapping()) {
    			importAuthors(proxyRepository);
    		}
    		
    		File authorsFileTo = proxyRepository.getLayout().getConfigFile();
    		// Read last, after the setup steps have saved the store, so the text kept in the
    		// settings matches the final config.
    		String svnAuthors = new String(SVNFileUtil.readFully(authorsFileTo), "UTF-8");
    		setSettings(getSettings().setConfig(svnAuthors));
		} catch (Throwable t) {
			handleJobFailure(t, org.tmatesoft.translator.command.file.FileOperation.NO_OP);
		} finally {
			closeLoggerArchiveLogs("configure");
		}
	}
	
	@Override
	protected void notifyUserOnJobCompletion() {
		// do nothing
	}

	private void configureRepository(SubGitRepository proxyRepository) {
		// Records the directory creation and the configurator's file operations. It is passed to
		// handleJobFailure if any step fails.
		FileOperationStack outputSink = new FileOperationStack();
		try {
			// null stands for no existing file.
			AuthorsFile existingSvnAuthors = null;
			File authorsFile = proxyRepository.getLayout().getAuthorsFile();
			// The authors file is read before the uninstall and setup run and is written back
			// after them, so it ends with the contents it had before this step.
			if (authorsFile.isFile()) {
				existingSvnAuthors = AuthorsFiles.read(authorsFile, null);
			}
			
			// Any existing setup is removed first. A failure here is only logged, so configuration
			// continues.
			if (proxyRepository.isInitialized()) {
				try {
					proxyRepository.uninstall(true, LicenseListener.EMPTY, org.tmatesoft.translator.command.RevisionListener.EMPTY, CancellationCheck.NONE);
				} catch (TranslatorException e) {
					LoggerFactory.getLogger(getClass()).error(e.getMessage(), e);
				}
			}

			RepoLocation svnUrl;
			try {
				// A URL that fails to parse is rethrown, wrapped as a TranslatorException.
				svnUrl = RepoLocation.parse(getSettings().getUrl());
			} catch (RuntimeException exception) {
				throw TranslatorException.wrap(exception);
			}

			// The initial config is created only when hasFileOne reports false. Otherwise the
			// existing store is reused and only the sections below are updated.
			if (!proxyRepository.hasFileOne()) {
				outputSink.createDirectory(proxyRepository.getRootDir());

				org.tmatesoft.translator.setup.RepositoryConfigurator transplanter = proxyRepository.isHomeCurrent();
				transplanter.resetDefaults();
	            transplanter.setStrategy(outputSink);
	            
	            transplanter.setSourceUrl(svnUrl);
	            transplanter.setEnabled(false);
	            transplanter.execute();

	            SettingsAccessor configuration = proxyRepository.getLayout().getStorageContext();
				configuration.reloadStore();
				
	            configuration.addPath(getManager().getRepositoryManager().getGlobalAuthorsFile(), true);
	            configuration.saveStore();
			}

			if (existingSvnAuthors != null) {
				authorsFile.getParentFile().mkdirs();
				AuthorsFiles.write(existingSvnAuthors, authorsFile, null);
			}

			SettingsAccessor configuration = proxyRepository.getLayout().getStorageContext();
			// The reload picks up whatever the configurator or an earlier run saved, before the
			// location section is edited.
			configuration.reloadStore();
			
			LocationSettings layoutSection = configuration.getFirstEntry();

            layoutSection.setUrl(svnUrl);
			// Values of 1 or below leave the store's start revision untouched, so only larger
			// values are written.
			if (getSettings().getMinimalRevision() > 1) {
				layoutSection.setMinimalRevision(getSettings().getMinimalRevision());
			}

			List<String> trunkBindings = createBranchBindings(getSettings().getTrunk(), MASTER);
			// Only the first trunk binding after sorting is used. An empty trunk spec leaves the
			// trunk setting as it is.
			if (trunkBindings.size() > 0) {
				layoutSection.setTrunk(trunkBindings.get(0));
			}
			
			List<String> branchBindings = createBranchBindings(getSettings().getBranches(), HEADS);
            layoutSection.setBranchPatterns(branchBindings);
            
            List<String> tagBindings = createBranchBindings(getSettings().getTags(), TAGS);
            layoutSection.setTagPatterns(tagBindings);
            
            // Without a shelves spec, the default shelves mapping is set instead.
            List<String> shelvesBindings = createBranchBindings(getSettings().getShelves(), SHELVES);
            if (shelvesBindings.size() > 0) {
            	layoutSection.setShelvesPatterns(shelvesBindings);
            } else {
	            layoutSection.setShelvesPattern(LocationSettings.defaultShelvesMapping);
            }

            // The location refers to the "default" auth group, whose password file receives the
            // credentials. If createDescriptor returns null, no credentials are written.
            layoutSection.setAuthFiles(Collections.singletonList("default"));
            
			SettingDescriptor defaultGroup = configuration.createDescriptor("default");
            if (defaultGroup != null) {
    			defaultGroup.setEnabled(true);
    			writeCredentials(defaultGroup.getPasswdFile(), getSettings().getUsername(), getSettings().getPassword());
            }

            GitSettings javaOptionsSection = configuration.getStore();
            getManager().getRepositoryManager().getLibDirectory();
            // The daemon runs from the add-on's binaries, installed once per version into that directory.
            IgnoreMatcher binaries = IgnoreMatcher.forEnvironment(PlatformEnvironment.forCurrentPlatform());
            if (binaries != null && IgnoreMatcher.forFile(getManager().getRepositoryManager().getLibDirectory()) == null) {
                binaries.installBinaries(getManager().getRepositoryManager().getLibDirectory());
            }
			javaOptionsSection.putFile(SgConfigOption.DAEMON_CLASSPATH, getManager().getRepositoryManager().getLibDirectory());
			// The default options are set first, and the config path property is added after them,
			// so the daemon gets both.
			javaOptionsSection.setString(SgConfigOption.DAEMON_JAVA_OPTIONS, DEFAULT_DAEMON_OPTIONS);
			// The daemon runs in its own process: it is told the config file this add-on keeps.
			javaOptionsSection.addString(SgConfigOption.DAEMON_JAVA_OPTIONS, GitSettings.CONFIG_PATH_PROPERTY + "=" + GitSettings.getConfigPath());
			javaOptionsSection.setInt(SgConfigOption.DAEMON_IDLE_TIMEOUT, 0);
			
			configuration.setDescription("UTF-8");
            configuration.saveStore();
            
            // The runtime configuration is updated only after the store is saved. install runs
            // only when isInitialized reports true.
            updateRuntimeConfiguration(proxyRepository);
            if (proxyRepository.isInitialized()) {
                proxyRepository.install(outputSink, new Toggle(false));
            }
        } catch (Throwable t) {
            // Any failure here, including the wrapped URL error, goes to handleJobFailure along
            // with the file operations recorded so far.
            handleJobFailure(t, outputSink);
        }		
	}
	
	/**
	 * Bindings that are not patterns sort before those where it is true.
	 */
	private static class GsBranchBindingComparator implements Comparator<RootInfo> {
		
		/**
		 * For example, a pattern compared with a plain binding gives 2 - 1 = 1, so the plain one
		 * sorts first; equal weights give 0.
		 */
		public int compare(RootInfo b1, RootInfo b2) {
			int b1w = b1.isPattern() ? 2 : 1;
			int b2w = b2.isPattern() ? 2 : 1;
			return b1w - b2w;
		}

	}
	
	@lombok.SneakyThrows
	private List<String> createBranchBindings(String spec, String defaultBranchRule) {
		// Kept in the given order until sorted below, where bindings that are not patterns go first.
		List<RootInfo> bindings = new ArrayList<RootInfo>();
		// The spec is ';'-separated (none when not given). The first token without ':' gets the
		// default rule; every other token is parsed as a full binding.
		StringTokenizer tok = new StringTokenizer(spec == null ? "" : spec, ";");
		while (tok.hasMoreTokens()) {
			try {
				String token = tok.nextToken();
				if (token.indexOf(':') < 0 && defaultBranchRule != null) {
					// expand '/branches/' to '/branches/*:refs/heads/*'
					String path = defaultBranchRule.contains("*") && !token.contains("*") ? token.replaceAll("/+$", "") + "/*" : token;
					bindings.add(new RootInfo(path, defaultBranchRule));
					// Clearing the rule makes sure at most one token receives the default.
					defaultBranchRule = null;
				} else {
					RootInfo binding = RootInfo.parse(token);
					if (binding != null) {
						bindings.add(binding);
					}
				}
			} catch (MalformedDataException exception) {
				throw TranslatorException.wrap(exception);
			}
		}
		// The sort is stable, so bindings of equal weight keep their spec order.
		Collections.sort(bindings, new GsBranchBindingComparator());
		List<String> bindingsList = new ArrayList<String>();
		for (RootInfo b : bindings) {
			bindingsList.add(b.toString());
		}
		return bindingsList;
	}

    private void importAuthors(SubGitRepository proxyRepository) throws SVNException {
        SVNRepository subversionRepository = proxyRepository.createRepository(ConfigLoader.load(proxyRepository.getLayout().getStorageContext()));
        
    	// The TreeSet keeps the authors sorted and free of duplicates.
    	final Set svnAuthors = new TreeSet();
    	final long latestRevision;
    	try {
    		// If this first call fails, the session is closed here, because the finally block
    		// below is not yet reached.
    		latestRevision = subversionRepository.getLatestRevision();
    	} catch (SVNException e) {
    		subversionRepository.closeSession();
    		throw e;
    	}
		try {
	    	// Progress counts the revisions visited from the newest one down. With latest 500, an
	    	// entry at revision 400 gives 100.
	    	setState(new SgJobState(0, null, latestRevision));
    		// Reads the log of the root path for every revision from the latest down to 0. Entries
    		// without an author add nothing to the set.
    		subversionRepository.log(new String[] {""}, latestRevision, 0, false, false, -1, false, null, new ISVNLogEntryHandler() {
    			
    			public void handleLogEntry(SVNLogEntry entry) {
    				if (entry != null && entry.getAuthor() != null) {
    					svnAuthors.add(entry.getAuthor());
    				}
    				if (entry != null) {
    					setState(new SgJobState(latestRevision - entry.getRevision(), null, latestRevision));
    				}
    			}
    			
    		});
		} finally {
	    	// Runs even when the log call fails, leaving the state with -1 as its last argument,
	    	// and the session is always closed.
	    	setState(new SgJobState(latestRevision, null, -1));
	    	subversionRepository.closeSession();	
		}
		
		// The mapping is built and written to the repository's authors file, and the resulting
		// SgAuthorsMapping is stored in the settings.
		Map defaultMapping = getManager().getAuthorsGenerator().buildDefaultMapping(svnAuthors);
		File authorsFile = proxyRepository.getLayout().getAuthorsFile();
		SgAuthorsMapping authorsMapping = getManager().getAuthorsGenerator().saveAuthorsMapping(defaultMapping, authorsFile);
		setSettings(getSettings().setAuthorsMapping(authorsMapping));
	}

	private void writeCredentials(File passwordsFile, String username, String password) {
    	StringBuilder credentials = new StringBuilder();
    	// The format is "username password" on one line. The username is trimmed and the password
    	// is kept as given. A blank or null username writes an empty file, and a null password
    	// leaves just the name.
    	if (username != null && username.trim().length() > 0) {
    		credentials.append(username.trim());
    		if (password != null) {
    			credentials.append(" ");
    			credentials.append(password);
    		}
    	}
		try {
			SVNFileUtil.writeToFile(passwordsFile, credentials.toString(), "UTF-8");
		} catch (SVNException e) {
			// Write failures are rethrown unchecked, so the caller's catch of Throwable handles
			// them.
			throw new RuntimeException(e);
		}
	}
	
}
