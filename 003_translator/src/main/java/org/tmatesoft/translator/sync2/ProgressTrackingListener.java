package org.tmatesoft.translator.sync2;

import com.a.a.a.c.aM;

import org.tmatesoft.translator.graph.ChangeKind;
import org.tmatesoft.translator.util.CancelledException;

class ProgressTrackingListener implements aM {
	final ProgressTracker tracker;
	final CancellationCheck cancellation;
	final GitLocation loc;
	
	ProgressTrackingListener(GitLocation loc, ProgressTracker tracker, CancellationCheck cancellation) {
		this.loc = loc;
		this.tracker = tracker;
		this.cancellation = cancellation;
	}
	
	public void a(long l, long l2) {}
	
	public void a(long l, String s, boolean flag, com.a.a.a.c.Q k, long l2) {
		// Only DEFAULT-kind reports move the tracker, matched by identity; other kinds are
		// ignored.
		if(k == ChangeKind.DEFAULT)
			tracker.update(0L, l2);
	}
	
	/**
	 * Turns CancelledException into e with its message only.
	 */
	public void a() {
		try
		{
			cancellation.checkCancelled();
		}
		catch(CancelledException cancelledexception)
		{		
			throw new com.shared.lib.core.errors.SyncCancelledException(cancelledexception.getMessage());
		}
	}
}
