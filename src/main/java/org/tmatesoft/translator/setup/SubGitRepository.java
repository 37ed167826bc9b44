/*
 * Drives installation, configuration and uninstallation of a repository laid out by
 * RepositoryLayout. Settings come either from the main config file through RepositoryContext or
 * from loadRepositoryInfo, and the remote Subversion repository is reached through an
 * SVNRepository session that is closed in a finally block after each use. The remote repository
 * UUID is cached in the layout's uuid file, written once and not overwritten here, and
 * createConfig derives a RepositoryUuid from a seed joining a repository id, the remote subpath
 * and the translation root. Uninstalling holds an exclusive repository lock while the daemon is
 * stopped and files are removed.
 */
package org.tmatesoft.translator.setup;

import org.tmatesoft.translator.util.TranslatorException;

import java.io.File;
import java.util.EnumSet;
import java.util.List;

import org.tmatesoft.translator.util.FileUtils;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.command.LicenseListener;
import org.tmatesoft.translator.command.RevisionListener;
import org.tmatesoft.translator.config.ConfigLoader;
import org.tmatesoft.translator.config.LaunchConfiguration;
import org.tmatesoft.translator.daemon.DaemonClient;
import org.tmatesoft.translator.sync2.AbstractRepository;
import org.tmatesoft.translator.sync2.AbstractRepositoryOptions;
import org.tmatesoft.translator.sync2.BaseCommand;
import org.tmatesoft.translator.sync2.CancellationCheck;
import org.tmatesoft.translator.sync2.CleanupOption;
import org.tmatesoft.translator.sync2.GitLocation;
import org.tmatesoft.translator.sync2.RepositoryLocation;
import org.tmatesoft.translator.sync2.RepositoryLock;
import org.tmatesoft.translator.sync2.RepositoryUuid;
import org.tmatesoft.translator.sync2.Toggle;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.PlatformEnvironment;
import org.tmatesoft.translator.util.TranslatorError;
import com.shared.lib.core.errors.CoreException;

public class SubGitRepository extends AbstractRepository {

    /**
     * Canonicalizes the path through RepositoryLayout.forDirectory and uses the current platform's
     * environment.
     */
    public static SubGitRepository matchesRootPath(@NotNull File rootPath) {
        return create(RepositoryLayout.forDirectory(rootPath), PlatformEnvironment.forCurrentPlatform());
    }

    public static SubGitRepository create(RepositoryLayout layout, PlatformEnvironment env) {
        return new SubGitRepository(layout, env);
    }

    public SubGitRepository(RepositoryLayout layout,  PlatformEnvironment env) {
        super(env, layout);
    }

    public RepositoryConfigurator isHomeCurrent() {
        return new RepositoryConfigurator(this);
    }

    /**
     * Builds a new MirrorSync from freshly loaded repository info on each call.
     */
    @Override
    public RepositoryLocation getReader() {
        return MirrorSync.create(this, loadRepositoryInfo());
    }

    @Override
    protected void prepareInstall(Toggle throughOnly) {
        // The configuration being installed is validated, not the copy an earlier install left.
        final LaunchConfiguration config = ConfigLoader.load(RepositoryContext.resolveScope(getLayout()));
        List<GitLocation> branches = listBranches(config);
        for (GitLocation branch : branches) {
            branch.validateConfig(-1L, true);
            // Layout conflicts are reported only when the toggle is set, per branch, after that
            // branch passed validation.
            if (throughOnly.getValue()) {
                reportLayoutConflicts(config, getLayout(), branch.getGitSettings(), null);
            }
        }
    }

    @Override
    @SneakyThrows
    public RepositoryUuid createConfig() {
        final LaunchConfiguration config = loadRepositoryEntry();
        SVNRepository svnRepo = null;
        try {

            svnRepo = createRepository(config);
            // Caches the remote UUID before the seed is built; an existing uuid file is left as it
            // is.
            writeRepositoryUuid(svnRepo);

            final String gitRepoId = readConfigText();
            final String remoteRepoRoot = svnRepo.getRepositoryRoot(true).getPath();
            // Cuts the repository root prefix off the configured path: with root "/svn" and path
            // "/svn/project/trunk" the subpath is "/project/trunk". A configured path shorter than
            // the root makes substring throw StringIndexOutOfBoundsException.
            final String remoteSubpath = config.getCredentials().getPath().substring(remoteRepoRoot.length());
            final String remoteBranch = config.getSingleReference().getTranslationRoot();
            // Joins the three parts with ';': id "abc", subpath "/project" and root "trunk" give
            // the seed "abc;/project;trunk".
            return RepositoryUuid.fromSeed(gitRepoId + ";" + remoteSubpath + ";" + remoteBranch);
        } catch (SVNException e) {
            throw TranslatorError.wrap(e);
        } catch (CoreException e) {
            throw TranslatorError.wrap(e);
        } finally {
            // The session is null only if createRepository failed; otherwise it is closed on
            // success and on error alike.
            if (svnRepo != null) {
                svnRepo.closeSession();
            }
        }
    }

    @Override
    public BaseCommand getHookDirectory() {
        return new SyncCommand(this);
    }

    @Override
    public BaseCommand getLayoutDirectory() {
        return new SvnToGitTranslator(this);
    }

    @SneakyThrows
    public void initialize(@NotNull LaunchConfiguration config) {
        final File uuidFile = getLayout().getUuidFile();
        if (!uuidFile.isFile()) {
            FileUtils.mkdirs(uuidFile.getParentFile());
            SVNRepository repo = null;
            try {
                repo = createRepository(config);
                writeRepositoryUuid(repo);
            } catch (SVNException e) {
                throw TranslatorError.wrap(e);
            } catch (CoreException e) {
                throw TranslatorError.wrap(e);
            } finally {
                if (repo != null) {
                    repo.closeSession();
                }
            }
        }
    }

    private void writeRepositoryUuid(SVNRepository svnRepo) throws SVNException, CoreException {
        final File uuidFile = getLayout().getUuidFile();
        if (!uuidFile.isFile()) {
            FileUtils.mkdirs(uuidFile.getParentFile());
            // With true, SVNKit's getRepositoryUUID contacts the server instead of relying on a
            // cached value; getBytes then encodes with the platform default charset.
            final String repoUuid = svnRepo.getRepositoryUUID(true);
            FileUtils.writeBytes(getLayout().getUuidFile(), repoUuid.getBytes());
        }
    }

    @Override
    public void uninstall(boolean maximum, LicenseListener licenseListener, RevisionListener revisionListener, @Nullable CancellationCheck cancellationCheck)
            throws org.tmatesoft.translator.util.TranslatorException
    {
        if (licenseListener == null) {
            licenseListener = LicenseListener.EMPTY;
        }
        if (revisionListener == null) {
            revisionListener = RevisionListener.EMPTY;
        }
        if (!hasFileTwo() && !hasFileOne()) {
            throw CommandException.create("'%s' is not a SubGit configured repository.", getRootDir());
        }

        RepositoryLock lock = null;
        LaunchConfiguration config = null;
        try {
            // hasFileTwo takes precedence when both hold; if config ends up null, no lock is taken
            // and no daemon is stopped before the cleanup below.
            if (hasFileTwo()) {
                config = loadRepositoryInfo();
            }
            else if (hasFileOne()) {
                config = ConfigLoader.load(loadStorage());
            }
            if (config != null) {
                lock = acquireLock(config.getLocation(), revisionListener, cancellationCheck);
                if (lock == null) {
                    throw TranslatorError.create("Failed to obtain exclusive lock on '%s'.", getRootDir());
                }
                final DaemonClient client = new DaemonClient(config.getLocation(), getLayout().getRootDir(), getEnvironment(), cancellationCheck, "uninstall command");
                // Waits up to 30000 ms for the daemon to stop; if shutdown reports failure the
                // method returns without removing anything, and the finally block still releases
                // the lock.
                if (!client.shutdown(true, 30000L, revisionListener)) {
                    return;
                }
            }
            // A maximum uninstall selects every CleanupOption, otherwise none.
            writeBranchLayout(config, maximum ? EnumSet.allOf(CleanupOption.class) : EnumSet.noneOf(CleanupOption.class), licenseListener);
            hasChanges();
            deleteRecursively(getLayout().getDbDir());
        } finally {
            if (lock != null) {
                lock.release();
            }
        }
        // Runs only for a maximum uninstall, after the lock has been released.
        if (maximum) {
            mergeChangeFlags(config);
        }
    }

    @Override
    public AbstractRepositoryOptions getBackend() {
        // Returns a new RepositoryConfigurator on each call.
        return isHomeCurrent();
    }
}
