/*
 * Stand-in for the host server's jeus.net.connection.CrossConnectionException: a handshake refused
 * because the two endpoints already have, or are making, a stream the other way.
 */
package jeus.net.connection;

import java.io.IOException;

public class CrossConnectionException extends IOException {
	private static final long serialVersionUID = 1L;

	public CrossConnectionException(String message) {
		super(message);
	}
}
