package org.tmatesoft.translator.sync2;

import java.nio.charset.Charset;

import org.jetbrains.annotations.NotNull;

/**
 * The text encoding a translation reads and writes names and messages with.
 */
public final class Environment {

    /** UTF-8, used when the configuration names no encoding. */
    public static final Environment DEFAULT = new Environment("UTF-8");

    @NotNull
    private final String charsetName;

    private Environment(@NotNull String charsetName) {
        this.charsetName = charsetName;
    }

    @NotNull
    public String getCharsetName() {
        return charsetName;
    }

    @NotNull
    public Charset getCharset() {
        return Charset.forName(charsetName);
    }

    @Override
    public String toString() {
        return charsetName;
    }
}
