package org.tmatesoft.subgit.stash.mirror.scheduler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Immutable status of a task, used to reflect its progress.
 *
 * <p>
 * Attributes
 * <ul>
 *     <li>{@link #name} to write friendly name or description of task.</li>
 *     <li>{@link #id} of the task.</li>
 *     <li>{@link #message} field to report any particular message during task lifetime.</li>
 *     <li>{@link #percentage} of execution.</li>
 *     <li>{@link #cancellable} flag that tells whether task could be cancelled at the moment.</li>
 *     <li>{@link #completed} completion mark.</li>
 *     <li>{@link #scheduled} points at time when task was scheduled.</li>
 *     <li>{@link #state} current {@link SgTaskState}.</li>
 * </ul>
 *
 * <p>
 * This class used in {@link SgTaskSchedulerSnapshot} object.
 *
 * @see SgTaskState state description
 *
*/
public class SgTaskStatus {

    /** Message that has a human representation. */
    @Nullable
    final String message;
    /** Human-friendly name of task. */
    @NotNull
    final String name;
    /** Current state. */
    @NotNull
    final SgTaskState state;
    /** Task execution percentage. */
    final int percentage;
    /** Flag that is true if task could be cancelled. */
    final boolean cancellable;
    /** Completion mark. */
    final long completed;
    /** Time when task was scheduled. */
    final long scheduled;
    /** Task identifier. */
    final long id;

    /**
     * Nothing is validated here. name and state must be set because hashCode and equals
     * dereference both.
     */
    SgTaskStatus(Builder builder) {
        this.id = builder.id;
        this.message = builder.message;
        this.name = builder.name;
        this.state = builder.state;
        this.percentage = builder.percentage;
        this.cancellable = builder.cancellable;
        this.completed = builder.completed;
        this.scheduled = builder.scheduled;
    }

    public long getId() {
        return id;
    }
    @Nullable
    public String getMessage() {
        return message;
    }
    @NotNull
    public SgTaskState getState() {
        return state;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (cancellable ? 1231 : 1237);
        result = prime * result + ((message == null) ? 0 : message.hashCode());
        // The long sum is truncated to its low 32 bits. So ids that differ by 2^32, such as 1 and
        // 4294967297, contribute the same value.
        result = (int) (prime * result + id);
        result = prime * result + percentage;
        result = (int) (prime * result + completed);
        result = (int) (prime * result + scheduled);
        result = prime * result + state.hashCode();
        result = prime * result + name.hashCode();
        return result;
    }

    /**
     * Compares every field that hashCode uses, keeping the two consistent. A change in percentage
     * alone makes two statuses unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SgTaskStatus other = (SgTaskStatus) obj;
        if (id != other.id)
            return false;
        if (cancellable != other.cancellable)
            return false;
        if (message == null) {
            if (other.message != null)
                return false;
        } else if (!message.equals(other.message))
            return false;
        if (percentage != other.percentage)
            return false;
        if (completed != other.completed)
            return false;
        if (scheduled != other.scheduled)
            return false;
        if (state != other.state)
            return false;
        if (!name.equals(other.name))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Only name and state are shown. Equal strings do not imply equal statuses.
        return String.format("%s (%s)", name, state);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Fluent builder for {@link SgTaskStatus} object.
     *
    */
    public static class Builder {

        String message;
        String name;
        SgTaskState state;

        int percentage;
        boolean cancellable;
        long completed;
        long scheduled;
        long id;

        /**
         * state defaults to PENDING. Numbers start at 0, cancellable at false, and message and name at
         * null.
         */
        Builder() {
            // setup defaults
            setState(SgTaskState.PENDING);
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }
        public Builder setScheduled(long scheduled) {
            this.scheduled = scheduled;
            return this;
        }
        public Builder setState(SgTaskState state) {
            this.state = state;
            return this;
        }
        public Builder setName(String name) {
            this.name = name;
            return this;
        }
        public Builder setPercentage(int percentage) {
            this.percentage = percentage;
            return this;
        }
        public Builder setCancellable(boolean cancellable) {
            this.cancellable = cancellable;
            return this;
        }
        public Builder setCompleted(long completed) {
            this.completed = completed;
            return this;
        }
        public Builder setId(long id) {
            this.id = id;
            return this;
        }

        /**
         * Copies all fields from the given status.
         * @param task status to copy from
         * @return current builder for fluent chain calls
         */
        public Builder fromStatus(SgTaskStatus task) {
            setMessage(task.message);
            setState(task.state);
            setPercentage(task.percentage);
            setCancellable(task.cancellable);
            setName(task.name);
            setId(task.id);
            setCompleted(task.completed);
            setScheduled(task.scheduled);
            return this;
        }

        /**
         * Nothing is checked here. A status built without a name throws from hashCode and equals.
         */
        public SgTaskStatus build() {
            return new SgTaskStatus(this);
        }

    }
}
