/*
 * Stand-in for the host server's jeus.util.pool.ScheduleTask: a task that does not run once
 * cancelled, even when scheduled again.
 */
package jeus.util.pool;

public abstract class ScheduleTask implements Runnable {
	private volatile boolean cancelled;

	public void cancel() {
		cancelled = true;
	}

	boolean isCancelled() {
		return cancelled;
	}
}
