/*
 * Hands out staggered start times for scheduled bootstrap work, so tasks sharing one instance
 * start one interval apart.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import java.util.concurrent.atomic.AtomicLong;

import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettings;
import org.tmatesoft.subgit.stash.mirror.util.SgSchedulerOptions;

public class SgBootstrapSchedule {

    private final AtomicLong time = new AtomicLong(0);

    public static SgBootstrapSchedule scheduled() {
        return new SgBootstrapSchedule();
    }

    private SgBootstrapSchedule() {
        // do nothing
    }

    /**
     * Zero marks "not started", and synchronized makes the check and set atomic. Options are in
     * seconds, hence the factor of 1000. With delay 60 and interval 10, the first call returns
     * now+60000 ms, the next now+70000, then now+80000.
     */
    public synchronized long nextTime(SgSettings userSettings) {
        SgSchedulerOptions options = userSettings.get(SgMirrorOption.SCHEDULER_OPTIONS);

        if (time.get() == 0) {
            long currentTime = System.currentTimeMillis();
            time.set(currentTime + options.getInitialDelay() * 1000);
        }

        return time.getAndAdd(options.getInitialInterval() * 1000);
    }

}
