// Stands in for the SVN library's class SVNDiffWindow.
package org.tmatesoft.svn.core.io.diff;

/**
 * A piece of a file's new text sent through {@code ISVNEditor.textDeltaChunk}. This stand-in
 * carries full text only: the target is the concatenation of the windows' data and of what is
 * written to the streams the editor returns for them.
 */
public class SVNDiffWindow {

    private final byte[] newData;

    public SVNDiffWindow(byte[] newData) {
        this.newData = newData == null ? new byte[0] : newData.clone();
    }

    public byte[] getNewData() {
        return newData.clone();
    }

    public int getNewDataLength() {
        return newData.length;
    }
}
