/*
 * Supplies the scheduler with tasks created by type name, per-scope data and child views, hooks
 * around task runs, and the executor name for each scope and type.
 */
package org.tmatesoft.subgit.stash.mirror.scheduler;

public interface SgTaskFactoryService {
    SgTask createTask(SgTaskScheduler scheduler, String type, SgTaskScope scope, long times, Object data);

    Object loadData(SgTaskScope scope);

    Object getChildView(SgTaskScope parent, Object parentData);

    String getBootstrapTaskName();

    String toString(SgTaskScope scope, Object parentData);

    void preRun(SgTask task);

    void postRun(SgTask task);

    boolean isInteresting(SgTaskScope scope, Object data);

    String getExecutorName(SgTaskScope scope, String type);
}
