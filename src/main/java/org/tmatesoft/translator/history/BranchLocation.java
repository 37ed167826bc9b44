/*
 * Builds a repository location from a root URL, a UUID and a root-relative path that always starts
 * with "/". The static factory opens a session through the factory, reads root and UUID, derives
 * the path and closes the session. Equality, hashing and the full URL are all derived from those
 * three fields.
 */
package org.tmatesoft.translator.history;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * A location in an SVN repository: the repository root URL and UUID, and a path from the root
 * that starts with "/" ("/" for the root itself).
 */
public class BranchLocation {

    @NotNull
    private final SVNURL repositoryRoot;
    @NotNull
    private final String path;
    @NotNull
    private final String uuid;

    public BranchLocation(@NotNull SVNURL repositoryRoot, @NotNull String path, @NotNull String uuid) {
        this.repositoryRoot = repositoryRoot;
        // Adding the slash makes "trunk" and "/trunk" equal locations, and getUrl relies on it.
        this.path = path.startsWith("/") ? path : "/" + path;
        this.uuid = uuid;
    }

    /**
     * Asks the repository at the URL for its root and UUID.
     */
    @SneakyThrows
    @NotNull
    public static BranchLocation of(@NotNull SVNURL url, @NotNull RepositoryConnectionFactory factory) {
        SVNRepository repository = factory.createRepository(url);
        try {
            SVNURL root = repository.getRepositoryRoot(true);
            // The path is the URL's path after the root's path: "/repo/trunk" under root "/repo"
            // gives "/trunk". When the URL is the root itself this is empty, so "/" is used
            // instead.
            String path = url.getPath().substring(root.getPath().length());
            return new BranchLocation(root, path.length() == 0 ? "/" : path, repository.getRepositoryUUID(false));
        } catch (SVNException e) {
            throw TranslatorException.wrap(e, "Cannot read repository information at '%s'", url);
        } finally {
            // The session is closed in finally, so it is released whether the lookup succeeds or
            // fails.
            repository.closeSession();
        }
    }

    /**
     * The same repository with another path.
     */
    @NotNull
    public BranchLocation withPath(@NotNull String path) {
        return new BranchLocation(repositoryRoot, path, uuid);
    }

    @NotNull
    public SVNURL getRepositoryRoot() {
        return repositoryRoot;
    }

    @NotNull
    public String getPath() {
        return path;
    }

    @NotNull
    public String getUuid() {
        return uuid;
    }

    @NotNull
    public SVNURL getUrl() {
        // Drops the guaranteed leading slash before appending. For "/" nothing is appended, so the
        // root URL itself results.
        return repositoryRoot.appendPath(path.substring(1), false);
    }

    /**
     * The full URL as text.
     */
    @NotNull
    public String getLocation() {
        return getUrl().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BranchLocation)) {
            return false;
        }
        BranchLocation that = (BranchLocation) o;
        return repositoryRoot.equals(that.repositoryRoot) && path.equals(that.path) && uuid.equals(that.uuid);
    }

    @Override
    public int hashCode() {
        // Mixes exactly the fields equals compares, so equal locations get equal hashes.
        return 31 * (31 * repositoryRoot.hashCode() + path.hashCode()) + uuid.hashCode();
    }

    @Override
    public String toString() {
        return getLocation();
    }
}
