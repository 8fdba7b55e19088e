/*
 * Stand-in for the host server's jeus.net.SocketStream: one established stream of an Endpoint.
 */
package jeus.net;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class SocketStream {
	private static final Logger logger = Logger.getLogger(SocketStream.class.getName());

	private final SocketID socketID;
	private final AtomicBoolean closed = new AtomicBoolean();
	protected volatile ConnectionListener listener;
	protected volatile NetworkControlPacket answer;

	protected SocketStream(SocketID socketID) {
		this.socketID = socketID;
	}

	public abstract void write(byte[] data) throws IOException;

	public abstract void write(NetworkControlPacket packet) throws IOException;

	/**
	 * @return the SocketID that the remote endpoint was built with
	 */
	public SocketID getSocketID() {
		return socketID;
	}

	public boolean isClosed() {
		return closed.get();
	}

	boolean markClosed() {
		return closed.compareAndSet(false, true);
	}

	void release() {
	}

	protected void deliver(final byte[] data) {
		final ConnectionListener target = listener;
		target.runDelegatedTask(() -> {
			try {
				target.receiveMessage(data, this, null);
			} catch (Exception e) {
				logger.log(Level.WARNING, "Failed to handle a message from " + socketID, e);
			}
		}, false, data);
	}
}
