// Stands in for the SVN library's class FSRepository.
package org.tmatesoft.svn.core.internal.io.fs;

import java.io.File;

import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * A session with a local (file://) repository. Commits and revision property changes run the
 * repository hooks only while hooks are enabled (the default).
 */
public class FSRepository extends SVNRepository {

    private boolean hooksEnabled = true;

    public FSRepository(SVNURL location) {
        super(location);
    }

    public void setHooksEnabled(boolean enabled) {
        this.hooksEnabled = enabled;
    }

    @Override
    public boolean isHooksEnabled() {
        return hooksEnabled;
    }

    /** The repository directory: the location's directory or the nearest parent holding "format" and "db". */
    @Override
    protected File getLocalRepositoryDirectory() {
        for (File dir = getLocation().toFile(); dir != null; dir = dir.getParentFile()) {
            if (new File(dir, "format").isFile() && new File(dir, "db").isDirectory()) {
                return dir;
            }
        }
        return null;
    }
}
