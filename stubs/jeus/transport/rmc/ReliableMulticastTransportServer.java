/*
 * Stand-in for the host server's jeus.transport.rmc.ReliableMulticastTransportServer: the receiving
 * end of a UDP multicast transport. It hands each datagram of its own group, sent to all or to its
 * own name, to the listener.
 */
package jeus.transport.rmc;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jeus.transport.Transport;

public class ReliableMulticastTransportServer implements Transport {
	private final ReliableMulticastTransportConfig config;
	private final NetworkInterface networkInterface;
	private volatile ReliableTransportListener listener;
	private volatile MulticastSocket socket;
	private ExecutorService executor;

	ReliableMulticastTransportServer(ReliableMulticastTransportConfig config, NetworkInterface networkInterface) {
		this.config = config;
		this.networkInterface = networkInterface;
	}

	public void setTransportListener(ReliableTransportListener listener) {
		this.listener = listener;
	}

	public void start() throws IOException {
		final MulticastSocket receiving = new MulticastSocket(config.port);
		receiving.joinGroup(new InetSocketAddress(InetAddress.getByName(config.address), config.port), networkInterface);
		final ExecutorService handlers = Executors.newFixedThreadPool(config.executorSize, daemon(config.name + " multicast handler"));
		socket = receiving;
		executor = handlers;
		daemon(config.name + " multicast receiver").newThread(() -> receive(receiving, handlers)).start();
	}

	private void receive(MulticastSocket receiving, ExecutorService handlers) {
		byte[] buffer = new byte[65536];
		while (!receiving.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				receiving.receive(packet);
				ByteArrayInputStream bytes = new ByteArrayInputStream(packet.getData(), packet.getOffset(), packet.getLength());
				DataInputStream in = new DataInputStream(bytes);
				String group = in.readUTF();
				final String from = in.readUTF();
				String target = in.readUTF();
				if (group.equals(config.group) && (target.isEmpty() || target.equals(config.name))) {
					int start = packet.getOffset() + packet.getLength() - bytes.available();
					final byte[] data = Arrays.copyOfRange(packet.getData(), start, packet.getOffset() + packet.getLength());
					handlers.execute(() -> listener.onMessage(from, data));
				}
			} catch (Exception e) {
				if (!receiving.isClosed()) {
					listener.onException(this, e);
				}
			}
		}
	}

	public void stop() {
		MulticastSocket current = socket;
		if (current != null) {
			current.close();
			executor.shutdown();
		}
	}

	private static java.util.concurrent.ThreadFactory daemon(final String name) {
		return runnable -> {
			Thread thread = new Thread(runnable, name);
			thread.setDaemon(true);
			return thread;
		};
	}
}
