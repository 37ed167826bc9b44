package org.tmatesoft.translator.protocol;

import org.jetbrains.annotations.NotNull;

/**
 * Kinds of reply packets the daemon sends; each is written on the wire by its lower-case name.
 */
public enum PacketType {
    OK("ok"),
    WARNING("warning"),
    ERROR("error"),
    SKIP("skip"),
    MESSAGE("message"),
    UNKNOWN("unknown");

    private final String wireName;

    PacketType(@NotNull String wireName) {
        this.wireName = wireName;
    }

    @Override
    public String toString() {
        return wireName;
    }
}
