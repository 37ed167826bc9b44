/*
 * Removes SubGit from a repository as a background job, then publishes an uninstall status. run()
 * informs the repository manager first, then uninstalls through a proxy with empty listeners and
 * no cancellation check. Failures go to handleJobFailure with a no-op undo, and the logs are
 * archived under "uninstall". On completion it rewrites the stored status as an UNINSTALL message
 * whose text depends on whether the settings were import-only.
 */
package org.tmatesoft.subgit.stash.web.admin;

import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.user.StashUser;

import java.io.File;

import org.tmatesoft.subgit.stash.web.SgMessage;
import org.tmatesoft.subgit.stash.web.SgRepositorySettings;
import org.tmatesoft.subgit.stash.web.SgStatus;
import org.tmatesoft.translator.command.file.FileOperation;
import org.tmatesoft.translator.command.RevisionListener;
import org.tmatesoft.translator.command.LicenseListener;
import org.tmatesoft.translator.sync2.CancellationCheck;

public class SgUninstallJob extends SgJob {

	public SgUninstallJob(Repository repository, File repositoryRoot, SgRepositorySettings settings, SgJobManager manager, StashUser user) {
		super(repository, repositoryRoot, settings, manager, user);
	}

	protected void run() {
		// Outside the try, so if this call throws, handleJobFailure and log archiving are skipped
		// and the error goes straight to submit.
		getManager().getRepositoryManager().onUninstall(getRepository().getId());

		try {
			org.tmatesoft.translator.setup.SubGitRepository proxy = createProxyRepository();
			proxy.uninstall(true, LicenseListener.EMPTY, RevisionListener.EMPTY, CancellationCheck.NONE);
		} catch (Throwable error) {
			handleJobFailure(error, FileOperation.NO_OP);
		} finally {
			closeLoggerArchiveLogs("uninstall");
		}

	}

	protected void notifyUserOnJobCompletion() {
		// Keeps the stored settings and log name and replaces only the status.
		SgMessage message = getManager().readTranslationStatus(getRepository());
		boolean importOnly = message.getSettings().isImportOnly();
		SgStatus status = new SgStatus(SgStatus.Kind.COMPLETED_UNINSTALL, importOnly ? "Import logs and configuration removed" : "Subversion mirror deactivated", -1, -1, null);

		SgMessage uninstallMessage = new SgMessage(SgMessage.Request.UNINSTALL, status, message.getSettings(), message.getLogPath());
		getManager().writeStatus(uninstallMessage, getRepository());
		getManager().onStateChanged();
	}
}
