/*
 * Holds the ref indexes from before and after an operation, plus a list of changes. hasChanges
 * compares only the two indexes with equals, ignoring the list, and getDiff computes a new RefDiff
 * on each call.
 */
package org.tmatesoft.translator.sync2;

import java.util.List;

import org.tmatesoft.translator.graph.RefDiff;
import org.tmatesoft.translator.graph.RefIndex;

public class RepositoryDiff {
	
	private final RefIndex before;
	private final RefIndex after;
	private final List changes;
	
	public RepositoryDiff(RefIndex before, RefIndex after, List changes) {
		this.before = before;
		this.after = after;
		this.changes = changes;
	}
	
	public RefIndex getBefore() {
		return before;
	}
	
	public RefIndex getAfter() {
		return after;
	}
	
	public List getChanges() {
		return changes;
	}
	
	public boolean hasChanges() {
		return !before.equals(after);
	}
	
	public RefDiff getDiff() {
		return RefDiff.compare(before, after);
	}
	
}
