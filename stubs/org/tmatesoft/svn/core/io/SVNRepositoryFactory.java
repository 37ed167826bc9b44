// Stands in for the SVN library's class SVNRepositoryFactory.
package org.tmatesoft.svn.core.io;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepository;
import org.tmatesoft.svn.core.internal.io.fs.FSRepository;

/**
 * Opens sessions and creates local repositories.
 */
public class SVNRepositoryFactory {

    /**
     * A session at the URL: an FSRepository for file://, a DAVRepository for http(s):// and a
     * plain session for svn:// and svn+xxx://. No connection is made yet.
     */
    @NotNull
    public static SVNRepository create(@NotNull SVNURL url) throws SVNException {
        String protocol = url.getProtocol();
        if ("file".equals(protocol)) {
            return new FSRepository(url);
        } else if ("http".equals(protocol) || "https".equals(protocol)) {
            return new DAVRepository(url);
        }
        return new SVNRepository(url);
    }

    /**
     * Creates an FSFS repository in the directory with svnadmin and returns its file:// URL; an
     * existing repository is kept unless force is set. enableRevisionProperties installs a
     * pre-revprop-change hook that allows every change.
     */
    @NotNull
    public static SVNURL createLocalRepository(@NotNull File path, boolean enableRevisionProperties, boolean force) throws SVNException {
        if (force || !new File(path, "format").isFile()) {
            List<String> command = SVNRepository.command("svnadmin", "create", path.getAbsolutePath());
            SVNRepository.check(SVNCommandLine.run(command, null, null, null));
        }
        if (enableRevisionProperties) {
            File hook = new File(path, "hooks/pre-revprop-change");
            try {
                java.nio.file.Files.write(hook.toPath(), "#!/bin/sh\nexit 0\n".getBytes("US-ASCII"));
            } catch (java.io.IOException e) {
                throw new SVNException(org.tmatesoft.svn.core.SVNErrorMessage.create(
                        org.tmatesoft.svn.core.SVNErrorCode.IO_ERROR, e), e);
            }
            hook.setExecutable(true, false);
        }
        return SVNURL.fromFile(path);
    }
}
