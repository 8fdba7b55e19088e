/*
 * Stand-in for the host server's jeus.transport.TransportFactory: only the "rmc" (UDP multicast)
 * factory is known.
 */
package jeus.transport;

import jeus.transport.rmc.ReliableMulticastTransportFactory;

public abstract class TransportFactory {
	public static TransportFactory getTransportFactory(String name) throws TransportException {
		if ("rmc".equals(name)) {
			return new ReliableMulticastTransportFactory();
		}
		throw new TransportException("Unknown transport " + name, null);
	}
}
