/*
 * Stand-in for the host server's jeus.net.SocketID: the address of an endpoint.
 */
package jeus.net;

import java.io.Serializable;

public interface SocketID extends Serializable {
	String getHost();

	int getBasePort();
}
