package com.tools.vcs.bridge.core.paths;

import org.eclipse.jgit.util.RawParseUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Turns the raw bytes of a path stored in Git into a path string.
 */
public interface PathDecoder {
    @NotNull
    String decode(@NotNull byte[] rawPath);

    /**
     * Reads paths as UTF-8, falling back to the platform charset for bytes that are not UTF-8, as
     * Git does.
     */
    PathDecoder DEFAULT = new PathDecoder() {
        @NotNull
        public String decode(@NotNull byte[] rawPath) {
            return RawParseUtils.decode(rawPath);
        }
    };
}
