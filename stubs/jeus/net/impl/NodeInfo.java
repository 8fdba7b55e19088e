/*
 * Stand-in for the host server's jeus.net.impl.NodeInfo: host, port and virtual id of an endpoint.
 */
package jeus.net.impl;

import java.util.Objects;

import jeus.net.SocketID;

public class NodeInfo implements SocketID {
	private static final long serialVersionUID = 1L;

	private final String host;
	private final int port;
	private final String virtualId;

	public NodeInfo(String host, int port, String virtualId, boolean secure) {
		this.host = host;
		this.port = port;
		this.virtualId = virtualId;
	}

	public String getHost() {
		return host;
	}

	public int getBasePort() {
		return port;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof NodeInfo)) {
			return false;
		}
		NodeInfo other = (NodeInfo) o;
		return port == other.port && Objects.equals(host, other.host) && Objects.equals(virtualId, other.virtualId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(host, port, virtualId);
	}

	@Override
	public String toString() {
		return host + ":" + port;
	}
}
