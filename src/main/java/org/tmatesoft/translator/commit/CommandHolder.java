/*
 * Pairs a ReferenceCommand with the CommitTranslator that owns it and an optional set of paths
 * attached after construction.
 */
package org.tmatesoft.translator.commit;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Holds a reference command together with an optional set of paths.
 */
class CommandHolder {

    private final ReferenceCommand command;

    /**
     * Stays null until setPaths is called, and getPaths returns it as is.
     */
    private Set paths;
    
    final CommitTranslator owner;

    public CommandHolder(CommitTranslator owner, ReferenceCommand command) {
    	this.owner = owner;
        this.command = command;
    }

    @Nullable
    public Set getPaths() {
        return paths;
    }

    public void setPaths(Set paths) {
        this.paths = paths;
    }

    public ReferenceCommand getCommand() {
        return command;
    }
}
