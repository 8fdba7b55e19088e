/*
 * Stand-in for the host server's jeus.util.pool.ManagedThreadPoolFactory.
 */
package jeus.util.pool;

public class ManagedThreadPoolFactory {
	public static ManagedThreadPool createManagedThreadPool(String name, int min, int max) {
		return new ManagedThreadPool(name, min, max);
	}
}
