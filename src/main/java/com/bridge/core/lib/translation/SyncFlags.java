/*
 * Immutable set of five switches for what a remote translates besides file contents; the
 * constructor fixes each one and its getter reads it back.
 */
package com.bridge.core.lib.translation;

/**
 * What besides files a remote translates: SVN properties, ignores, attributes, externals and line
 * endings.
 */
public class SyncFlags {

    private final boolean translateProperties;
    private final boolean translateIgnores;
    private final boolean translateAttributes;
    private final boolean translateExternals;
    private final boolean translateEol;

    /**
     * Order matters: all five arguments are booleans, so a swapped pair still compiles.
     */
    public SyncFlags(boolean translateProperties, boolean translateIgnores, boolean translateAttributes,
                     boolean translateExternals, boolean translateEol) {
        this.translateProperties = translateProperties;
        this.translateIgnores = translateIgnores;
        this.translateAttributes = translateAttributes;
        this.translateExternals = translateExternals;
        this.translateEol = translateEol;
    }

    public boolean isTranslateProperties() {
        return translateProperties;
    }

    public boolean isTranslateIgnores() {
        return translateIgnores;
    }

    public boolean isTranslateAttributes() {
        return translateAttributes;
    }

    public boolean isTranslateExternals() {
        return translateExternals;
    }

    /**
     * SyncRequestBuilder also uses this switch to write .gitattributes lines and to convert CRLF
     * files to LF.
     */
    public boolean isTranslateEol() {
        return translateEol;
    }
}
