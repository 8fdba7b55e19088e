/*
 * Stand-in for the host server's jeus.transport.rmc.ReliableMulticastTransportFactory: makes the
 * receiving and the sending end of a UDP multicast transport.
 */
package jeus.transport.rmc;

import java.net.InetAddress;
import java.net.NetworkInterface;

import jeus.transport.Transport;
import jeus.transport.TransportException;
import jeus.transport.TransportFactory;

public class ReliableMulticastTransportFactory extends TransportFactory {
	public ReliableMulticastTransportConfig createTransportConfig() {
		return new ReliableMulticastTransportConfig();
	}

	public Transport bind(ReliableMulticastTransportConfig config) throws TransportException {
		return new ReliableMulticastTransportServer(config, networkInterface(config));
	}

	public Transport connect(ReliableMulticastTransportConfig config) throws TransportException {
		return new ReliableTransport(config, networkInterface(config));
	}

	private static NetworkInterface networkInterface(ReliableMulticastTransportConfig config) throws TransportException {
		try {
			NetworkInterface result = NetworkInterface.getByInetAddress(InetAddress.getByName(config.interfaceAddress));
			if (result == null) {
				throw new TransportException("No network interface has " + config.interfaceAddress, null);
			}
			return result;
		} catch (java.io.IOException e) {
			throw new TransportException("No network interface has " + config.interfaceAddress, e);
		}
	}
}
