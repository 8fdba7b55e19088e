/*
 * Envelope that pairs a message with the name of the member it is meant for; a leaf passes null
 * when the message has no single target. The sender is read from the wrapped message.
 */
package jeus.scf.net.virtual.tree;

import jeus.scf.MemberInfo;
import jeus.scf.message.MessageContainer;

class RequestRoute extends MessageContainer {
	private final String target;

	RequestRoute(String target, MessageContainer payload) {
		this.target = target;
		this.setData(payload);
	}

	public String getTarget() {
		return target;
	}

	public MessageContainer getPayload() {
		return (MessageContainer) getData();
	}

	@Override
	public MemberInfo getSender() {
		return getPayload().getSender();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[target='" + target + "'][payload='" + getData().toString() + "']";
	}
}
