/*
 * Holds an optional author hint together with the line number it was recorded for, as an immutable
 * pair.
 */
package org.tmatesoft.translator.authors;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.graph.Hint;

public class AuthorLine {

    @Nullable private final Hint author;
    private final int lineNumber;

    public AuthorLine(@Nullable Hint author, int lineNumber) {
        this.author = author;
        this.lineNumber = lineNumber;
    }

    @Nullable
    public Hint getAuthor() {
        return author;
    }

    public int getLineNumber() {
        return lineNumber;
    }
}
