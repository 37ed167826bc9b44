/*
 * Plain TranslatorException subtype built from a message and its format arguments.
 */
package org.tmatesoft.translator.util;

public class TranslatorMessageException extends TranslatorException {

    public TranslatorMessageException(String message, Object... args) {
        super(message, args);
    }

}
