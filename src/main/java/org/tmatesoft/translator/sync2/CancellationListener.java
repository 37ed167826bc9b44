/*
 * Adapts a CancellationCheck to the CancellationHandler interface. A CancelledException from the
 * check becomes a SyncCancelledException carrying the same message, and any other exception is
 * rethrown unchanged.
 */
package org.tmatesoft.translator.sync2;

import com.bridge.core.lib.translation.CancellationHandler;
import org.tmatesoft.translator.graph.ChangeKind;

import org.tmatesoft.translator.util.CancelledException;

class CancellationListener implements CancellationHandler {
	final CancellationCheck cancellation;
	final GitLocation loc;
	
	CancellationListener(GitLocation loc, CancellationCheck cancellation) {
		this.loc = loc;
		this.cancellation = cancellation;
	}
	
	/**
	 * Both progress callbacks do nothing, so checkCancelled is the only method here with an
	 * effect.
	 */
	public void progressRange(long l, long l2) {}
	public void progress(long l, String s, boolean flag, ChangeKind k, long l2) {}
	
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
