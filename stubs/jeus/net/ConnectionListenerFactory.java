/*
 * Stand-in for the host server's jeus.net.ConnectionListenerFactory.
 */
package jeus.net;

import java.net.Socket;

public interface ConnectionListenerFactory {
	ConnectionListener createConnectionListener(Socket socket, SocketID socketID);
}
