package org.tmatesoft.translator.sync2;

import com.a.a.a.c.a;
import com.a.a.a.c.aF;

import org.jetbrains.annotations.NotNull;

class ProgressFlagListener implements aF {
	/**
	 * One-element arrays, so the caller sees the writes. This class never resets them.
	 */
	final boolean periodicFlag[], anyFlag[];
	final GitLocation loc;
	
	ProgressFlagListener(GitLocation loc, boolean periodicFlag[], boolean anyFlag[]) {
		this.loc = loc;
		this.periodicFlag = periodicFlag;
		this.anyFlag = anyFlag;
	}
	
	public void a(@NotNull com.a.a.a.c.N node, @NotNull a entry, long l) {
		// set on every 128th value
		if((l & 0x7fL) == 0L)
			periodicFlag[0] = true;
		anyFlag[0] = true;
	}
}
