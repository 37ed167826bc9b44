package com.tools.vcs.bridge.core.match.attributes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One attribute of a .gitattributes rule: its name and value.
 */
public final class Attribute {
    @NotNull
    private final String name;
    @Nullable
    private final AttributeValue value;

    /**
     * A null value stands for {@code !name}: the attribute is left unspecified.
     */
    public Attribute(@NotNull String name, @Nullable AttributeValue value) {
        this.name = name;
        this.value = value;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @Nullable
    public AttributeValue getValue() {
        return value;
    }
}
