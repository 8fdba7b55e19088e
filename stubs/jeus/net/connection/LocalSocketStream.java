/*
 * Stand-in for the host server's jeus.net.connection.LocalSocketStream: one of an in-process pair
 * of streams that an Endpoint makes to its own address. What is written on one is received by the
 * listener of the other.
 */
package jeus.net.connection;

import java.io.IOException;

import jeus.net.NetworkControlPacket;
import jeus.net.SocketID;
import jeus.net.SocketStream;

public class LocalSocketStream extends SocketStream {
	private LocalSocketStream peer;

	public LocalSocketStream(SocketID socketID) {
		super(socketID);
	}

	public void pair(LocalSocketStream other) {
		peer = other;
		other.peer = this;
	}

	public void write(byte[] data) throws IOException {
		if (isClosed() || peer.isClosed()) {
			throw new IOException("Local stream is closed");
		}
		peer.deliver(data);
	}

	public void write(NetworkControlPacket packet) throws IOException {
		if (isClosed()) {
			throw new IOException("Local stream is closed");
		}
		peer.answer = packet;
	}

	@Override
	public String toString() {
		return "LocalSocketStream[" + getSocketID() + "]";
	}
}
