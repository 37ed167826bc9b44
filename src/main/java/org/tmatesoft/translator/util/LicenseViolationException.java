/*
 * Carries a list of licence violations and builds its message from a heading plus each violation's
 * message on its own indented line.
 */
package org.tmatesoft.translator.util;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.crypto.LicenseViolation;

/**
 * A licence check failed; the message lists each violation on its own line below the heading.
 */
public class LicenseViolationException extends TranslatorException {

    @NotNull
    private final List violations;

    public LicenseViolationException(@NotNull String heading, @NotNull List violations) {
        // No format arguments reach the superclass, so the built text is used as is and a percent
        // sign in a violation message is kept.
        super((Throwable) null, formatMessage(heading, violations));
        // Keeps the list as it was passed, not a copy.
        this.violations = violations;
    }

    @NotNull
    public List getViolations() {
        return violations;
    }

    @NotNull
    private static String formatMessage(@NotNull String heading, @NotNull List violations) {
        // Heading "H" with messages "A" and "B" gives "H\n  A\n  B"; an empty list gives the
        // heading alone.
        StringBuilder message = new StringBuilder(heading);
        for (Object violation : violations) {
            message.append("\n  ").append(((LicenseViolation) violation).getMessage());
        }
        return message.toString();
    }
}
