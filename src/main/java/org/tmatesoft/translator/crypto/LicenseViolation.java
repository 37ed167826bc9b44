/*
 * Immutable pairing of a violation type with a message that is formatted once, at construction.
 * Equality and hashing use both fields, so two violations compare equal whenever their types match
 * and their formatted texts match, whatever arguments produced those texts.
 */
package org.tmatesoft.translator.crypto;

import org.jetbrains.annotations.NotNull;

public class LicenseViolation {
    @NotNull
    private final ViolationType type;

    @NotNull
    private final String message;

    public LicenseViolation(@NotNull ViolationType type, @NotNull String message, Object... args) {
        this.type = type;
        // Formatting runs eagerly even with no arguments, so %% in a template becomes %, and a %
        // with no matching argument throws an IllegalFormatException from the constructor.
        this.message = String.format(message, args);
    }

    @NotNull
    public ViolationType getType() {
        return type;
    }

    @NotNull
    public String getMessage() {
        return message;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LicenseViolation violation = (LicenseViolation) o;

        // Compares the already formatted text, not the template and arguments.
        if (!message.equals(violation.message)) return false;
        if (type != violation.type) return false;

        return true;
    }

    public int hashCode() {
        int result = type.hashCode();
        result = 31 * result + message.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Produces e.g. LicenseViolation[TYPE: text], using the type's own string form.
        StringBuilder s = new StringBuilder();
        s.append("LicenseViolation[");
        s.append(type);
        s.append(": ").append(message);
        s.append(']');
        return s.toString();
    }
}
