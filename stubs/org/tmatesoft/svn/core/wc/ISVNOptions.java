// Stands in for the SVN library's interface ISVNOptions.
package org.tmatesoft.svn.core.wc;

import java.io.File;
import java.util.Map;

/**
 * Client options read from a Subversion configuration.
 */
public interface ISVNOptions {

    /**
     * Adds the automatic properties configured for the file's name to target (a new map when
     * null) and returns it; values are strings.
     */
    Map applyAutoProperties(File file, Map target);
}
