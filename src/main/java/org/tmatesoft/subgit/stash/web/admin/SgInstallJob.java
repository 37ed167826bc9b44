/*
 * Installs SubGit mirroring on a repository as a background job. It builds a proxy repository,
 * opens an "install" file logger, installs authors and config, initializes the hash provider, and
 * runs the translator command with hook installation turned off. Only after that command returns
 * does it mark the install completed, refresh the repository with the updated refs, schedule a
 * sync and update the license info. Any exception skips those steps and goes to handleJobFailure
 * with the undo stack, and the logs are archived in either case.
 */
package org.tmatesoft.subgit.stash.web.admin;

import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.user.StashUser;

import java.io.File;
import java.util.List;

import org.tmatesoft.subgit.stash.web.SgPluginManager;
import org.tmatesoft.subgit.stash.web.SgRefChange;
import org.tmatesoft.subgit.stash.web.SgRepositorySettings;
import org.tmatesoft.translator.command.file.FileOperationStack;
import org.tmatesoft.translator.sync2.CancellationCheck;
import org.tmatesoft.translator.sync2.BaseCommand;
import org.tmatesoft.translator.setup.SubGitRepository;
import org.tmatesoft.translator.util.CancelledException;

public class SgInstallJob extends SgJob {

	public SgInstallJob(Repository repository, File repositoryRoot, SgRepositorySettings settings, SgJobManager manager, StashUser user) {
		super(repository, repositoryRoot, settings, manager, user);
	}

	protected void run() {
		FileOperationStack undoTask = new FileOperationStack();

		try {
			SubGitRepository proxy = createProxyRepository();
			configureLogger(proxy, "install");

			getManager().installAuthors(proxy, getSettings());
			getManager().installConfig(proxy, getSettings());

			SgPluginManager.initializeHashProvider();

			List refs = install(proxy, undoTask);

			// Skipped whenever install throws, so a failed or cancelled install is never marked
			// completed or scheduled for sync.
			getManager().getRepositoryManager().onInstallCompleted(getRepository().getId());

			getManager().getRepositoryManager().forceRefreshRepository(getRepository(), SgRefChange.toRefChanges(refs));
			getManager().getRepositoryManager().scheduleRepositorySync(getRepository());

			getManager().getRepositoryManager().getLicenseManager().updateLicenseInfo(getRepository());
		} catch (Throwable error) {
			handleJobFailure(error, undoTask);
		} finally {
			closeLoggerArchiveLogs("install");
		}

	}

	@lombok.SneakyThrows
	private List install(SubGitRepository proxy, org.tmatesoft.translator.command.file.FileOperation undoTask) {
		BaseCommand translator = proxy.getHookDirectory();

		// Polled by the translator; after cancel() it throws CancelledException, which
		// handleJobFailure rethrows without running the undo operations.
		translator.setCancellationCheck(new CancellationCheck() {
			@lombok.SneakyThrows
			public void checkCancelled() {
				if (isCancelled()) {
					throw new CancelledException("Install job is cancelled");
				}
			}
		});

		InstallListener installListener = new InstallListener();
		translator.setInstallListener(installListener);

		translator.setUndoer(undoTask);
		// The translator runs without installing its hooks.
		translator.setInstallHooks(false);

		translator.execute();

		return installListener.getFetchedRefs();
	}

	protected void notifyUserOnJobCompletion() {
		getManager().notifyUser(this);
	}

}
