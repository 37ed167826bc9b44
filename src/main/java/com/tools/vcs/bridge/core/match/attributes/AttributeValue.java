package com.tools.vcs.bridge.core.match.attributes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The value a .gitattributes rule gives an attribute: set ({@code text}), unset ({@code -text}) or a
 * named value ({@code text=auto}).
 */
public final class AttributeValue {
    public static final AttributeValue SET = new AttributeValue(null);
    public static final AttributeValue UNSET = new AttributeValue(null);

    /**
     * A named value. Named values are equal when their text is equal.
     */
    @NotNull
    public static AttributeValue parse(@NotNull String value) {
        return new AttributeValue(value);
    }

    @Nullable
    private final String value;

    private AttributeValue(@Nullable String value) {
        this.value = value;
    }

    /**
     * The text of a named value; null for SET and UNSET.
     */
    @Nullable
    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (value != null && o instanceof AttributeValue && value.equals(((AttributeValue) o).value));
    }

    @Override
    public int hashCode() {
        return value != null ? value.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return this == SET ? "set" : this == UNSET ? "unset" : value;
    }
}
