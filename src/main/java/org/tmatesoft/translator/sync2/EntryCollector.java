/*
 * Appends a ChangeEntry, built from the four values of each onChange callback, to the list given
 * at construction, so that list grows in the order the scanner reports changes.
 */
package org.tmatesoft.translator.sync2;

import com.bridge.core.lib.translation.RevisionScanner;

import java.util.List;

import org.jetbrains.annotations.NotNull;

class EntryCollector implements RevisionScanner.Listener {
	final List entries;
	final GitLocation loc;
	
	EntryCollector(GitLocation loc, List entries) {
		this.loc = loc;
		this.entries = entries;
	}
	
	@Override
	public void onChange(@NotNull String s, long l, String s2, long l2) {
		entries.add(new ChangeEntry(s, l, s2, l2));
	}
}
