package org.tmatesoft.translator.command;

import org.tmatesoft.translator.daemon2.DaemonHome;
import org.tmatesoft.translator.sync2.GitRepositoryLayout;

/**
 * Callbacks for a license check: detected layouts and daemon homes plus the validity outcome.
 * EMPTY ignores them.
 */
public interface LicenseListener {

    public static final LicenseListener EMPTY = new EmptyLicenseListener();

    public void onStart();
    public void onStop();

    public void onLayoutDetected(GitRepositoryLayout layout);
    public void onLayoutRemoved(GitRepositoryLayout layout);

    public void onCheck();
    public void onExpired();
    public void onValid();
    public void onInvalid();

    public void onHomeDetected(DaemonHome home);

    public void onFinish();

}
