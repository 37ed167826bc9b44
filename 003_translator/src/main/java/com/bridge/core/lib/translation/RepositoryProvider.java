package com.bridge.core.lib.translation;

import com.bridge.core.lib.model.RepoLocation;
import com.bridge.core.lib.model.RootInfo;
import com.shared.lib.core.errors.CoreException;
import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Opens SVN sessions to one remote of a translation context.
 */
public class RepositoryProvider {

    @NotNull
    private final TranslationContext context;
    @NotNull
    private final TranslationSpec spec;
    @Nullable
    private RepoLocation repositoryRoot;

    RepositoryProvider(@NotNull TranslationContext context, @NotNull TranslationSpec spec) {
        this.context = context;
        this.spec = spec;
    }

    @NotNull
    public TranslationSpec getSpec() {
        return spec;
    }

    /** URL of the translated SVN project. */
    @NotNull
    public RepoLocation getUrl() {
        return spec.getUrl();
    }

    /** A new session at the project URL; the caller closes it. */
    @NotNull
    @SneakyThrows
    public SVNRepository openSession() {
        try {
            return context.getSvnAccess().getRepositoryPool().createRepository(spec.getUrl().toSvnUrl(), false);
        } catch (SVNException e) {
            throw CoreException.wrap(e);
        }
    }

    @NotNull
    public SVNRepository getRepository() {
        return openSession();
    }

    @NotNull
    public SVNRepository getSvnRepository() {
        return openSession();
    }

    @SneakyThrows
    public long getHeadRevision() {
        SVNRepository repository = openSession();
        try {
            return repository.getLatestRevision();
        } catch (SVNException e) {
            throw CoreException.wrap(e);
        } finally {
            repository.closeSession();
        }
    }

    public long getLatestRevision() {
        return getHeadRevision();
    }

    /** Location of the SVN repository root, the base of the paths kept in the revision map. */
    @NotNull
    @SneakyThrows
    public RepoLocation getRepoLocation() {
        if (repositoryRoot == null) {
            SVNRepository repository = openSession();
            try {
                repositoryRoot = RepoLocation.fromUrl(repository.getRepositoryRoot(true));
            } catch (SVNException e) {
                throw CoreException.wrap(e);
            } finally {
                repository.closeSession();
            }
        }
        return repositoryRoot;
    }

    /** The UUID of the SVN repository. */
    @NotNull
    @SneakyThrows
    public String getRepositoryUuid(boolean forceConnection) {
        SVNRepository repository = openSession();
        try {
            return repository.getRepositoryUUID(forceConnection);
        } catch (SVNException e) {
            throw CoreException.wrap(e);
        } finally {
            repository.closeSession();
        }
    }

    /** The decoded path of the project URL. */
    @NotNull
    public String getUrlPath() {
        return spec.getUrl().getPath();
    }

    /** The project's path in the SVN repository, "" for the repository root, else starting with '/'. */
    @NotNull
    public String getProjectPath() {
        return getUrlPath().substring(getRepoLocation().getPath().length());
    }

    /** Records the revision as the last one fetched. */
    public void setLatestFetchedRevision(long revision) {
        context.getOptions().setFetchedRevision(spec.getName(), revision);
    }

    /** Makes the next fetch continue after the given revision. */
    public void resetTo(long revision) {
        setLatestFetchedRevision(revision);
    }

    /** Forgets what was read from the SVN repository. */
    public void clearCache() {
        repositoryRoot = null;
    }

    /** The root at the project URL itself, when the layout has one. */
    @Nullable
    public RootInfo getRootInfo(boolean exact) {
        return exact ? spec.getLayout().getRoot("") : spec.getLayout().lookup("");
    }
}
