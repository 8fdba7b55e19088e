/*
 * Base of the tree transport's per-member roles: each role holds the endpoint it is given, decides
 * how messages go out and how its connections are handled, and can resend this member's info on
 * request. The transport injects the endpoint before the role is stopped.
 */
package jeus.scf.net.virtual.tree;

import java.io.IOException;

import jeus.net.ConnectionListenerFactory;
import jeus.net.Endpoint;
import jeus.scf.message.MessageContainer;
import jeus.util.logging.JeusLogger;

abstract class Role implements ConnectionListenerFactory {
	static final JeusLogger logger = JeusLogger.getLogger(Role.class);
	private final TreeVirtualMulticastTransport transport;
	private Endpoint endpoint;

	Role(TreeVirtualMulticastTransport transport) {
		this.transport = transport;
	}

	TreeVirtualMulticastTransport getTransport() {
		return this.transport;
	}

	Endpoint getEndpoint() {
		return endpoint;
	}

	/**
	 * Must be called before stop, which unexports this endpoint.
	 */
	public void setEndpoint(Endpoint endpoint) {
		this.endpoint = endpoint;
	}

	/**
	 * start this role
	 */
	abstract void start() throws IOException;

	/**
	 * stop this role
	 */
	public void stop() {
		endpoint.unexport();
	}

	abstract void doSend(MessageContainer message) throws IOException;

	abstract void doSend(MessageContainer message, String target) throws IOException;

	abstract boolean isRoot();

	/**
	 * Returns whether this member's current info could be sent.
	 */
	abstract boolean updateMyInfo();
}
