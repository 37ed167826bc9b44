/*
 * Supplies one File on demand through getFile.
 */
package org.tmatesoft.translator.command;

import java.io.File;

public interface FileProvider {

    public File getFile();

}
