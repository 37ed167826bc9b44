package org.tmatesoft.subgit.stash.web.admin;

/**
 * Called once when a job is done, whatever its outcome.
 */
abstract class JobDoneListener implements Runnable {

    public abstract void onDone();

    @Override
    public void run() {
        onDone();
    }
}
