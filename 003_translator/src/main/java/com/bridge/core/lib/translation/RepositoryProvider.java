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

    /** The root at the project URL itself, when the layout has one. */
    @Nullable
    public RootInfo getRootInfo(boolean exact) {
        return exact ? spec.getLayout().getRoot("") : spec.getLayout().lookup("");
    }
}
