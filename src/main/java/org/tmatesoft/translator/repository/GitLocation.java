package org.tmatesoft.translator.repository;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.sync2.TranslationRoot;

/**
 * Pairs a translation root with a short name and a Git directory path relative to the repository
 * home.
 */
public class GitLocation {

    private final String name;
    private final String path;
    private final TranslationRoot location;
    final SvnTranslatorRepository repository;

    GitLocation(SvnTranslatorRepository repository, String name, String path, TranslationRoot location) {
        super();
        this.repository = repository;
        this.name = name;
        this.path = path;
        this.location = location;
    }

    /**
     * Get a name.
     * 
     * @return a short name
     */
    public String getName() {
        return name;
    }

    /**
     * Get a Subversion path
     * 
     * @return a Subversion path relevant to the repository
     */
    @NotNull
    public String getSvnPath() {
        return toSvnPath(location.getName());
    }

    /**
     * Convert path to Unix format, an empty path becomes "/".
     * 
     * @param path a path to convert
     * @return a converted path
     */
    @NotNull
    private String toSvnPath(@NotNull String path) {
        // An empty root name stands for the repository root, "/". Otherwise platform separators
        // become '/', so "a\b" on Windows gives "a/b".
        return path.length() == 0 ? "/" : path.replace(File.separatorChar, '/');
    }

    /**
     * @return the gitPath
     */
    public String getGitPath() {
        return toGitPath(path);
    }

    public File getDirectory() {
        // The stored path is used here unconverted, unlike in getGitPath.
        return new File(repository.getDir(), path);
    }

    /**
     * Convert path to Unix format, an empty path becomes ".".
     * 
     * @param path a path to convert
     * @return a converted path
     */
    @NotNull
    private String toGitPath(@NotNull String path) {
        // An empty path becomes ".", meaning the repository home itself. For example, "git\a.git"
        // on Windows gives "git/a.git".
        return path.length() == 0 ? "." : path.replace(File.separatorChar, '/');
    }

    /**
     * @return the svnBasePath
     */
    @NotNull
    public String getSvnBasePath() {
        return location.getTrunkPath();
    }

    /**
     * @return the svnDirectory
     */
    @NotNull
    public String getSvnDirectory() {
        return location.getBranchesPath();
    }

    /**
     * @return the svnPrefix
     */
    @NotNull
    public String getSvnPrefix() {
        return location.getShelvesPath();
    }

    /**
     * @return the svnRoot
     */
    @NotNull
    public String getSvnRoot() {
        return location.getTagsPath();
    }

}
