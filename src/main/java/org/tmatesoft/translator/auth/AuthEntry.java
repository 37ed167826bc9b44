package org.tmatesoft.translator.auth;

import org.jetbrains.annotations.NotNull;

/**
 * One "name = value" line of a credentials file.
 */
class AuthEntry {

    @NotNull
    final String name;
    @NotNull
    final String value;

    AuthEntry(@NotNull String name, @NotNull String value) {
        this.name = name;
        this.value = value;
    }
}
