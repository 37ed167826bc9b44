package org.tmatesoft.subgit.stash.mirror.scheduler;

import java.util.concurrent.ThreadFactory;

import org.jetbrains.annotations.NotNull;

/**
 * Simple custom {@link ThreadFactory} implementation
 * which names daemon threads after the executor they belong to.
 *
*/
class SgTaskScheduler$TrackingThreadFactory implements ThreadFactory {

    private final String executorName;

    SgTaskScheduler$TrackingThreadFactory(String executorName) {
        this.executorName = executorName;
    }

    @Override
    public Thread newThread(@NotNull Runnable r) {
        final Thread thread = new Thread(r);
        // The suffix is hashCode() % 1000 padded to three digits, so 123456 gives "sg:name-456".
        // Names may repeat.
        thread.setName(String.format("sg:%s-%03d", executorName, thread.hashCode() % 1000));
        // Daemon threads do not keep the JVM alive at exit.
        thread.setDaemon(true);
        return thread;
    }
}
