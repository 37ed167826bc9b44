/*
 * Acts as a CancellationHandler that forwards progress for DEFAULT-kind changes to a
 * ProgressTracker. A CancelledException from the CancellationCheck becomes a
 * SyncCancelledException with the same message, and other exceptions are rethrown unchanged.
 */
package org.tmatesoft.translator.sync2;

import com.bridge.core.lib.translation.CancellationHandler;

import org.tmatesoft.translator.graph.ChangeKind;
import org.tmatesoft.translator.util.CancelledException;

class ProgressTrackingListener implements CancellationHandler {
	final ProgressTracker tracker;
	final CancellationCheck cancellation;
	final GitLocation loc;
	
	ProgressTrackingListener(GitLocation loc, ProgressTracker tracker, CancellationCheck cancellation) {
		this.loc = loc;
		this.tracker = tracker;
		this.cancellation = cancellation;
	}
	
	/**
	 * Range reports are ignored, so the tracker only sees individual progress values.
	 */
	public void progressRange(long l, long l2) {}
	
	/**
	 * Only DEFAULT changes advance the tracker and other kinds are dropped. The first argument is
	 * always 0, and the second is the last value reported here.
	 */
	public void progress(long l, String s, boolean flag, ChangeKind k, long l2) {
		if(k == ChangeKind.DEFAULT)
			tracker.onProgress(0L, l2);
	}
	
	public void checkCancelled() throws com.shared.lib.core.errors.SyncCancelledException {
		try
		{
			cancellation.checkCancelled();
		}
		catch(Exception cancelledexception)
		{
			// CancellationCheck implementations throw CancelledException without declaring it.
			if (!(cancelledexception instanceof CancelledException)) {
				throw cancelledexception;
			}		
			throw new com.shared.lib.core.errors.SyncCancelledException(cancelledexception.getMessage());
		}
	}
}
