/*
 * Iterates a first-parent history with a RevWalk. next returns the pending commit after parsing
 * its headers, then parses that commit's first parent as the following one, so the iterator stays
 * one step ahead and ends after a commit with no parents. A null start gives an empty iteration,
 * and read errors come out as CoreException.
 */
package com.bridge.core.lib.translation.history;

import com.shared.lib.core.errors.CoreException;
import lombok.SneakyThrows;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks a commit and its first parents, newest first.
 */
public class HistoryIterator implements Iterator<RevCommit> {

    @NotNull
    private final RevWalk walk;
    @Nullable
    private RevCommit next;

    public HistoryIterator(@NotNull RevWalk walk, @Nullable RevCommit start) {
        this.walk = walk;
        this.next = start;
    }

    public boolean hasNext() {
        return next != null;
    }

    @SneakyThrows
    public RevCommit next() {
        if (next == null) {
            throw new NoSuchElementException();
        }
        RevCommit current = next;
        try {
            walk.parseHeaders(current);
            // Only parent 0 is followed, so the side branches of merge commits are never visited.
            next = current.getParentCount() > 0 ? walk.parseCommit(current.getParent(0)) : null;
        } catch (IOException e) {
            throw CoreException.wrap(e);
        }
        return current;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
