/*
 * Names the two sync directions, each with a fixed hyphenated string, and maps such a string back
 * to its constant.
 */
package org.tmatesoft.translator.sync2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum Direction {
    SVN_TO_GIT("svn-to-git"),
    GIT_TO_SVN("git-to-svn");
    
    private final String name;

    /**
     * Linear, case-sensitive match on the string; returns null for a null or unknown name.
     */
    @Nullable
    public static Direction fromName(@Nullable String name) {
        for (Direction direction : Direction.values()) {
            if (direction.getName().equals(name)) {
                return direction;
            }
        }
        return null;
    }
    
    Direction(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public String getName() {
        return name;
    }
}
