/*
 * Stand-in for the host server's jeus.net.AcceptorConnectionListener: the accepting side's
 * listener.
 */
package jeus.net;

import java.io.IOException;

public interface AcceptorConnectionListener extends ConnectionListener {
	void connectionEstablished(SocketStream sockStream);

	void connectionAllowed(SocketStream sockStream, NetworkControlPacket packet, int connectionType, Object piggybackedData) throws IOException;
}
