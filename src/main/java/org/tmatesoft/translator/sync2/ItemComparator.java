/*
 * Orders RefName values first by type, then lexicographically by the string form of the name, so
 * refs of one type sort together. compare casts both arguments, so other types throw
 * ClassCastException.
 */
package org.tmatesoft.translator.sync2;

import java.util.Comparator;

import org.tmatesoft.translator.graph.RefName;

class ItemComparator implements Comparator {
	final GitLocation loc;
	
	ItemComparator(GitLocation loc) {
		this.loc = loc;
	}
	
	public int compareItems(RefName ro, RefName ro2) {
		int result = ro.getType().compareTo(ro2.getType());
		if(result != 0)
			return result;
		return ro.getName().toString().compareTo(ro2.getName().toString());
	}
	
	public int compare(Object obj, Object obj1) {
		return compareItems((RefName)obj, (RefName)obj1);
	}
}
