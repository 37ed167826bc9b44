package com.bridge.core.lib.translation;

import com.bridge.core.lib.model.GitRef;
import com.bridge.core.lib.model.RepoLocation;
import com.bridge.core.lib.model.RootInfo;
import com.gitsvn.engine.core.sync.history.RevisionIterator;
import com.shared.lib.core.errors.CoreException;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;

import java.io.IOException;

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
    public SVNRepository openSession() throws CoreException {
        try {
            return context.getSvnAccess().getRepositoryPool().createRepository(spec.getUrl().toSvnUrl(), false);
        } catch (SVNException e) {
            throw CoreException.wrap(e);
        }
    }

    /** A new session at another location, sharing this context's pool; the caller closes it. */
    @NotNull
    public SVNRepository openSession(@NotNull RepoLocation location, boolean mayReuse) throws SVNException {
        return context.getSvnAccess().getRepositoryPool().createRepository(location.toSvnUrl(), mayReuse);
    }

    @NotNull
    public SVNRepository getRepository() throws CoreException {
        return openSession();
    }

    @NotNull
    public SVNRepository getSvnRepository() throws CoreException {
        return openSession();
    }

    public long getHeadRevision() throws CoreException {
        SVNRepository repository = openSession();
        try {
            return repository.getLatestRevision();
        } catch (SVNException e) {
            throw CoreException.wrap(e);
        } finally {
            repository.closeSession();
        }
    }

    /** The latest revision already translated into Git; -1 before the first fetch. */
    public long getLatestRevision() throws CoreException {
        return getRevision();
    }

    /** Location of the SVN repository root, the base of the paths kept in the revision map. */
    @NotNull
    public RepoLocation getRepoLocation() throws CoreException {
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
    public String getRepositoryUuid(boolean forceConnection) throws CoreException {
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
    public String getProjectPath() throws CoreException {
        return getUrlPath().substring(getRepoLocation().getPath().length());
    }

    /**
     * Matches the project path itself, with includeParents the directories above it, with
     * includeChildren every path below it.
     */
    @NotNull
    public PathMatcher createPathMatcher(final boolean includeParents, final boolean includeChildren) throws CoreException {
        final String project = getProjectPath();
        return new PathMatcher() {
            @Override
            public boolean matches(@NotNull String path) {
                if (path.equals(project) || (includeChildren && path.startsWith(project + "/"))) {
                    return true;
                }
                return includeParents && (path.equals("/") || path.length() == 0 || project.startsWith(path + "/"));
            }
        };
    }

    /** The project path: with a leading '/' when absolute ("" for the repository root), else without. */
    @NotNull
    public String getPath(boolean absolute) throws CoreException {
        String path = getProjectPath();
        return absolute || path.length() == 0 ? path : path.substring(1);
    }

    /** The absolute project path ("/" for the repository root), the base changed paths are made relative to. */
    @NotNull
    public String getBasePath() throws CoreException {
        String path = getPath(true);
        return path.length() == 0 ? "/" : path;
    }

    /** The last revision already fetched; -1 before the first fetch. */
    public long getRevision() {
        return context.getOptions().getFetchedRevision(spec.getName());
    }

    /** The last revision to translate; -1 means the head revision. */
    public long getEndRevision() {
        return context.getOptions().getEndRevision(spec.getName());
    }

    /** Matches the changed paths that concern the project: the project itself and what lies below it. */
    @NotNull
    public PathMatcher getFilter() throws CoreException {
        return createPathMatcher(false, true);
    }

    /**
     * The revisions from start to end (-1: the head revision) that change a path the filter
     * matches, oldest first, with their changed paths relative to the project and authors mapped
     * by searchOrder. The callers start at the last fetched revision, which they also pass as
     * {@code fetched}.
     */
    @NotNull
    public RevisionIterator log(long start, long end, long fetched, @Nullable PathMatcher filter, @NotNull SearchOrder searchOrder,
                                boolean discoverChangedPaths) {
        return new RevisionIterator(this, start, end, filter, searchOrder, discoverChangedPaths);
    }

    /** The history of the ref of one of this remote's roots. */
    @NotNull
    public RefHistory getRefHistory(@NotNull GitRef ref) {
        return new RefHistory(context, ref);
    }

    /**
     * Records the revision as the last one fetched, also as branches-maxRev beside the SVN
     * repository root in the engine's metadata file (see {@link RepositoryFiles#getMetadataFile()}).
     */
    public void setLatestFetchedRevision(long revision) throws CoreException {
        context.getOptions().setFetchedRevision(spec.getName(), revision);
        FileBasedConfig metadata = RepositoryFiles.openConfig(context.getFiles().getMetadataFile());
        metadata.setString(RepositoryFiles.REMOTE_SECTION, spec.getName().getName(), "reposRoot", getRepoLocation().toString());
        metadata.setLong(RepositoryFiles.REMOTE_SECTION, spec.getName().getName(), "branches-maxRev", revision);
        try {
            metadata.save();
        } catch (IOException e) {
            throw CoreException.wrap(e);
        }
    }

    /** Makes the next fetch continue after the given revision. */
    public void resetTo(long revision) throws CoreException {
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
