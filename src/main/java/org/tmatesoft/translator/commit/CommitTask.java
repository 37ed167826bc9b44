/*
 * Bundles one commit to carry out: its metadata, the target Repository2, the list of
 * ReferenceCommands to apply, and an optional skip revision that replaces the commands in its
 * description. Description and date queries delegate to the metadata. Equality and hash cover
 * metadata, commands and skip revision but not the repository, so two tasks differing only in
 * repository are equal.
 */
package org.tmatesoft.translator.commit;

import com.bridge.core.lib.model.SkipRecord;
import com.bridge.core.lib.translation.SearchOrder;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.graph.Repository2;
import org.tmatesoft.translator.sync2.RepositoryLayout;

public class CommitTask {

    @NotNull
    private final CommitMetadata info;

    @NotNull
    private final Repository2 repository;

    /**
     * Raw list; describeCommands casts each element to ReferenceCommand, so other element types
     * fail there.
     */
    @NotNull
    private final List commands;

    @Nullable
    private final SkipRecord skipRevision;

    public CommitTask(@NotNull CommitMetadata info, @NotNull Repository2 repository, 
            @NotNull List commands, @Nullable SkipRecord skipRevision) {
        this.info = info;
        this.repository = repository;
        this.commands = commands;
        this.skipRevision = skipRevision;
    }

    
    public String describeTarget(@NotNull RepositoryLayout layout) {
    	return info.describeTarget(layout);
    }
    
    
    public String describeAuthor(SearchOrder author) {
        return info.describeAuthor(author);
    }

    
    public Date getDate() {
        return info.getDate();
    }


    @NotNull
    public Repository2 getRepository() {
        return repository;
    }


    @NotNull
    public List getCommands() {
        return commands;
    }

    @Nullable
    public SkipRecord getSkipRevision() {
        return skipRevision;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        CommitTask task = (CommitTask) o;

        if (!commands.equals(task.commands)) {
            return false;
        }
        if (!info.equals(task.info)) {
            return false;
        }

        // Null-safe comparison of the optional skip revision: two nulls match, a single null does
        // not.
        if (skipRevision != null) {
            if (!skipRevision.equals(task.skipRevision)) {
                return false;
            }
        } else {
            if (task.skipRevision != null) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals with the usual 31 multiplier, so equal tasks
        // hash alike.
        int result = info.hashCode();
        result = 31 * result + commands.hashCode();
        result = 31 * result + (skipRevision != null ? skipRevision.hashCode() : 0);
        return result;
    }


    @Override
    public String toString() {
        // Full form, in which each command's text includes its merge-info update.
        return buildDescription(true);
    }


    /**
     * Same as toString but commands are described without their merge-info updates.
     */
    public String toSummary() {
        return buildDescription(false);
    }


    /**
     * A skipped task is described by its skip revision instead of its commands.
     */
    @NotNull
    private String buildDescription(boolean full) {
        StringBuilder sb = new StringBuilder();
        sb.append("CommitTask[");
        sb.append("info=").append(info);
        if (skipRevision != null) {
            sb.append(", skip ").append(skipRevision);
        } else {
            sb.append(", commands=").append(describeCommands(full));
        }
        sb.append(']');
        return sb.toString();
    }


    /**
     * Joins each command's describe output, each followed by ", " including the last; an empty
     * list gives an empty string.
     */
    @NotNull
    private String describeCommands(boolean full) {
        StringBuilder sb = new StringBuilder();
        for (Iterator i = commands.iterator(); i.hasNext();) {
            ReferenceCommand command = (ReferenceCommand) i.next();
            sb.append(command.describe(full)).append(", ");
        }
        return sb.toString();
    }


}
