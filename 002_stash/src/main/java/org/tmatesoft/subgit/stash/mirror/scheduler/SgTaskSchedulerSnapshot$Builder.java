package org.tmatesoft.subgit.stash.mirror.scheduler;

import java.util.Map;

/**
 * Builder pattern for {@link SgTaskSchedulerSnapshot} object.
 *
*/
public class SgTaskSchedulerSnapshot$Builder {
    public Map children;

    SgTaskStatus task;
    SgTaskStatus[] pending;
    Object data;
    SgTaskScope scope;
    boolean shutdown;

    /**
     * A null snapshot leaves the builder unchanged.
     */
    public SgTaskSchedulerSnapshot$Builder fromSnapshot(SgTaskSchedulerSnapshot snapshot) {
        if (snapshot == null) {
            return this;
        }

        setScope(snapshot.scope);
        setData(snapshot.data);
        // The array reference is shared with the source snapshot, not copied.
        setPending(snapshot.pending);
        setShutdown(snapshot.shutdown);
        setTask(snapshot.task);
        setChildren(snapshot.children);

        return this;
    }

    public SgTaskSchedulerSnapshot$Builder setChildren(Map children) {
        // An empty map is stored as null, so children is either null or non-empty.
        if (children == null || children.isEmpty()) {
            this.children = null;
        } else {
            this.children = children;
        }
        return this;
    }

    public SgTaskSchedulerSnapshot$Builder setTask(SgTaskStatus task) {
        this.task = task;
        return this;
    }

    public SgTaskSchedulerSnapshot$Builder setPending(SgTaskStatus[] pending) {
        this.pending = pending;
        return this;
    }

    public SgTaskSchedulerSnapshot$Builder setData(Object data) {
        this.data = data;
        return this;
    }

    public SgTaskSchedulerSnapshot$Builder setScope(SgTaskScope scope) {
        this.scope = scope;
        return this;
    }

    public SgTaskSchedulerSnapshot$Builder setShutdown(boolean shutdown) {
        this.shutdown = shutdown;
        return this;
    }

    /**
     * Unset fields give a null scope, an empty pending array and shutdown false. A null scope
     * makes the snapshot's hashCode throw.
     */
    public SgTaskSchedulerSnapshot build() {
        return new SgTaskSchedulerSnapshot(this);
    }
}
