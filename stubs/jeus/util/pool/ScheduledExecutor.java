/*
 * Stand-in for the host server's jeus.util.pool.ScheduledExecutor: one shared scheduler of daemon
 * threads.
 */
package jeus.util.pool;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ScheduledExecutor {
	private static final ScheduledExecutor instance = new ScheduledExecutor();
	private final ScheduledThreadPoolExecutor executor =
			new ScheduledThreadPoolExecutor(8, new ManagedThreadPool.DaemonThreadFactory("ScheduledExecutor"));

	public static ScheduledExecutor getInstance() {
		return instance;
	}

	public void schedule(Runnable task, long delayMillis) {
		schedule(task, delayMillis, TimeUnit.MILLISECONDS);
	}

	public void schedule(final Runnable task, long delay, TimeUnit unit) {
		executor.schedule(() -> {
			if (task instanceof ScheduleTask && ((ScheduleTask) task).isCancelled()) {
				return;
			}
			task.run();
		}, Math.max(0, delay), unit);
	}
}
