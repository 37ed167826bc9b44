package com.tools.vcs.bridge.core;

import com.bridge.core.lib.model.SkipRecord;

import java.io.IOException;
import java.io.InputStream;

import lombok.SneakyThrows;

import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads blobs from a Git repository.
 */
public class GitUtil {

    /**
     * Opens the content of a blob. With a null reader, the repository's own reader is used.
     */
    @NotNull
    @SneakyThrows(IOException.class)
    public static InputStream openBlobStream(@NotNull Repository repository, @NotNull SkipRecord blobId, @Nullable ObjectReader reader) {
        ObjectLoader loader = reader != null ? reader.open(blobId.getId(), Constants.OBJ_BLOB) : repository.open(blobId.getId(), Constants.OBJ_BLOB);
        return loader.openStream();
    }

    @NotNull
    public static byte[] readBlob(@NotNull Repository repository, @NotNull SkipRecord blobId) throws IOException {
        return repository.open(blobId.getId(), Constants.OBJ_BLOB).getCachedBytes(Integer.MAX_VALUE);
    }

    /**
     * True when the first bytes of the stream hold a NUL byte, as Git decides. The stream is closed
     * afterwards when close is true.
     */
    @SneakyThrows(IOException.class)
    public static boolean isBinary(@NotNull InputStream in, boolean close) {
        try {
            return RawText.isBinary(in);
        } finally {
            if (close) {
                in.close();
            }
        }
    }
}
