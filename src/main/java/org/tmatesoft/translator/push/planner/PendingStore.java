package org.tmatesoft.translator.push.planner;

import java.util.LinkedList;
import java.util.List;

import org.tmatesoft.translator.commit.CommitTask;

/**
 * Tasks planned ahead, handed out one at a time in order.
 */
public class PendingStore {

    private final LinkedList<CommitTask> tasks = new LinkedList<CommitTask>();

    /**
     * True while the store waits for new tasks, that is when it holds none.
     */
    public boolean isEmpty() {
        return tasks.isEmpty();
    }

    public void put(List tasks) {
        this.tasks.addAll(tasks);
    }

    public CommitTask take() {
        return tasks.poll();
    }
}
