/*
 * Stand-in for the host server's jeus.util.handler.CompletionHandler.
 */
package jeus.util.handler;

public interface CompletionHandler<T> {
	void completed(T result);

	void failed(Throwable reason);
}
