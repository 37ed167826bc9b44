package com.bridge.core.lib.translation;

import com.shared.lib.core.errors.CoreException;
import com.bridge.core.lib.model.GitRef;
import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;

/**
 * The directories of a translated repository (its Git directory, the directory holding it, the
 * engine's own "svn" directory inside it), the engine's files there, and deleting directories.
 */
public class RepositoryFiles {

    /** The section of the engine's files under "svn" that holds the values of one remote. */
    public static final String REMOTE_SECTION = "svn-git-remote";

    @NotNull
    private final File gitDir;

    public RepositoryFiles(@NotNull File gitDir) {
        this.gitDir = gitDir;
    }

    @NotNull
    public File getGitDir() {
        return gitDir;
    }

    /** The directory the Git directory is in. */
    @NotNull
    public File getRootDir() {
        File parent = gitDir.getAbsoluteFile().getParentFile();
        return parent == null ? gitDir : parent;
    }

    /** The engine's working directory inside the Git directory. */
    @NotNull
    public File getSvnDir() {
        return new File(gitDir, "svn");
    }

    /** The remotes' URLs and layouts (url, fetch, branches, tags, additional-branches). */
    @NotNull
    public File getLayoutFile() {
        return new File(getSvnDir(), ".svngit/svngitkit.config");
    }

    /** The remotes' SVN repository roots and last fetched revisions (reposRoot, branches-maxRev). */
    @NotNull
    public File getMetadataFile() {
        return new File(getSvnDir(), ".metadata");
    }

    /** One of the engine's files, read as a Git configuration; its directory is made when missing. */
    @NotNull
    public static FileBasedConfig openConfig(@NotNull File file) throws CoreException {
        FileBasedConfig config = new FileBasedConfig(file, FS.DETECTED);
        file.getParentFile().mkdirs();
        try {
            config.load();
        } catch (IOException e) {
            throw CoreException.wrap(e);
        } catch (ConfigInvalidException e) {
            throw CoreException.wrap(e);
        }
        return config;
    }

    /** The cache file kept for a ref; null, as the engine keeps its caches in refs, not files. */
    @Nullable
    public File getCacheFile(@NotNull GitRef ref) {
        return null;
    }

    /** Deletes the directory with everything in it. */
    public static void deleteDirectory(@NotNull File dir) throws CoreException {
        deleteTree(dir);
    }

    /** Deletes the file, or the directory with everything in it. */
    public static void deleteTree(@NotNull File file) throws CoreException {
        deleteContents(file);
        if (file.exists() && !file.delete()) {
            throw new CoreException("Cannot delete '" + file + "'");
        }
    }

    /** Deletes everything in the directory, keeping the directory. */
    public static void deleteContents(@NotNull File dir) throws CoreException {
        File[] children = dir.isDirectory() && !java.nio.file.Files.isSymbolicLink(dir.toPath()) ? dir.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
    }
}
