/*
 * Runs an import of an SVN repository as a background job. It builds a proxy SubGit repository and
 * opens an "import" file logger. It installs authors and config through the manager, runs the
 * translator command, and refreshes the repository with the refs it reported. Any exception goes
 * to handleJobFailure with the undo stack the translator filled, and the logs are archived whether
 * or not the import succeeded.
 */
package org.tmatesoft.subgit.stash.web.admin;

import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.user.StashUser;

import java.io.File;
import java.util.List;

import org.tmatesoft.subgit.stash.web.SgRefChange;
import org.tmatesoft.subgit.stash.web.SgRepositorySettings;
import org.tmatesoft.translator.command.file.FileOperationStack;
import org.tmatesoft.translator.sync2.CancellationCheck;
import org.tmatesoft.translator.sync2.BaseCommand;
import org.tmatesoft.translator.setup.SubGitRepository;
import org.tmatesoft.translator.util.CancelledException;

public class SgImportJob extends SgJob {

	public SgImportJob(Repository repository, File repositoryRoot, SgRepositorySettings settings, SgJobManager manager, StashUser user) {
		super(repository, repositoryRoot, settings, manager, user);
	}

	protected void run() {
		// Created before the try so that handleJobFailure receives whatever undo operations the
		// translator registered before it failed.
		FileOperationStack undoTask = new FileOperationStack();

		try {
			SubGitRepository proxy = createProxyRepository();
			configureLogger(proxy, "import");

			getManager().installAuthors(proxy, getSettings());
			getManager().installConfig(proxy, getSettings());

			List refs = importRepository(proxy, undoTask);

			getManager().getRepositoryManager().forceRefreshRepository(getRepository(), SgRefChange.toRefChanges(refs));
		} catch (Throwable error) {
			handleJobFailure(error, undoTask);
		} finally {
			closeLoggerArchiveLogs("import");
		}

	}

	@lombok.SneakyThrows
	private List importRepository(SubGitRepository proxy, FileOperationStack undoTask) {
		BaseCommand translator = proxy.getLayoutDirectory();

		// The translator polls this check; after cancel() it throws CancelledException, which
		// handleJobFailure rethrows without undoing anything.
		translator.setCancellationCheck(new CancellationCheck() {
			@lombok.SneakyThrows
			public void checkCancelled() {
				if (isCancelled()) {
					throw new CancelledException("Import job is cancelled");
				}
			}
		});

		InstallListener importListener = new InstallListener();
		translator.setInstallListener(importListener);

		translator.setUndoer(undoTask);

		translator.execute();

		// These are the refs collected by the listener's doneTranslation calls during execute.
		return importListener.getFetchedRefs();
	}

	protected void notifyUserOnJobCompletion() {
		getManager().notifyUser(this);
	}

}
