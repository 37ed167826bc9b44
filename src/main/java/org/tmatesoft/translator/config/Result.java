package org.tmatesoft.translator.config;

import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * One contribution to a ResultCollector: a list of items.
 */
public interface Result {

    @NotNull
    List getItems();

    boolean hasItems();
}
