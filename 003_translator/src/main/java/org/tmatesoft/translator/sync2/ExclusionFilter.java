package org.tmatesoft.translator.sync2;

import java.util.Set;

/**
 * Skips excluded items, matched with the set's equals; all others go unchanged to ay.a.
 */
class ExclusionFilter implements com.a.a.a.b.d.P {
	final Set excluded;
	final GitLocation loc;
	
	ExclusionFilter(GitLocation loc, Set excluded) {
		this.loc = loc;
		this.excluded = excluded;
	}
	
	public void a(com.a.a.a.b.Z context, com.a.a.a.c.X x) {
		if(!excluded.contains(x)) {
			com.a.a.a.c.ay.a(context, x);
		}
	}
	
	
	public void a(com.a.a.a.b.Z context, com.a.a.a.c.X x, com.a.a.a.c.N node, boolean flag) {
		if(!excluded.contains(x))
			com.a.a.a.c.ay.a(context, x, node, flag);
	}
}
