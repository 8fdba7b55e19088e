package jeus.scf.listener;

import java.util.concurrent.Executor;

/**
 * A marker interface. Implementation classes provide custom implementation detail.
 */
public interface Listener {
	/**
	 * Allows custom executor for this listener.
	 *
	 * @return the custom executor for this listener
	 */
	default Executor getCustomExecutor() {
		return null;
	}
}
