// Stands in for the SVN library's class DAVRepository.
package org.tmatesoft.svn.core.internal.io.dav;

import java.io.File;

import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * A session with an http(s):// repository.
 */
public class DAVRepository extends SVNRepository {

    private File spoolLocation;

    public DAVRepository(SVNURL location) {
        super(location);
    }

    /**
     * Directory for spooled server responses. The command-line tools keep responses in memory, so
     * the directory is only remembered.
     */
    public void setSpoolLocation(File spoolLocation) {
        this.spoolLocation = spoolLocation;
    }

    public File getSpoolLocation() {
        return spoolLocation;
    }
}
