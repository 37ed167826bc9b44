/*
 * Null-tolerant release helpers for JGit readers, inserters, RevWalks and TreeWalks, for finally
 * blocks where the object may never have been created. Each overload calls release() only when its
 * argument is not null.
 */
package com.gitsvn.core.engine.common;

import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.jetbrains.annotations.Nullable;

/**
 * Releases the Git readers, inserters and walks that hold pack files and caches open; null is
 * ignored.
 */
public class ResourceUtil {

    private ResourceUtil() {
    }

    public static void release(@Nullable ObjectReader reader) {
        if (reader != null) {
            reader.release();
        }
    }

    public static void release(@Nullable ObjectInserter inserter) {
        if (inserter != null) {
            inserter.release();
        }
    }

    public static void release(@Nullable RevWalk walk) {
        if (walk != null) {
            walk.release();
        }
    }

    public static void release(@Nullable TreeWalk walk) {
        if (walk != null) {
            walk.release();
        }
    }
}
