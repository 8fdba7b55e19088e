/*
 * Stand-in for the host server's jeus.util.pool.ManagedThreadPool: a thread pool of named daemon
 * threads that grows up to its maximum size.
 */
package jeus.util.pool;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ManagedThreadPool extends ThreadPoolExecutor {
	ManagedThreadPool(final String name, int min, int max) {
		super(Math.max(min, max), Math.max(min, max), 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new DaemonThreadFactory(name));
		allowCoreThreadTimeOut(true);
	}

	static class DaemonThreadFactory implements java.util.concurrent.ThreadFactory {
		private final String name;
		private final AtomicInteger count = new AtomicInteger();

		DaemonThreadFactory(String name) {
			this.name = name;
		}

		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		}
	}
}
