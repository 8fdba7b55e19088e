/*
 * Leaf role in the tree transport: it keeps a single connection to the root and sends everything
 * through it. Start waits a random delay, then dials the root with this member's info as handshake
 * data, retrying after each failed attempt until a connection is set. Outgoing messages are
 * wrapped with their target and written to that one stream, and incoming messages are parsed and
 * handled directly on the network thread. When the root connection closes with an error, the leaf
 * reports the leader absent and reconnects after another random delay.
 */
package jeus.scf.net.virtual.tree;

import java.io.IOException;
import java.net.Socket;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import jeus.net.ConnectionListener;
import jeus.net.SocketID;
import jeus.net.SocketStream;
import jeus.net.connection.CrossConnectionException;
import jeus.net.connection.LocalSocketStream;
import jeus.scf.JeusMessage_SystemClusteringFramework;
import jeus.scf.message.MessageContainer;
import jeus.scf.net.AbstractTransport;
import jeus.util.handler.CompletionHandler;
import jeus.util.pool.ScheduledExecutor;

class Leaf extends Role {
	private final SocketID rootAddress;
	/**
	 * Holds the current stream to the root, or null before the first connection and after an error
	 * close.
	 */
	private final AtomicReference<SocketStream> connection;

	Leaf(TreeVirtualMulticastTransport transport, SocketID rootAddress) {
		super(transport);

		this.rootAddress = rootAddress;
		this.connection = new AtomicReference<>();
	}

	@Override
	public ConnectionListener createConnectionListener(Socket socket, SocketID socketID) {
		return new ConnectionListener() {
			@Override
			public void connectionConnected(SocketStream sockStream) {
			}

			@Override
			public void connectionAccepted(SocketStream sockStream, int connectionType, Object piggybackedData) {
				/*
				 * a leaf does not expect incoming connections; they are only logged.
				 */
				if(!(sockStream instanceof LocalSocketStream) && logger.isLoggable(JeusMessage_SystemClusteringFramework._141_LEVEL)) {
					logger.log(JeusMessage_SystemClusteringFramework._141_LEVEL, JeusMessage_SystemClusteringFramework._141, sockStream.getSocketID(), sockStream);
				}
			}

			@Override
			public void runDelegatedTask(Runnable messageProcessor, boolean isReplyPacket, Object message) {
				// Runs message processing inline on the calling thread, with no separate executor.
				messageProcessor.run();
			}

			@Override
			public Object getPiggybackData(int msgType, SocketStream sockStream, Object piggybackedData) {
				return piggybackedData;
			}

			@Override
			public void receiveMessage(Object obj, SocketStream sockStream, Object controlInfo) throws Exception {
				MessageContainer result = AbstractTransport.parseMessage((byte[]) obj);
				getTransport().handleMessage(result);
			}

			@Override
			public void connectionClosed(Exception exception, SocketStream socketStream) {
				if(exception != null && !(exception instanceof CrossConnectionException) && !getTransport().isStopped()) {
					// Clearing the connection makes doSend0 and updateMyInfo skip sending until a
					// reconnect succeeds. A clean close, a close after this member's own stop or a
					// cross-connection close schedules no reconnect.
					connection.lazySet(null);

					/*
					 * report the leader absence and reconnect to the root after a random delay.
					 */
					getTransport().getSCFBase().getLeader().leaderAbsenceDetected();

					ScheduledExecutor.getInstance().schedule(() -> connect(), getDelay(), TimeUnit.MILLISECONDS);
				}
			}
		};
	}

	@Override
	void start() {
		try {
			// A random wait spreads the first connects of many leaves; an interrupt is swallowed
			// and connect still runs.
			Thread.sleep(getDelay());
		} catch (InterruptedException ignored) {
		}

		connect();
	}

	/**
	 * @return a random number between half and 1.5 times of the configured connection delay
	 */
	private int getDelay() {
		int initialDelay = getTransport().getSCFBase().getConfig().getConnectionDelay();
		// The configured delay must be positive, because Random.nextInt rejects a bound of zero or
		// less; with 1000 ms the result is 500 plus 0 to 999, that is 500 to 1499 ms.
		return (int) (initialDelay * 0.5) + new Random().nextInt(initialDelay);
	}

	private void connect() {
		// Each attempt is bounded by the discovery timeout.
		getEndpoint().trySocketStream(rootAddress,
				getTransport().getSCFBase().getMyInfo(),
				new CompletionHandler<SocketStream>() {
					@Override
					public void completed(SocketStream result) {
						// From here on doSend0 and updateMyInfo write to this stream.
						connection.set(result);
					}

					@Override
					public void failed(Throwable reason) {
						if(logger.isLoggable(JeusMessage_SystemClusteringFramework._146_LEVEL)) {
							logger.log(JeusMessage_SystemClusteringFramework._146_LEVEL, JeusMessage_SystemClusteringFramework._146, rootAddress, reason);
						}
						// The failure callback waits one discovery timeout and then retries until
						// this member stops or the waiting thread is interrupted.
						try {
							Thread.sleep(getTransport().getSCFBase().getConfig().getDiscoveryTimeout());
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
							return;
						}
						if(!getTransport().isStopped()) {
							connect();
						}
					}
				},
				getTransport().getSCFBase().getConfig().getDiscoveryTimeout());
	}

	@Override
	void doSend(MessageContainer message) throws IOException {
		if(logger.isLoggable(JeusMessage_SystemClusteringFramework._144_LEVEL)) {
			logger.log(JeusMessage_SystemClusteringFramework._144_LEVEL, JeusMessage_SystemClusteringFramework._144, message);
		}

		doSend0(message, null);
	}

	@Override
	void doSend(MessageContainer message, String target) throws IOException {
		if(logger.isLoggable(JeusMessage_SystemClusteringFramework._143_LEVEL)) {
			logger.log(JeusMessage_SystemClusteringFramework._143_LEVEL, JeusMessage_SystemClusteringFramework._143, message, target);
		}

		doSend0(message, target);
	}

	private void doSend0(MessageContainer message, String target) throws IOException {
		SocketStream stream = connection.get();
		if(stream != null) {
			// A null target comes from doSend(message), the send without a single target.
			MessageContainer wrapper = new RequestRoute(target, message);
			byte[] toSend = AbstractTransport.convertMessage(wrapper);
			// A message for a closed stream is dropped without an error.
			if(!stream.isClosed()) {
				stream.write(toSend);
			}
		}
	}

	@Override
	boolean isRoot() {
		return false;
	}

	@Override
	boolean updateMyInfo() {
		SocketStream stream = connection.get();
		if(stream == null) {
			return false;
		}

		try {
			MessageContainer wrapper = new MessageContainer();
			wrapper.setSender(getTransport().getSCFBase().getMyInfo());
			getTransport().applyNextSequence(wrapper);
			byte[] toSend = AbstractTransport.convertMessage(wrapper);
			if(!stream.isClosed()) {
				stream.write(toSend);
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public String toString() {
		return "LeafTransport [rootAddress: " + rootAddress + "]";
	}
}
