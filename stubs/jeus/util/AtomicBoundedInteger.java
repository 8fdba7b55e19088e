/*
 * Stand-in for the host server's jeus.util.AtomicBoundedInteger: a counter that wraps to 0 after
 * Integer.MAX_VALUE and never turns negative.
 */
package jeus.util;

import java.util.concurrent.atomic.AtomicInteger;

public class AtomicBoundedInteger {
	private final AtomicInteger value = new AtomicInteger();

	public static AtomicBoundedInteger getIncrementor() {
		return new AtomicBoundedInteger();
	}

	public int getNextValue() {
		return value.updateAndGet(current -> current == Integer.MAX_VALUE ? 0 : current + 1);
	}
}
