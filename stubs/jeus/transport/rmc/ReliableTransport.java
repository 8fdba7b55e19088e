/*
 * Stand-in for the host server's jeus.transport.rmc.ReliableTransport: the sending end of a UDP
 * multicast transport. A datagram carries the group, the sender's name, the target name (empty for
 * all) and the data. Not done by this stand-in: retransmission; each datagram is sent once.
 */
package jeus.transport.rmc;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;

import jeus.transport.Transport;

public class ReliableTransport implements Transport {
	private final ReliableMulticastTransportConfig config;
	private final NetworkInterface networkInterface;
	private volatile MulticastSocket socket;
	private volatile InetAddress group;

	ReliableTransport(ReliableMulticastTransportConfig config, NetworkInterface networkInterface) {
		this.config = config;
		this.networkInterface = networkInterface;
	}

	public void start() throws IOException {
		MulticastSocket result = new MulticastSocket();
		result.setNetworkInterface(networkInterface);
		result.setTimeToLive(config.timeToLive);
		result.setLoopbackMode(false);
		group = InetAddress.getByName(config.address);
		socket = result;
	}

	public void stop() {
		MulticastSocket current = socket;
		socket = null;
		if (current != null) {
			current.close();
		}
	}

	public boolean isRunning() {
		return socket != null;
	}

	public void sendReliably(byte[] data) throws IOException {
		sendReliably("", data);
	}

	public void sendReliably(String name, byte[] data) throws IOException {
		MulticastSocket current = socket;
		if (current == null) {
			throw new IOException("Transport is not running");
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length + 64);
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(config.group);
		out.writeUTF(config.name);
		out.writeUTF(name);
		out.write(data);
		byte[] datagram = bytes.toByteArray();
		current.send(new DatagramPacket(datagram, datagram.length, group, config.port));
	}
}
