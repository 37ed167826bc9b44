/*
 * A TranslatorException that carries several failures. FileOperationStack.runAll throws it when
 * more than one undo action fails.
 */
package org.tmatesoft.translator.command.file;

import java.util.Iterator;
import java.util.List;

import org.tmatesoft.translator.util.TranslatorException;

public class MultipleErrorsException extends TranslatorException {

    private final List errors;

    public MultipleErrorsException(List errors) {
        // The cause is null because no single error caused this one; the full list stays available
        // through getErrors.
        super((Throwable) null, formatMessage(errors));

        this.errors = errors;
    }

    /**
     * Builds a header line followed by each message on its own line. Errors with the messages "a"
     * and "b" give "Multiple errors occurred:\na\nb\n".
     */
    private static String formatMessage(List errors) {
        final StringBuilder builder = new StringBuilder();

        builder.append("Multiple errors occurred:\n");

        for (Iterator i = errors.iterator(); i.hasNext();) {
            final Throwable error = (Throwable) i.next();

            builder.append(error.getMessage());
            builder.append("\n");
        }

        return builder.toString();
    }

    public List getErrors() {
        return errors;
    }
}
