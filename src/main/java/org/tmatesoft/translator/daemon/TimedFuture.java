/*
 * FutureTask that waits for a daemon task with a time limit and keeps the failure it ended with.
 * isOutbound and isInbound classify the wrapped Callable by task type. awaitResult turns an
 * ExecutionException into the TranslatorException found in its cause chain and records it for
 * getFailure.
 */
package org.tmatesoft.translator.daemon;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.tmatesoft.translator.util.TranslatorException;

class TimedFuture extends FutureTask {

	private final Callable callable;
	
	private Throwable failure;
	
	public TimedFuture(Callable callable) {
		super(callable);
		this.callable = callable;
	}
	
	
	/**
	 * NotifyTask and FetchTask count as both outbound and inbound; RecoveryTask is only outbound
	 * and CollectingTask only inbound.
	 */
	public boolean isOutbound() {
		if (callable instanceof RecoveryTask) {
			return true;
		} else if (callable instanceof FetchTask) {
			return true;
		} else if (callable instanceof NotifyTask) {
			return true;
		}
		return false;
	}
	
	public boolean isInbound() {
		if (callable instanceof CollectingTask) {
			return true;
		} else if (callable instanceof NotifyTask) {
			return true;
		} else if (callable instanceof FetchTask) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true once the task has finished, with either a result or an error, and false if
	 * delayMillis passes first; the timed get does not cancel the task.
	 */
	public boolean awaitResult(long delayMillis) throws InterruptedException {
		try {
			get(delayMillis, TimeUnit.MILLISECONDS);
			return true;
		} catch (ExecutionException e) {
			TranslatorException exception = findTranslationError(e);
			if (exception != null) {
				setException(exception);
			} else {
				setException(TranslatorException.wrap(e));				
			}
			return true;
		} catch (TimeoutException e) {
			return false;
		}
	}
	
	@Override
	protected void setException(Throwable e) {
		super.setException(e);
		synchronized (this) {
			failure = e;
		}
	}
	
	public Throwable getFailure() {
		synchronized (this) {
			return failure;
		}
	}
	
	/**
	 * The set ends the walk when a cause repeats, so a cyclic cause chain cannot loop forever; the
	 * result is null if no TranslatorException is found.
	 */
	private TranslatorException findTranslationError(ExecutionException e) {
		Set set = new HashSet();
		
		Throwable cursor = e;
		while (cursor != null) {
			if (cursor instanceof TranslatorException) {
				return (TranslatorException) cursor;
			}
			set.add(cursor);
			cursor = cursor.getCause();
			if (set.contains(cursor)) {
				cursor = null;
			}
		}
		
		return null;
	}

}
