/*
 * Passes ref deletions and updates on to RefUpdates unless the ref is in the excluded set. An
 * excluded ref produces no call at all.
 */
package org.tmatesoft.translator.sync2;

import com.bridge.core.lib.model.GitRef;
import com.bridge.core.lib.model.RefUpdates;
import com.bridge.core.lib.model.SkipRecord;
import com.bridge.core.lib.translation.EditorCallback;
import com.bridge.core.lib.translation.TranslationContext;
import com.shared.lib.core.errors.CoreException;

import java.util.Set;

/**
 * Skips excluded items, matched with the set's equals; all others go unchanged to ay.a.
 */
class ExclusionFilter implements EditorCallback {
	/**
	 * The caller's set is held by reference, not copied, so refs added to it later are skipped
	 * too.
	 */
	final Set excluded;
	final GitLocation loc;
	
	ExclusionFilter(GitLocation loc, Set excluded) {
		this.loc = loc;
		this.excluded = excluded;
	}
	
	public void deleteRef(TranslationContext context, GitRef x) throws CoreException {
		if(!excluded.contains(x)) {
			RefUpdates.delete(context, x);
		}
	}
	
	
	/**
	 * The node and flag are passed through untouched; only the ref is checked against the set.
	 */
	public void updateRef(TranslationContext context, GitRef x, SkipRecord node, boolean flag) throws CoreException {
		if(!excluded.contains(x))
			RefUpdates.update(context, x, node, flag);
	}
}
