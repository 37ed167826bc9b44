package org.tmatesoft.translator.sync2;

import com.a.a.a.c.a;

import java.util.List;

/**
 * Answers false for every call, whatever the arguments.
 */
final class RejectAllFilter implements com.a.a.a.b.d.K {
	
	@Override
	public boolean a(com.a.a.a.b.Z translationContext, com.a.a.a.b.aw repositoryProvider, a dirEntry, com.a.a.a.b.J source, List changedPaths, boolean isNewNodeOperation, boolean isNestedDirectory) {
		return false;
	}

}
