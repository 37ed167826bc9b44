/*
 * Reports whether a file can be read, by default by actually opening it.
 */
package org.tmatesoft.subgit.stash.mirror.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SgFileUtil {

    public static boolean isFileExistsAndReadable(File file) {
        if (file == null) {
            return false;
        }
        // Setting this system property to "true" switches to the exists/canRead checks, which also
        // accept readable directories that opening a stream would reject.
        if (!Boolean.getBoolean("org.tmatesoft.subgit.unsafeExists")) {
            try (InputStream is = new FileInputStream(file)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        } else {
            return file.exists() && file.canRead();
        }
    }
}
