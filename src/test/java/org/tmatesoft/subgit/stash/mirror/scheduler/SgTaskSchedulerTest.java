/*
 * Exercises the task scheduler with a stub factory and a stub task kept in this test. The
 * factory's loadData returns the string "state", or throws while the unreadable flag is set. The
 * task adds to a shared counter when it runs, and applies only when its name is "work" and its
 * data is "state". Each test schedules tasks on a project scope and waits up to ten seconds for a
 * final state. It then uses the counter to tell a task that ran from one that did not. setUp
 * builds a scheduler over a temporary home, and tearDown shuts it down.
 */
package org.tmatesoft.subgit.stash.mirror.scheduler;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.example.host.services.HostApplication;
import org.example.host.services.HostEvents;
import org.example.host.services.HostRepositories;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorScope;
import org.tmatesoft.subgit.stash.mirror.util.SgLoggerFactory;

import static org.junit.Assert.assertEquals;

public class SgTaskSchedulerTest {

    /**
     * Counts calls to Task.run. It is atomic because run may be called off the test thread, and
     * the test reads it after waitForCompletion returns.
     */
    private final AtomicInteger runs = new AtomicInteger();
    /**
     * Written by the test thread and read in loadData, which the scheduler calls, so volatile
     * makes the change visible there.
     */
    private volatile boolean unreadable;
    private SgTaskScheduler scheduler;

    @Before
    public void setUp() throws Exception {
        File home = Files.createTempDirectory("sgscheduler").toFile();
        HostRepositories repositories = new HostRepositories(new File(home, "repositories"), new HostEvents());
        SgLoggerFactory loggers = new SgLoggerFactory(new HostApplication(home, "http://localhost:7990", repositories), repositories);
        scheduler = new SgTaskScheduler(loggers, new Factory());
    }

    @After
    public void tearDown() {
        scheduler.shutdown();
    }

    /**
     * A scheduled task runs once on the scope's state and succeeds; one that does not apply to the
     * state is rejected without running.
     */
    @Test
    public void runsApplicableTasksAndRejectsOthers() {
        SgMirrorScope scope = SgMirrorScope.forProjectId(1);

        // The task gets time -1 and null data, and the factory ignores the data; waitForCompletion
        // bounds the wait at ten seconds.
        SgTask task = scheduler.schedule(scope, "work", -1, null);
        assertEquals(SgTaskState.SUCCESS, task.waitForCompletion(10000));
        assertEquals(1, runs.get());

        // The loaded data is still "state", but the name is not "work", so isApplicableFor returns
        // false; the counter staying at 1 shows run was never called.
        SgTask rejected = scheduler.schedule(scope, "other-state", -1, null);
        assertEquals(SgTaskState.REJECTED, rejected.waitForCompletion(10000));
        assertEquals(1, runs.get());
    }

    /** A task whose scope's state cannot be loaded fails without running on the state loaded before. */
    @Test
    public void failsTaskWhoseStateCannotBeLoaded() {
        SgMirrorScope scope = SgMirrorScope.forProjectId(1);
        assertEquals(SgTaskState.SUCCESS, scheduler.schedule(scope, "work", -1, null).waitForCompletion(10000));

        // The flag is flipped only after a successful load, so the scheduler already has state
        // from before; the next task must fail rather than run on it, and the counter stays at 1.
        unreadable = true;
        assertEquals(SgTaskState.FAILED, scheduler.schedule(scope, "work", -1, null).waitForCompletion(10000));
        assertEquals(1, runs.get());
    }

    /**
     * Both the name and the data decide applicability, so one stub covers both the runnable case
     * and the rejected case.
     */
    private class Task extends SgTask<String, SgTaskScope> {
        Task(SgTaskScheduler scheduler, String name, SgTaskScope scope, long timeToRun) {
            super(scheduler, name, scope, timeToRun, null);
        }

        @Override
        public boolean isApplicableFor(String data) {
            // For example, name "work" with data "state" gives true, while name "other-state" with
            // data "state" gives false.
            return "work".equals(getName()) && "state".equals(data);
        }

        @Override
        public void run(String data) {
            runs.incrementAndGet();
        }

        @Override
        public void postRun(String data) {
        }

        @Override
        public void rollback(String data) {
        }

        @Override
        protected String formatErrorMessage(String message) {
            return message;
        }
    }

    private class Factory implements SgTaskFactoryService {
        public SgTask createTask(SgTaskScheduler scheduler, String type, SgTaskScope scope, long time, Object data) {
            // The type string becomes the task's name, which isApplicableFor tests; the time is
            // passed on, and the data argument is dropped.
            return new Task(scheduler, type, scope, time);
        }

        /**
         * Called by the scheduler to get the scope's state; throwing here is how the failed-load
         * case is produced.
         */
        public Object loadData(SgTaskScope scope) {
            if (unreadable) {
                throw new IllegalStateException("state cannot be read");
            }
            return "state";
        }

        public Object getChildView(SgTaskScope parent, Object parentData) {
            return null;
        }

        public String getBootstrapTaskName() {
            return "bootstrap";
        }

        public String toString(SgTaskScope scope, Object data) {
            return String.valueOf(data);
        }

        public void preRun(SgTask task) {
        }

        public void postRun(SgTask task) {
        }

        public boolean isInteresting(SgTaskScope scope, Object data) {
            return true;
        }

        /**
         * Every task type goes to the one executor named "core".
         */
        public String getExecutorName(SgTaskScope scope, String type) {
            return "core";
        }
    }
}
