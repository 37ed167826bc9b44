package org.tmatesoft.translator.sync2;

import java.util.Comparator;

/**
 * Both arguments are cast to k, so other types throw ClassCastException.
 */
class ValueComparator implements Comparator {
	final GitLocation loc;
	
	ValueComparator(GitLocation loc) {
		this.loc = loc;
	}
	
	public int compareValues(com.a.a.a.c.k k1, com.a.a.a.c.k k2) {
		// Compares the difference of the two b() values, narrowed to int.
		return (int)(k1.b() - k2.b());
	}
	
	public int compare(Object obj, Object obj1) {
		return compareValues((com.a.a.a.c.k)obj, (com.a.a.a.c.k)obj1);
	}
}
