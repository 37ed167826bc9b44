package org.tmatesoft.translator.sync2;

import com.a.a.a.c.aM;

import org.tmatesoft.translator.util.CancelledException;

/**
 * Cancellation check only; the two progress callbacks are no-ops.
 */
class CancellationListener implements aM {
	final CancellationCheck cancellation;
	final GitLocation loc;
	
	CancellationListener(GitLocation loc, CancellationCheck cancellation) {
		this.loc = loc;
		this.cancellation = cancellation;
	}
	
	public void a(long l, long l2) {}
	public void a(long l, String s, boolean flag, com.a.a.a.c.Q k, long l2) {}
	
	public void a() {
		try
		{
			cancellation.checkCancelled();
		}
		catch(CancelledException cancelledexception)
		{		
			// The callback cannot throw CancelledException, so only its message is carried on in
			// e; the original exception is not attached.
			throw new com.shared.lib.core.errors.SyncCancelledException(cancelledexception.getMessage());
		}
	}
}
