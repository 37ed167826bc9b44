/*
 * Turns the state of a repository's mirror job into an SgStatus: a kind, an HTML message and two
 * revision counters, where -1 marks a counter with no value. buildImportJobStatus is the main
 * entry point. It checks the job's type and its submitted, started and done flags, then the job's
 * state and error. For finished install or upgrade jobs it hands off to buildSyncStatus.
 * Repository names and commit links come from the helpers at the bottom, and the shared NavBuilder
 * builds every link as a relative URL.
 */
package org.tmatesoft.subgit.stash.web;

import com.atlassian.stash.nav.NavBuilder;
import com.atlassian.stash.nav.NavBuilder.ListCommits;
import com.atlassian.stash.repository.Repository;

import java.util.HashSet;
import java.util.Set;

import org.tmatesoft.subgit.stash.web.admin.SgConfigureJob;
import org.tmatesoft.subgit.stash.web.admin.SgImportJob;
import org.tmatesoft.subgit.stash.web.admin.SgInstallJob;
import org.tmatesoft.subgit.stash.web.admin.SgJob;
import org.tmatesoft.subgit.stash.web.admin.SgJobState;
import org.tmatesoft.subgit.stash.web.admin.SgUninstallJob;
import org.tmatesoft.subgit.stash.web.admin.SgUpgradeJob;
import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.translator.util.CancelledException;
import org.tmatesoft.translator.util.ProductVersion;

public class SgStatusBuilder {

	/**
	 * Builds the relative links placed in messages: the create-repository page and the commits
	 * list.
	 */
	private final NavBuilder navBuilder;
	
	public SgStatusBuilder(NavBuilder navBuilder) {
		super();
		this.navBuilder = navBuilder;
	}
		
	public SgStatus buildRepositoryIsNotEmptyStatus(Repository repository) {
		String repositoryName = buildRepositoryName(repository);
		
		// Links to the create-repository page of the same project, so the user can start over with
		// an empty repository.
		String createUrl = navBuilder.project(repository.getProject()).createRepo().buildRelative();
		
		return new SgStatus(SgStatus.Kind.NOT_EMPTY, String.format("Git repository <strong>%s</strong> is not empty. <a href=\"%s\">Create</a> new Git repository to import from Subversion.", repositoryName, createUrl), -1L, -1L, null); 
	}
	
	/**
	 * Checks run in a fixed order and the first match wins: uninstall jobs, then unfinished
	 * upgrades, then scheduled, running and finished jobs. The counters read at the top are the
	 * ones returned at the end, except in branches that return early.
	 */
	public SgStatus buildImportJobStatus(SgJob job) {
		Repository repository = job.getRepository();
		SgJobState state = job.getState();
		
		SgStatus.Kind kind;
		String message;
		
		String repositoryName = buildRepositoryName(repository);

		long lastImportedRevision = job.getState().getLastImportedRevision();
		long total = job.getState().getTotal();

		// Uninstall jobs report deactivation whatever their flags say. A finished upgrade job
		// skips this branch and reaches the done branch below.
		if (job instanceof SgUninstallJob) {
			return new SgStatus(SgStatus.Kind.PROGRESS_UNINSTALL, "Deactivating Subversion Mirror...", -1L, -1L, null);
		} else if (!job.isDone() && (job instanceof SgUpgradeJob)) {
			ProductVersion translatorVersion = ProductVersion.getInstance();
			return new SgStatus(SgStatus.Kind.PROGRESS_UPGRADE, "Upgrading Subversion Mirror to version " + translatorVersion, -1L, -1L, null);
		}
		
		if (job.isSubmitted() && !job.isStarted()) {
			message = String.format("Git repository <strong>%s</strong> is scheduled for initial translation...", repositoryName);
			kind = SgStatus.Kind.PROGRESS_START;
		} else if (job.isStarted() && !job.isDone()) {
			// Progress is reported only when both counters are non-negative; otherwise the job is
			// shown as still initializing.
			if (state.getTotal() >= 0 && state.getLastImportedRevision() >= 0) {
				// we know the number of revisions to import
				if (state.getTotal() == state.getLastImportedRevision()) {
					// Covers the case where all revisions are processed. For example, total 200
					// and last 200 give PROGRESS_AUTHORS for a configure job and PROGRESS_FINISH
					// for any other job.
					kind = job instanceof SgConfigureJob ? SgStatus.Kind.PROGRESS_AUTHORS : SgStatus.Kind.PROGRESS_FINISH;
					if (kind == SgStatus.Kind.PROGRESS_AUTHORS) {
						message = String.format("Building default Subversion to Git authors mapping...");
					} else {
						message = "Initial translation from Subversion repository. Finalizing...";
					}
				} else {
					if (job instanceof SgConfigureJob) {
						kind = SgStatus.Kind.PROGRESS_AUTHORS;
						// With total 200 and last 50 the message reads 50 of 200. At 0 the plain
						// message is shown, so no zero count appears.
						if (state.getLastImportedRevision() > 0) {
							message = String.format("Building default Subversion to Git authors mapping. <strong>%s</strong> revisions of <strong>%s</strong> has been processed.", state.getLastImportedRevision(), state.getTotal());
						} else {
							message = String.format("Building default Subversion to Git authors mapping...");
						}
					} else {
						kind = SgStatus.Kind.PROGRESS_REVISION;
						message = String.format("Initial translation from Subversion repository is in progress.");
					}
				}
			} else {
				kind = job instanceof SgConfigureJob ? SgStatus.Kind.PROGRESS_AUTHORS : SgStatus.Kind.PROGRESS_START;
				if (kind == SgStatus.Kind.PROGRESS_AUTHORS) {
					message = String.format("Building default Subversion to Git authors mapping...");
				} else {
					message = "Initial translation from Subversion repository. Initializing...";
				}
			}
		} else if (job.isDone()) {
			// Errors are classified in this order: a cancellation anywhere in the cause chain,
			// then authentication, then any progress past revision 0 (recoverable), and otherwise
			// a plain error.
			if (job.getError() != null) {
				if (isCancellationError(job.getError())) {
					kind = SgStatus.Kind.COMPLETED_CANCELLED;
					message = String.format("Initial translation from Subversion to Git repository <strong>%s</strong> has been interrupted.", repositoryName);
				} else if (isAuthenticationError(job.getError())) {
					kind = SgStatus.Kind.COMPLETED_AUTH_ERROR;
					message = job.getError().getMessage();
				} else if (state != null && state.getLastImportedRevision() > 0) {
					kind = SgStatus.Kind.COMPLETED_RECOVERABLE_ERROR;
					message = job.getError().getMessage();
				} else {
					kind = SgStatus.Kind.COMPLETED_ERROR;
					message = job.getError().getMessage();
				}
			} else if (state.getTotal() < 0) {
				kind = SgStatus.Kind.COMPLETED_AUTHORS;
				message = String.format("Adjust or upload repository-specific authors mapping and proceed with the import.");
			} else {
				if (job instanceof SgImportJob) {
					kind = SgStatus.Kind.COMPLETED_OK;
					
					String commitsUrl = buildCommitsLink(repository).buildRelative();
					
					// Shows the total as the count of processed revisions and links that count to
					// the commits list.
					message = String.format("Import to Git repository <strong>%s</strong> from Subversion repository at <strong>%s</strong> has been completed; <strong>%s</strong> <a href=\"%s\">revisions</a> have been processed.", repositoryName, job.getSettings().getUrl(), state.getTotal(), commitsUrl);
				} else if ((job instanceof SgInstallJob) || (job instanceof SgUpgradeJob)) {
					kind = SgStatus.Kind.PROGRESS_SYNC;
					// Install and upgrade jobs report the active mirror, with the total used as
					// both counters.
					return buildSyncStatus(repository, state.getTotal(), job.getSettings().getUrl());
				} else {
					kind = SgStatus.Kind.ERROR;
					message = "Unknown state";
				}
			}
		} else {
			// Reached only when the job is neither waiting after submission, started nor done.
			kind = SgStatus.Kind.PROGRESS_START;
			message = String.format("Importing from Subversion repository at <strong>%s</strong>. Unknown state...", job.getSettings().getUrl());
		}

		return new SgStatus(kind, message, lastImportedRevision, total, null);
	}
	
	/**
	 * Both counters are set to the given revision, so the mirror reads as fully up to date.
	 */
	public SgStatus buildSyncStatus(Repository repository, long revision, String url) {
		SgStatus.Kind kind = SgStatus.Kind.PROGRESS_SYNC;

		String message = String.format("Subversion writable mirror is active.");

		return new SgStatus(kind, message, revision, revision, null);
	}
	
	public String buildRepositoryName(Repository repository) {
		// For example, project "Tools" and repository "svn-mirror" give "Tools / svn-mirror".
		return String.format("%s / %s", repository.getProject().getName(), repository.getName());
	}
	
	public ListCommits buildCommitsLink(Repository repository) {
		return navBuilder.repo(repository).commits();
	}
    
	/**
	 * Walks the cause chain down from the given error. The seen set stops the walk when a cause
	 * repeats, so a cyclic chain ends with false instead of looping forever.
	 */
	private boolean isAuthenticationError(Throwable error) {
    	Throwable e = error;
    	Set<Throwable> seen = new HashSet<Throwable>();
    	while (e != null) {
    		seen.add(e);
    		if (e instanceof SVNAuthenticationException) {
    			return true;
    		}
    		e = e.getCause();
    		if (e != null && seen.contains(e)) {
    			return false;
    		}
    	}
    	return false;
    }
    
	/**
	 * Uses the same cause-chain walk as isAuthenticationError, matching either of the two
	 * cancellation exception types.
	 */
	private boolean isCancellationError(Throwable error) {
    	Throwable e = error;
    	Set<Throwable> seen = new HashSet<Throwable>();
    	while (e != null) {
    		seen.add(e);
    		if (e instanceof CancelledException) {
    			return true;
    		}
    		if (e instanceof SVNCancelException) {
    			return true;
    		}
    		e = e.getCause();
    		if (e != null && seen.contains(e)) {
    			return false;
    		}
    	}
    	return false;
    }
}
