/*
 * Walks a SyncQueueState through the counter changes of one push. Pre-receive takes the lock,
 * post-receive adds pending work, and subtracting an earlier copy removes that work so
 * releaseLockIfIdle can succeed. A pre-receive undone by its decrement leaves the state unlocked
 * and idle.
 */
package org.tmatesoft.translator.daemon;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A Git push holds the queue's lock from pre-receive until its post-receive has been translated;
 * Subversion commits wait for it.
 */
public class SyncQueueStateTest {

    @Test
    public void pushHoldsLockUntilTranslated() {
        SyncQueueState state = new SyncQueueState();
        state.incrementPreReceiveCount();
        assertTrue(state.isLocked());
        assertFalse(state.hasPendingWork());

        state.incrementPostReceiveCount();
        assertTrue(state.hasPendingWork());
        // The copy records the counts handled in one pass; subtract later removes exactly what it
        // counted.
        SyncQueueState snapshot = state.copy();
        // The release is refused while post-receive work is pending, so the lock stays held.
        assertFalse(state.releaseLockIfIdle());

        state.subtract(snapshot);
        assertTrue(state.isIdle());
        // Once the pending counts are back to zero, the release succeeds and unlocks.
        assertTrue(state.releaseLockIfIdle());
        assertFalse(state.isLocked());
    }

    @Test
    public void rejectedPushReleasesLock() {
        SyncQueueState state = new SyncQueueState();
        state.incrementPreReceiveCount();
        state.decrementPreReceiveCount();
        assertFalse(state.isLocked());
        assertTrue(state.isIdle());
    }
}
