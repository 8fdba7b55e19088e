/*
 * Stand-in for the host server's jeus.net.Endpoint: point-to-point streams over TCP with a
 * handshake that carries piggyback data, at most one stream per remote endpoint, and an in-process
 * pair of streams to its own address. Each frame written arrives whole and in order. Keep-alive
 * pings, safe close and content handlers are not done: the constructor's boolean and timeouts are
 * accepted and not used.
 */
package jeus.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jeus.io.protocol.message.ContentHandlerCreator;
import jeus.net.connection.CrossConnectionException;
import jeus.net.connection.LocalSocketStream;
import jeus.util.handler.CompletionHandler;

public class Endpoint {
	private static final byte DATA = 0;
	private static final byte CONTROL = 1;
	private static final byte REFUSAL = 2;

	private final String name;
	private final SocketID address;
	private final ConnectionListenerFactory factory;
	private final int backlog;
	private final ExecutorService executor;

	private final Map<SocketID, SocketStream> established = new HashMap<SocketID, SocketStream>();
	private final List<SocketStream> localStreams = new ArrayList<SocketStream>();
	private final Set<SocketID> connecting = new HashSet<SocketID>();
	private final Set<SocketID> accepting = new HashSet<SocketID>();
	private boolean closed;
	private volatile ServerSocket serverSocket;
	private volatile Future<?> acceptor;

	public Endpoint(String name, SocketID address, ContentHandlerCreator creator, ConnectionListenerFactory factory,
			int backlog, boolean keepAlive, long pingInterval, long pingTimeout) {
		this.name = name;
		this.address = address;
		this.factory = factory;
		this.backlog = backlog;
		this.executor = Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, name + " " + address);
			thread.setDaemon(true);
			return thread;
		});
	}

	public void setNeedSafeClose(boolean needSafeClose) {
	}

	public void export() throws IOException {
		final ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(address.getHost(), address.getBasePort()), backlog);
		serverSocket = server;
		acceptor = executor.submit(() -> {
			while (!server.isClosed()) {
				try {
					final Socket socket = server.accept();
					executor.execute(() -> accept(socket));
				} catch (IOException ignored) {
				}
			}
		});
	}

	public void unexport() {
		synchronized (this) {
			closed = true;
		}
		ServerSocket server = serverSocket;
		if (server != null) {
			try {
				server.close();
				// The port is free only once the accepting thread has left accept.
				acceptor.get();
			} catch (IOException | InterruptedException | ExecutionException ignored) {
			}
		}
		for (SocketStream stream : getSocketStreams()) {
			close(stream, null);
		}
	}

	public synchronized SocketStream[] getSocketStreams() {
		List<SocketStream> streams = new ArrayList<SocketStream>(established.values());
		streams.addAll(localStreams);
		return streams.toArray(new SocketStream[0]);
	}

	public void trySocketStream(final SocketID target, final Object piggyback, final CompletionHandler<SocketStream> handler, final long timeoutMillis) {
		executor.execute(() -> {
			SocketStream stream;
			try {
				stream = connect(target, piggyback, timeoutMillis);
			} catch (Exception e) {
				handler.failed(e);
				return;
			}
			handler.completed(stream);
		});
	}

	private SocketStream connect(SocketID target, Object piggyback, long timeoutMillis) throws Exception {
		boolean local = target.equals(address);
		synchronized (this) {
			if (closed) {
				throw new IOException(name + " is closed");
			}
			SocketStream existing = local ? (localStreams.isEmpty() ? null : localStreams.get(0)) : established.get(target);
			if (existing != null) {
				return existing;
			}
			if (accepting.contains(target) || !connecting.add(target)) {
				throw new CrossConnectionException("A connection with " + target + " is already being made");
			}
		}
		try {
			return local ? connectLocally(piggyback) : connectRemotely(target, piggyback, timeoutMillis);
		} finally {
			synchronized (this) {
				connecting.remove(target);
			}
		}
	}

	private SocketStream connectLocally(Object piggyback) throws Exception {
		LocalSocketStream outgoing = new LocalSocketStream(address);
		LocalSocketStream incoming = new LocalSocketStream(address);
		outgoing.pair(incoming);
		allow(incoming, null, new NetworkControlPacket(address, piggyback));
		if (outgoing.answer == null) {
			throw new IOException("Connection to " + address + " was not allowed");
		}
		connected(outgoing, null, outgoing.answer.getData());
		return outgoing;
	}

	private SocketStream connectRemotely(SocketID target, Object piggyback, long timeoutMillis) throws Exception {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(target.getHost(), target.getBasePort()), (int) timeoutMillis);
			socket.setSoTimeout((int) timeoutMillis);
			DataInputStream in = input(socket);
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			writeFrame(out, CONTROL, serialize(new NetworkControlPacket(address, piggyback)));
			byte kind = in.readByte();
			if (kind == REFUSAL) {
				throw new CrossConnectionException("Connection to " + target + " was refused as a cross connection");
			}
			if (kind != CONTROL) {
				throw new IOException("Unexpected answer from " + target);
			}
			NetworkControlPacket answer = readPacket(in);
			socket.setSoTimeout(0);
			TcpSocketStream stream = new TcpSocketStream(socket, answer.getSocketID(), in, out);
			connected(stream, socket, answer.getData());
			executor.execute(() -> read(stream));
			return stream;
		} catch (Exception e) {
			socket.close();
			throw e;
		}
	}

	private void connected(SocketStream stream, Socket socket, Object answerData) throws Exception {
		ConnectionListener listener = factory.createConnectionListener(socket, stream.getSocketID());
		stream.listener = listener;
		listener.connectionAccepted(stream, 0, listener.getPiggybackData(0, stream, answerData));
		register(stream);
		listener.connectionConnected(stream);
	}

	private void accept(Socket socket) {
		try {
			DataInputStream in = input(socket);
			if (in.readByte() != CONTROL) {
				throw new IOException("Unexpected handshake");
			}
			NetworkControlPacket packet = readPacket(in);
			SocketID remote = packet.getSocketID();
			TcpSocketStream stream = new TcpSocketStream(socket, remote, in, new DataOutputStream(new BufferedOutputStream(socket.getOutputStream())));
			synchronized (this) {
				if (closed || established.containsKey(remote) || accepting.contains(remote)
						|| (connecting.contains(remote) && address.toString().compareTo(remote.toString()) < 0)) {
					writeFrame(stream.out, REFUSAL, new byte[0]);
					socket.close();
					return;
				}
				accepting.add(remote);
			}
			try {
				allow(stream, socket, packet);
			} finally {
				synchronized (this) {
					accepting.remove(remote);
				}
			}
			read(stream);
		} catch (Exception e) {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	private void allow(SocketStream stream, Socket socket, NetworkControlPacket packet) throws Exception {
		ConnectionListener listener = factory.createConnectionListener(socket, stream.getSocketID());
		stream.listener = listener;
		if (listener instanceof AcceptorConnectionListener) {
			((AcceptorConnectionListener) listener).connectionAllowed(stream, packet, 0, listener.getPiggybackData(0, stream, packet.getData()));
		} else {
			stream.write(packet);
		}
		register(stream);
		if (listener instanceof AcceptorConnectionListener) {
			((AcceptorConnectionListener) listener).connectionEstablished(stream);
		}
	}

	private synchronized void register(SocketStream stream) throws IOException {
		if (closed) {
			throw new IOException(name + " is closed");
		}
		if (stream instanceof LocalSocketStream) {
			localStreams.add(stream);
		} else {
			established.put(stream.getSocketID(), stream);
		}
	}

	private void read(TcpSocketStream stream) {
		try {
			while (true) {
				byte kind = stream.in.readByte();
				byte[] data = new byte[stream.in.readInt()];
				stream.in.readFully(data);
				if (kind == DATA) {
					stream.deliver(data);
				}
			}
		} catch (IOException e) {
			close(stream, e);
		}
	}

	private void close(SocketStream stream, Exception cause) {
		if (!stream.markClosed()) {
			return;
		}
		synchronized (this) {
			established.remove(stream.getSocketID(), stream);
			localStreams.remove(stream);
		}
		stream.release();
		if (stream.listener != null) {
			stream.listener.connectionClosed(cause, stream);
		}
	}

	private static DataInputStream input(Socket socket) throws IOException {
		socket.setTcpNoDelay(true);
		return new DataInputStream(new BufferedInputStream(socket.getInputStream()));
	}

	private static void writeFrame(DataOutputStream out, byte kind, byte[] data) throws IOException {
		synchronized (out) {
			out.writeByte(kind);
			out.writeInt(data.length);
			out.write(data);
			out.flush();
		}
	}

	private static byte[] serialize(NetworkControlPacket packet) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
			oos.writeObject(packet);
		}
		return bytes.toByteArray();
	}

	private static NetworkControlPacket readPacket(DataInputStream in) throws IOException {
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data))) {
			return (NetworkControlPacket) ois.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
	}

	private class TcpSocketStream extends SocketStream {
		private final Socket socket;
		private final DataInputStream in;
		private final DataOutputStream out;

		TcpSocketStream(Socket socket, SocketID remote, DataInputStream in, DataOutputStream out) {
			super(remote);
			this.socket = socket;
			this.in = in;
			this.out = out;
		}

		public void write(byte[] data) throws IOException {
			checkOpen();
			writeFrame(out, DATA, data);
		}

		/**
		 * The packet goes out with this endpoint's own SocketID, so an answer tells the connecting
		 * side whom it reached.
		 */
		public void write(NetworkControlPacket packet) throws IOException {
			checkOpen();
			writeFrame(out, CONTROL, serialize(new NetworkControlPacket(address, packet.getData())));
		}

		private void checkOpen() throws IOException {
			if (isClosed()) {
				throw new IOException("Stream to " + getSocketID() + " is closed");
			}
		}

		@Override
		void release() {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}

		@Override
		public String toString() {
			return "SocketStream[" + getSocketID() + " via local port " + socket.getLocalPort() + "]";
		}
	}
}
