/*
 * Stand-in for the host server's jeus.transport.rmc.ReliableMulticastTransportConfig.
 */
package jeus.transport.rmc;

public class ReliableMulticastTransportConfig {
	String group;
	String name;
	int port;
	String address;
	int timeToLive;
	String interfaceAddress;
	int executorSize = 1;

	public void setGroup(String group) {
		this.group = group;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setTimeToLive(int timeToLive) {
		this.timeToLive = timeToLive;
	}

	public void setInterfaceAddress(String interfaceAddress) {
		this.interfaceAddress = interfaceAddress;
	}

	public void setExecutorSize(int executorSize) {
		this.executorSize = executorSize;
	}
}
