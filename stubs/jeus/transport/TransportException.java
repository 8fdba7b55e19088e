/*
 * Stand-in for the host server's jeus.transport.TransportException.
 */
package jeus.transport;

public class TransportException extends Exception {
	private static final long serialVersionUID = 1L;

	public TransportException(String message, Throwable cause) {
		super(message, cause);
	}
}
