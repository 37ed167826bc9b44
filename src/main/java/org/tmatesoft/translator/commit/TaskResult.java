/*
 * Pairs a finished CommitTask with a list of results recorded for it, named svn info. Equality and
 * hash depend on both, so the task's own equality rules apply.
 */
package org.tmatesoft.translator.commit;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TaskResult {

    @NotNull
    private final CommitTask task;
    
    /**
     * Raw list held as given; getSvnInfo returns this same list object, not a copy.
     */
    @NotNull
    private final List svnInfo;

    public TaskResult(CommitTask task, List svnInfo) {
        this.task = task;
        this.svnInfo = svnInfo;
    }

    @NotNull
    public CommitTask getTask() {
        return task;
    }

    @NotNull
    public List getSvnInfo() {
        return svnInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TaskResult that = (TaskResult) o;

        if (!svnInfo.equals(that.svnInfo)) {
            return false;
        }
        if (!task.equals(that.task)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = task.hashCode();
        result = 31 * result + svnInfo.hashCode();
        return result;
    }
    
    @Override
    public String toString() {
        // Prints as TaskResult[task=..., svn info=...] using the task's full toString.
        StringBuilder sb = new StringBuilder();
        sb.append("TaskResult");
        sb.append("[task=").append(task);
        sb.append(", svn info=").append(svnInfo);
        sb.append(']');
        return sb.toString();
    }
}
