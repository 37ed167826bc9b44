/*
 * Holds timed tasks in an unbounded FIFO queue and runs them on whichever thread calls runNext,
 * with a counter of tasks that have been enqueued but have not finished running. enqueue raises
 * the counter before the put and lowers it again if the put is interrupted. runNext lowers it only
 * after the task has run, so isIdle stays false while a task executes.
 */
package org.tmatesoft.translator.daemon;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.TranslatorException;

class TaskQueue {
	
	@NotNull
	private final BlockingQueue tasks = new LinkedBlockingQueue();
	@NotNull
	private final AtomicInteger pending = new AtomicInteger(0);
		
	/**
	 * Idle means nothing is waiting and no task is running in runNext.
	 */
	public boolean isIdle() {
		return pending.get() == 0;
	}

	public void enqueue(@NotNull TimedFuture task) throws TranslatorException {
		// Counting before the put means a consumer can never take a task that was not yet counted,
		// so the counter cannot go below zero.
		pending.incrementAndGet();
		try {
			tasks.put(task);
		} catch (InterruptedException e) {
			pending.decrementAndGet();
			throw TranslatorException.wrap(e);
		}
	}
	
	@Nullable
	public TimedFuture runNext(long delayMillis) throws TranslatorException {
		try {
			// Any negative delay becomes a 15000 ms wait, while zero stays a non-blocking poll.
			if (delayMillis < 0) {
				delayMillis = 15000;
			}
			TimedFuture future = (TimedFuture) tasks.poll(delayMillis, TimeUnit.MILLISECONDS);

			if (future != null) {
				future.run();
				pending.decrementAndGet();
			}

			// Null means the wait timed out with nothing queued.
			return future;
		} catch (InterruptedException e) {
			throw TranslatorException.wrap(e);
		}
	}

	public boolean awaitTask(@NotNull TimedFuture task, long delayMillis) throws InterruptedException {
		return task.awaitResult(delayMillis);
	}
	
	public boolean hasOutbound() {
		// Scans only waiting tasks; the one being run was already removed by poll.
		synchronized (tasks) {
			for (Object o : tasks) {
				TimedFuture future = (TimedFuture) o;
				if (future.isOutbound()) {
					return true;
				}
			}
			return false;
		}
	}
	
	public boolean hasInbound() {
		synchronized (tasks) {
			for (Object o : tasks) {
				TimedFuture future = (TimedFuture) o;
				if (future.isInbound()) {
					return true;
				}
			}
			return false;
		}
	}


}
