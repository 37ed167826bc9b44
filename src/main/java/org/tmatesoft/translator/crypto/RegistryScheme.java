/*
 * Represents a URL scheme as a plain string prefix. matches is a case-sensitive startsWith test,
 * and stripPrefix removes the prefix when present, otherwise returning the input unchanged.
 * createUrl combines the two to build a RegistryUrl holding the remainder and rejects input
 * without the prefix. Equality, hashing and toString depend only on the prefix, so separately
 * built schemes with the same prefix are interchangeable.
 */
package org.tmatesoft.translator.crypto;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.util.TranslatorException;

public class RegistryScheme {
    private final String prefix;

    public RegistryScheme(String prefix) {
        this.prefix = prefix;
    }

    public boolean matches(@NotNull String url) {
        return url.startsWith(prefix);
    }

    @NotNull
    public RegistryUrl createUrl(@NotNull String url) throws TranslatorException {
        if (!matches(url)) {
            throw TranslatorException.create("Invalid registry scheme '%s'", url);
        }

        return new RegistryUrl(this, stripPrefix(url));
    }

    public String stripPrefix(@NotNull String url) {
        if (matches(url)) {
            return url.substring(prefix.length());
        }
        return url;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RegistryScheme that = (RegistryScheme) o;

        // Null-safe prefix comparison; two schemes built with null prefixes are equal.
        if (prefix != null ? !prefix.equals(that.prefix) : that.prefix != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = prefix != null ? prefix.hashCode() : 0;
        return result;
    }

    @Override
    public String toString() {
        return prefix;
    }
}
