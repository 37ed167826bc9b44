// Stands in for the SVN library's class SVNURL.
package org.tmatesoft.svn.core;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

/**
 * A repository URL (file://, svn://, svn+ssh://, http:// or https://). The path is kept decoded,
 * without a trailing slash; {@link #toString()} gives the encoded form.
 */
public final class SVNURL {

    private static final Pattern URL = Pattern.compile("([a-zA-Z][a-zA-Z0-9+.-]*)://([^/]*)(/.*)?");

    private final String protocol;
    private final String userInfo;
    private final String host;
    private final int port;
    private final boolean explicitPort;
    private final String path;

    private SVNURL(String protocol, String userInfo, String host, int port, boolean explicitPort, String path) {
        this.protocol = protocol;
        this.userInfo = userInfo;
        this.host = host;
        this.port = port;
        this.explicitPort = explicitPort;
        this.path = path;
    }

    @NotNull
    public static SVNURL parseURIEncoded(String url) throws SVNException {
        return parse(url, true);
    }

    @NotNull
    public static SVNURL parseURIDecoded(String url) throws SVNException {
        return parse(url, false);
    }

    @NotNull
    public static SVNURL fromFile(@NotNull File file) throws SVNException {
        String path = file.getAbsoluteFile().toURI().getPath();
        return new SVNURL("file", null, "", 0, false, canonicalPath(path));
    }

    @NotNull
    private static SVNURL parse(String url, boolean encoded) throws SVNException {
        Matcher matcher = url == null ? null : URL.matcher(url.trim());
        if (matcher == null || !matcher.matches()) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.BAD_URL, "Malformed URL '" + url + "'"));
        }
        String protocol = matcher.group(1).toLowerCase();
        if (!"file".equals(protocol) && !"http".equals(protocol) && !"https".equals(protocol)
                && !"svn".equals(protocol) && !protocol.startsWith("svn+")) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.BAD_URL, "URL protocol is not supported '" + url + "'"));
        }
        String authority = matcher.group(2);
        String userInfo = null;
        int at = authority.lastIndexOf('@');
        if (at >= 0) {
            userInfo = authority.substring(0, at);
            authority = authority.substring(at + 1);
        }
        String host = authority;
        int port = defaultPort(protocol);
        boolean explicitPort = false;
        int colon = authority.lastIndexOf(':');
        if (colon >= 0 && authority.indexOf(']') < colon) {
            host = authority.substring(0, colon);
            try {
                port = Integer.parseInt(authority.substring(colon + 1));
                explicitPort = true;
            } catch (NumberFormatException e) {
                throw new SVNException(SVNErrorMessage.create(SVNErrorCode.BAD_URL, "Malformed URL '" + url + "'"));
            }
        }
        String path = matcher.group(3) == null ? "" : matcher.group(3);
        if (encoded) {
            path = SVNEncodingUtil.uriDecode(path);
        }
        return new SVNURL(protocol, userInfo, host.toLowerCase(), port, explicitPort, canonicalPath(path));
    }

    private static String canonicalPath(String path) {
        path = path.replaceAll("/+", "/");
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return "/".equals(path) ? "" : path;
    }

    private static int defaultPort(String protocol) {
        if ("http".equals(protocol)) {
            return 80;
        } else if ("https".equals(protocol)) {
            return 443;
        } else if ("svn".equals(protocol)) {
            return 3690;
        } else if (protocol.startsWith("svn+")) {
            return 22;
        }
        return 0;
    }

    /** Returns this URL with the (decoded or encoded) path segment appended. */
    @NotNull
    public SVNURL appendPath(@Nullable String segment, boolean uriEncoded) {
        if (segment == null || segment.length() == 0) {
            return this;
        }
        String decoded = uriEncoded ? SVNEncodingUtil.uriDecode(segment) : segment;
        return new SVNURL(protocol, userInfo, host, port, explicitPort, canonicalPath(path + "/" + decoded));
    }

    /** Returns this URL without its last path segment. */
    @NotNull
    public SVNURL removePathTail() {
        return new SVNURL(protocol, userInfo, host, port, explicitPort, canonicalPath(SVNPathUtil.removeTail(path)));
    }

    public String getProtocol() {
        return protocol;
    }

    public String getUserInfo() {
        return userInfo;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean hasPort() {
        return explicitPort;
    }

    /** The decoded path, e.g. "/repos/my project"; "" for the server root. */
    public String getPath() {
        return path;
    }

    public String getURIEncodedPath() {
        return SVNEncodingUtil.uriEncode(path);
    }

    /** The local directory of a file:// URL. */
    @NotNull
    public File toFile() {
        return new File(path.matches("/[A-Za-z]:.*") ? path.substring(1) : path);
    }

    public String toDecodedString() {
        return prefix() + path;
    }

    private String prefix() {
        return protocol + "://" + (userInfo != null ? userInfo + "@" : "") + host + (explicitPort ? ":" + port : "");
    }

    @Override
    public String toString() {
        return prefix() + getURIEncodedPath();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SVNURL && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
