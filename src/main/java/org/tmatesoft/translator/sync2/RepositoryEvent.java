/*
 * Event object that wraps a File source and also carries a Direction, a RevisionRecord, a revision
 * number and a SkipRecord, each returned unchanged by a getter.
 */
package org.tmatesoft.translator.sync2;

import java.io.File;
import java.util.EventObject;

import org.jetbrains.annotations.NotNull;
import com.bridge.core.lib.model.RevisionRecord;
import com.bridge.core.lib.model.SkipRecord;

/**
 * The event source is the file location; getOptions returns the Direction given to the
 * constructor.
 */
public class RepositoryEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    
    private @NotNull Direction repository;
    private final @NotNull RevisionRecord type;
    private final long revision;
    private final @NotNull SkipRecord path;

    public RepositoryEvent(File source, @NotNull Direction repository, @NotNull RevisionRecord type, 
            long revision, @NotNull SkipRecord path) {
        // EventObject rejects a null source with IllegalArgumentException, so a File must always
        // be supplied.
        super(source);
        this.repository = repository;
        this.type = type;
        this.revision = revision;
        this.path = path;
    }

    @NotNull
    public Direction getOptions() {
        return repository;
    }

    @NotNull
    public RevisionRecord getNotes() {
        return type;
    }

    /**
     * The revision is returned exactly as passed to the constructor, with no range check, so
     * negative values pass through.
     */
    public long getRevision() {
        return revision;
    }
    
    @NotNull
    public SkipRecord getPath() {
        return path;
    }
    
    public String toString() {
        // The text is the RevisionRecord's toString, then the source path, as in "R, location:
        // /repo" for a RevisionRecord that prints as R.
        StringBuilder buf = new StringBuilder();
        if (type != null) {
            buf.append(type);
            buf.append(", ");
        }
        Object src = getSource();
        if (src != null) {
            buf.append("location: ");
            buf.append(src);
        }
        return buf.toString();
    }
}
