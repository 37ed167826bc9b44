/*
 * Base Callable for daemon tasks: call delegates to runTask, then always runs finishTask, which by
 * default finishes the shared CommitEditor even if runTask throws.
 */
package org.tmatesoft.translator.daemon;

import java.util.concurrent.Callable;

import org.tmatesoft.translator.util.TranslatorException;

abstract class AbstractTask implements Callable {
		
	final CommitEditor context;

	AbstractTask(CommitEditor context) {
		this.context = context;
	}
	
	public Object call() throws TranslatorException {
		try {
			return runTask();
		} finally {
			finishTask();
		}
	}
	
	protected abstract Object runTask() throws TranslatorException;

	protected void finishTask() {
		context.finish();
	}
	
}
