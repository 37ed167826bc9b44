package com.bridge.core.lib.model;

import com.shared.lib.core.errors.CoreException;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;

import java.io.File;

/**
 * Location of an SVN repository or of a path in it, kept as its URL ("file:///...", "svn://...",
 * "http(s)://...") without a trailing slash.
 */
public final class RepoLocation {

    @NotNull
    private final String url;

    private RepoLocation(@NotNull String url) {
        while (url.endsWith("/") && !url.endsWith(":///")) {
            url = url.substring(0, url.length() - 1);
        }
        this.url = url;
    }

    /** A URL, or a local path which stands for the repository at that path. */
    @NotNull
    public static RepoLocation parse(@NotNull String value) {
        if (value.contains("://")) {
            return new RepoLocation(value.trim());
        }
        return fromFile(new File(value.trim()));
    }

    @NotNull
    public static RepoLocation fromPath(@NotNull String path) {
        return parse(path);
    }

    @NotNull
    public static RepoLocation fromFile(@NotNull File file) {
        String path = file.getAbsoluteFile().toURI().getRawPath();
        return new RepoLocation("file://" + path);
    }

    @NotNull
    public static RepoLocation fromUrl(@NotNull SVNURL url) {
        return new RepoLocation(url.toString());
    }

    /** The location of the SVN repository in a local directory; fails when the directory holds none. */
    @NotNull
    public static RepoLocation load(@NotNull File repositoryDir) throws CoreException {
        if (!new File(repositoryDir, "format").isFile() || !new File(repositoryDir, "db").isDirectory()) {
            throw new CoreException("'" + repositoryDir + "' is not an SVN repository");
        }
        return fromFile(repositoryDir);
    }

    @NotNull
    public SVNURL getUrl() throws SVNException {
        return toSvnUrl();
    }

    public boolean isLocal() {
        return url.startsWith("file://");
    }

    /** The local directory of a file:// location. */
    @NotNull
    public File getFile() {
        return new File(java.net.URI.create(url.replace(" ", "%20")).getPath());
    }

    @NotNull
    public SVNURL toSvnUrl() throws SVNException {
        return SVNURL.parseURIEncoded(url);
    }

    /** The URL, or null when it does not parse. */
    @org.jetbrains.annotations.Nullable
    public SVNURL getSVNURL() {
        try {
            return toSvnUrl();
        } catch (SVNException e) {
            return null;
        }
    }

    /** The scheme: "file", "svn", "svn+ssh", "http" or "https". */
    @NotNull
    public String getProtocol() {
        return url.substring(0, Math.max(0, url.indexOf("://")));
    }

    /** The user name given in the URL ("svn+ssh://user@host/..."), or null. */
    @org.jetbrains.annotations.Nullable
    public String getUserName() {
        int start = url.indexOf("://") + 3;
        int slash = url.indexOf('/', start);
        String authority = slash < 0 ? url.substring(start) : url.substring(start, slash);
        int at = authority.lastIndexOf('@');
        return at < 0 ? null : authority.substring(0, at);
    }

    /** The port given in the URL, or -1. */
    public int getPort() {
        SVNURL svnUrl = getSVNURL();
        return svnUrl == null || !svnUrl.hasPort() ? -1 : svnUrl.getPort();
    }

    /** The location of a path below this one; "", "." and "/" give this location. */
    @NotNull
    public RepoLocation appendPath(@NotNull String path) {
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (path.length() == 0 || ".".equals(path)) {
            return this;
        }
        return new RepoLocation(url + "/" + path.replace(" ", "%20"));
    }

    @NotNull
    public RepoLocation resolve(@NotNull String path) {
        return appendPath(path);
    }

    /** The location of a path below this one; the flag tells whether the path is URI-encoded. */
    @NotNull
    public RepoLocation locate(@NotNull String path, boolean encoded) {
        return appendPath(encoded ? java.net.URI.create("x:/" + path.replaceFirst("^/+", "")).getPath().substring(1) : path);
    }

    /** The decoded path part of the URL ("/var/svn/repo/trunk" for file:///var/svn/repo/trunk). */
    @NotNull
    public String getPath() {
        int scheme = url.indexOf("://");
        int slash = url.indexOf('/', scheme + 3);
        String path = slash < 0 ? "" : url.substring(slash);
        try {
            return java.net.URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return path;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RepoLocation && url.equals(((RepoLocation) o).url);
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }

    @Override
    public String toString() {
        return url;
    }
}
