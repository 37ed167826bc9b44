package com.bridge.core.lib.translation;

import org.jetbrains.annotations.NotNull;

/**
 * Name of one SVN remote of a translated repository (the [svn-remote "name"] section of its Git
 * configuration). DEFAULT is the single remote a mirror has.
 */
public final class SectionName {

    public static final SectionName DEFAULT = new SectionName("svn");

    @NotNull
    private final String name;

    private SectionName(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public static SectionName of(@NotNull String name) {
        return DEFAULT.name.equals(name) ? DEFAULT : new SectionName(name);
    }

    @NotNull
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SectionName && name.equals(((SectionName) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
