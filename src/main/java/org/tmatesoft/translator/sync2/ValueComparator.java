package org.tmatesoft.translator.sync2;

import com.bridge.core.lib.translation.RevisionEntry;

import java.util.Comparator;

/**
 * Orders revision entries by revision. Both arguments are cast to RevisionEntry, so other types throw ClassCastException.
 */
class ValueComparator implements Comparator {
	final GitLocation loc;
	
	ValueComparator(GitLocation loc) {
		this.loc = loc;
	}
	
	public int compareValues(RevisionEntry k1, RevisionEntry k2) {
		// Compares the difference of the two revisions, narrowed to int.
		return (int)(k1.getRevision() - k2.getRevision());
	}
	
	public int compare(Object obj, Object obj1) {
		return compareValues((RevisionEntry)obj, (RevisionEntry)obj1);
	}
}
