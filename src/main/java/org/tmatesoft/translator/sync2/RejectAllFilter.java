/*
 * Implements PathFilter with a constant answer, so a translation using it skips no path because of
 * this filter.
 */
package org.tmatesoft.translator.sync2;

import com.bridge.core.lib.model.RootInfo;
import com.bridge.core.lib.translation.PathFilter;
import com.bridge.core.lib.translation.RepositoryProvider;
import com.bridge.core.lib.translation.TranslationContext;
import org.tmatesoft.svn.core.SVNLogEntryPath;

import java.util.List;

/**
 * Answers false for every call, whatever the arguments.
 */
final class RejectAllFilter implements PathFilter {
	
	@Override
	public boolean isSkipped(TranslationContext translationContext, RepositoryProvider repositoryProvider, RootInfo dirEntry, SVNLogEntryPath source, List changedPaths, boolean isNewNodeOperation, boolean isNestedDirectory) {
		// None of the arguments is read, so null values cause no exception here.
		return false;
	}

}
