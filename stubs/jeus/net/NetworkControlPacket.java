/*
 * Stand-in for the host server's jeus.net.NetworkControlPacket: the handshake packet, carrying
 * the connecting endpoint's own SocketID and the piggyback data.
 */
package jeus.net;

import java.io.Serializable;

public class NetworkControlPacket implements Serializable {
	private static final long serialVersionUID = 1L;

	private final SocketID socketID;
	private Object data;

	NetworkControlPacket(SocketID socketID, Object data) {
		this.socketID = socketID;
		this.data = data;
	}

	SocketID getSocketID() {
		return socketID;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
