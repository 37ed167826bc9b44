/*
 * Raises shared single-element boolean flags as commits are reported. anyFlag is set on every
 * commit, while periodicFlag is set only when the reported counter is a multiple of 128. Neither
 * flag is ever cleared here.
 */
package org.tmatesoft.translator.sync2;

import com.bridge.core.lib.model.RootInfo;
import com.bridge.core.lib.model.SkipRecord;
import com.bridge.core.lib.translation.CommitListener;

import org.jetbrains.annotations.NotNull;

class ProgressFlagListener implements CommitListener {
	final boolean periodicFlag[], anyFlag[];
	final GitLocation loc;
	
	ProgressFlagListener(GitLocation loc, boolean periodicFlag[], boolean anyFlag[]) {
		this.loc = loc;
		this.periodicFlag = periodicFlag;
		this.anyFlag = anyFlag;
	}
	
	/**
	 * (l & 0x7f) is zero for l = 0, 128 and 256, so periodicFlag is raised then, but not for l =
	 * 127 or 129.
	 */
	public void onCommit(@NotNull SkipRecord node, @NotNull RootInfo entry, long l) {
		// set on every 128th value
		if((l & 0x7fL) == 0L)
			periodicFlag[0] = true;
		anyFlag[0] = true;
	}
}
