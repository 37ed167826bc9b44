package org.tmatesoft.subgit.stash.mirror.scheduler;

/**
 * Fluent builder for {@link SgTaskStatus} object.
 *
*/
public class SgTaskStatus$Builder {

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
    SgTaskStatus$Builder() {
        // setup defaults
        setState(SgTaskState.PENDING);
    }

    public SgTaskStatus$Builder setMessage(String message) {
        this.message = message;
        return this;
    }
    public SgTaskStatus$Builder setScheduled(long scheduled) {
        this.scheduled = scheduled;
        return this;
    }
    public SgTaskStatus$Builder setState(SgTaskState state) {
        this.state = state;
        return this;
    }
    public SgTaskStatus$Builder setName(String name) {
        this.name = name;
        return this;
    }
    public SgTaskStatus$Builder setPercentage(int percentage) {
        this.percentage = percentage;
        return this;
    }
    public SgTaskStatus$Builder setCancellable(boolean cancellable) {
        this.cancellable = cancellable;
        return this;
    }
    public SgTaskStatus$Builder setCompleted(long completed) {
        this.completed = completed;
        return this;
    }
    public SgTaskStatus$Builder setId(long id) {
        this.id = id;
        return this;
    }

    /**
     * Copies all fields from the given status.
     * @param task status to copy from
     * @return current builder for fluent chain calls
     */
    public SgTaskStatus$Builder fromStatus(SgTaskStatus task) {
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
