/*
 * Stand-in for the host server's jeus.util.handler.AbstractFutureImpl: a future finished once by
 * completed or failed.
 */
package jeus.util.handler;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class AbstractFutureImpl<T> implements Future<T> {
	private final CountDownLatch done = new CountDownLatch(1);
	private volatile T result;
	private volatile Throwable failure;
	private volatile boolean cancelled;

	public void completed(T value) {
		finish(value, null, false);
	}

	public void failed(Throwable reason) {
		finish(null, reason, false);
	}

	private synchronized boolean finish(T value, Throwable reason, boolean cancel) {
		if (isDone()) {
			return false;
		}
		result = value;
		failure = reason;
		cancelled = cancel;
		done.countDown();
		return true;
	}

	protected abstract boolean innerCancel();

	public boolean cancel(boolean mayInterruptIfRunning) {
		return !isDone() && innerCancel() && finish(null, null, true);
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public boolean isDone() {
		return done.getCount() == 0;
	}

	public T get() throws InterruptedException, ExecutionException {
		done.await();
		return report();
	}

	public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		if (!done.await(timeout, unit)) {
			throw new TimeoutException();
		}
		return report();
	}

	private T report() throws ExecutionException {
		if (cancelled) {
			throw new CancellationException();
		}
		if (failure != null) {
			throw new ExecutionException(failure);
		}
		return result;
	}
}
