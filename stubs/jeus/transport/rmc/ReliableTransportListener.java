/*
 * Stand-in for the host server's jeus.transport.rmc.ReliableTransportListener.
 */
package jeus.transport.rmc;

import jeus.transport.Transport;

public interface ReliableTransportListener {
	void onMessage(String fromName, byte[] data);

	void onException(Transport transport, Exception exception);
}
