/*
 * Holds one state of a task scheduler as an immutable value, so successive states can be compared
 * with equals. Snapshots are made through the nested Builder. A caller usually starts with
 * fromSnapshot on the previous state, changes a few fields, then calls build. Equality and hashing
 * cover scope, data, task, pending and shutdown but never children.
 */
package org.tmatesoft.subgit.stash.mirror.scheduler;

import java.util.Arrays;
import java.util.Map;

/**
* @see SgTaskScheduler.State
 * @see SgTaskScheduler
*/
public class SgTaskSchedulerSnapshot {

    /**
     * Not used by equals, hashCode or toString, so two snapshots differing only in children
     * compare equal. When set through setChildren, an empty map is stored as null.
     */
    final Map children;
    final SgTaskStatus[] pending;
    final SgTaskStatus task;
    final Object data;
    final SgTaskScope scope;
    final boolean shutdown;

    // immutable, so states could be compared simply by comparing snapshots
    SgTaskSchedulerSnapshot(Builder builder) {
        this.scope = builder.scope;
        this.task = builder.task;
        this.data = builder.data;
        // Normalising null to an empty array makes a snapshot built without pending equal to one
        // built with new SgTaskStatus[0], since Arrays.equals(null, new SgTaskStatus[0]) would be
        // false.
        this.pending = builder.pending != null? builder.pending: new SgTaskStatus[0];
        this.shutdown = builder.shutdown;
        this.children = builder.children;
    }

    public SgTaskScope getScope() {
        return scope;
    }
    public SgTaskStatus getTask() {
        return task;
    }
    public Object getData() {
        return data;
    }
    public boolean isShutdown() {
        return shutdown;
    }
    public SgTaskStatus[] getPending() {
        return pending;
    }
    public Map getChildren() {
        return children;
    }

    @Override
    public int hashCode() {
        // Needs a non-null scope. Data and task use identity hashes to match the reference
        // comparisons in equals.
        int result = 17 * scope.hashCode();
        result += 31 * System.identityHashCode(data);
        result += 53 * System.identityHashCode(task);
        result += 1371 * Arrays.hashCode(pending);
        result += shutdown ? 1371 : 1370;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;

        SgTaskSchedulerSnapshot other = (SgTaskSchedulerSnapshot) obj;

        // Pending entries are compared element by element with SgTaskStatus.equals, while scope,
        // data and task must be the very same objects.
        if (!Arrays.equals(pending, other.pending)) return false;
        if (scope != other.scope) return false;
        if (shutdown != other.shutdown) return false;
        if (data != other.data) return false;
        if (task != other.task) return false;

        return true;
    }

    @Override
    public String toString() {
        return String.format("[%s] %s (%s, %s)", scope, data, task, Arrays.toString(pending));
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder pattern for {@link SgTaskSchedulerSnapshot} object.
     *
    */
    public static class Builder {
        public Map children;

        SgTaskStatus task;
        SgTaskStatus[] pending;
        Object data;
        SgTaskScope scope;
        boolean shutdown;

        /**
         * A null snapshot leaves the builder as it is, so building from no previous state gives
         * default values.
         */
        public Builder fromSnapshot(SgTaskSchedulerSnapshot snapshot) {
            if (snapshot == null) {
                return this;
            }

            setScope(snapshot.scope);
            setData(snapshot.data);
            setPending(snapshot.pending);
            setShutdown(snapshot.shutdown);
            setTask(snapshot.task);
            setChildren(snapshot.children);

            return this;
        }

        public Builder setChildren(Map children) {
            // Empty maps are stored as null, so getChildren returns either null or a non-empty
            // map.
            if (children == null || children.isEmpty()) {
                this.children = null;
            } else {
                this.children = children;
            }
            return this;
        }

        public Builder setTask(SgTaskStatus task) {
            this.task = task;
            return this;
        }

        public Builder setPending(SgTaskStatus[] pending) {
            this.pending = pending;
            return this;
        }

        public Builder setData(Object data) {
            this.data = data;
            return this;
        }

        public Builder setScope(SgTaskScope scope) {
            this.scope = scope;
            return this;
        }

        public Builder setShutdown(boolean shutdown) {
            this.shutdown = shutdown;
            return this;
        }

        public SgTaskSchedulerSnapshot build() {
            return new SgTaskSchedulerSnapshot(this);
        }
    }
}
