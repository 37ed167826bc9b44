/*
 * Mutable bookkeeping for the sync queue. It holds counts of Git pre-receive and post-receive hook
 * calls and the queued Subversion transaction names. It also keeps the time of the last count
 * change and a one-permit semaphore that marks Git as locked while a push is in flight. The class
 * has no locking of its own; SyncWorker mutates it while holding its own monitor. Before
 * translating, the worker takes a copy; afterwards it subtracts that copy, so events that arrived
 * during translation stay queued.
 */
package org.tmatesoft.translator.daemon;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.log.AppLogger;

class SyncQueueState {

    private int preReceiveCount;
    private int postReceiveCount;
    /**
     * Package-visible so SyncWorker can read its size directly when preparing revision files.
     */
    Set transactions = new HashSet();
    private long lastActivity;
    private Semaphore gitLock;

    @NotNull
    public SyncQueueState withTransactions(@NotNull Collection txns) {
        // Like copy, the clone keeps the counts but has no lock and a zero lastActivity.
        SyncQueueState clone = copy();
        clone.transactions = new HashSet(txns);
        return clone;
    }


    public void bumpPostReceiveCount() {
        //reset
        this.postReceiveCount = preReceiveCount;
        touch();
        AppLogger.getLogger().info("Bumped post-receive count, state: %s", this);
    }

    @NotNull
    public Collection getTransactions() {
        return Collections.unmodifiableCollection(transactions);
    }

    public void incrementPreReceiveCount() {
        // The lock is created and its only permit taken on the first pre-receive of a batch; later
        // pre-receives only raise the count until releaseLockIfIdle clears it.
        if (gitLock == null) {
            gitLock = new Semaphore(1);
            gitLock.acquireUninterruptibly();
            AppLogger.getLogger().info("Acquired git lock on pre-receive, lock: %s", gitLock);
        }
        this.preReceiveCount++;
        touch();
        AppLogger.getLogger().info("Incremented pre-receive count, state: %s", this);
    }
    public void decrementPreReceiveCount() {
        this.preReceiveCount--;
        // The count is clamped so an unmatched decrement cannot make it negative.
        if (preReceiveCount < 0) {
            preReceiveCount = 0;
        }
        touch();
        AppLogger.getLogger().info("Decremented pre-receive count, state: %s", this);
        // Undoing the last pre-receive can leave the state idle, which releases the Git lock.
        releaseLockIfIdle();
    }

    public void incrementPostReceiveCount() {

        //at this moment pre-receive must be fed first
        if (postReceiveCount < preReceiveCount) {
            postReceiveCount++;
            touch();
            AppLogger.getLogger().info("Incremented post-receive count, state: %s", this);
        } else {
            AppLogger.getLogger().info("Ignored request to increment post-receive count, state: %s", this);
        }
    }

    private void touch() {
        lastActivity = System.currentTimeMillis();
    }

    public void addTransaction(@NotNull String revision) {
        transactions.add(revision);
        AppLogger.getLogger().info("Added transaction %s, state: %s", revision, this);
    }

    public boolean hasTransactions() {
        return !transactions.isEmpty();
    }

    public boolean hasPendingWork() {
        boolean pending = !transactions.isEmpty() || postReceiveCount > 0;
        return pending;
    }

    public boolean isIdle() {
        return transactions.isEmpty() && preReceiveCount == 0 && postReceiveCount == 0;
    }

    public boolean isLocked() {
        // The permit is held from lock creation until just before the field is cleared, so
        // tryAcquire normally fails and the state reads as locked whenever a lock exists.
        return gitLock != null && !gitLock.tryAcquire();
    }

    /**
     * @return {@code true} if lock has been released, {@code false} otherwise
     */
    public boolean releaseLockIfIdle() {
        // The lock is released only when no transactions are queued and both counts are zero;
        // releasing also clears the field so the next pre-receive creates a fresh lock.
        if (gitLock != null && isIdle()) {
            gitLock.release();
            preReceiveCount = 0;
            postReceiveCount = 0;
            gitLock = null;
            AppLogger.getLogger().info("Released git lock, state: %s" , this);
            return true;
        }
        return false;
    }

    final boolean isPostReceiveTimedOut() {
        long ts = System.currentTimeMillis();
        long sinceLastPreReceive = ts - lastActivity;
        // Stalled means pre-receives were counted but no post-receive or transaction followed for
        // over 30 s since the last count change. lastActivity moves on every touch, not only on
        // pre-receive.
        boolean postReceiveStalled = transactions.isEmpty() && preReceiveCount > 0 && postReceiveCount == 0 &&
                sinceLastPreReceive > SyncWorker.POST_RECEIVE_TIMEOUT_MS;
        return postReceiveStalled;
    }

    public void subtract(@NotNull SyncQueueState snapshot) {
        // Each translated post-receive completes one pre/post pair, so the snapshot's post count
        // is removed from both counts. For example, state pre 3 post 2 minus snapshot post 2 gives
        // pre 1 post 0. Transactions added after the snapshot remain.
        this.preReceiveCount -= snapshot.postReceiveCount;
        if (preReceiveCount < 0) {
            preReceiveCount = 0;
        }

        this.postReceiveCount -= snapshot.postReceiveCount;
        if (postReceiveCount < 0) {
            postReceiveCount = 0;
        }
        transactions.removeAll(snapshot.transactions);
    }

    @NotNull
    public SyncQueueState copy() {
        // The copy does not carry lastActivity or gitLock, so it never reads as locked and its
        // toString shows time measured from zero.
        SyncQueueState snapshot = new SyncQueueState();
        snapshot.postReceiveCount = this.postReceiveCount;
        snapshot.preReceiveCount = this.preReceiveCount;
        snapshot.transactions.addAll(this.transactions);
        return snapshot;
    }

    @Override
    public String toString() {
        return String.format("Sync queue state: " +
                "preReceivesCount: %s; " +
                "postReceivesCount: %s;" +
                "timeSinceLastPreReceive: %s;" +
                " transactions: %s",
                this.preReceiveCount,
                this.postReceiveCount,
                System.currentTimeMillis() - this.lastActivity,
                this.transactions);
    }
}
