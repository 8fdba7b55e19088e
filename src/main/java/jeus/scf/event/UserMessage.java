package jeus.scf.event;

import jeus.scf.MemberInfo;
import jeus.scf.View;

/**
 * This event informs user's message that is sent from members of cluster.
 * 
 */
public class UserMessage implements Event {
	/**
	 * The message byte array sent from sending side of cluster
	 */
	private final byte[] message;
	/**
	 * The member information which sent this message
	 */
	private final MemberInfo concerned;
	/**
	 * The component of this message
	 */
	private final String component;
	
	/**
	 * Create an user message event with message, member information which sent
	 * this message.
	 * 
	 * @param message the holding message
	 * @param concerned the sender of this message
	 * @param component the component of this message
	 */
	public UserMessage(byte[] message, MemberInfo concerned, String component) {
		// The array is stored as given and getMessage returns that same array, so a change made
		// through either side is seen by every holder of this event.
		this.message = message;
		this.concerned = concerned;
		this.component = component;
	}

	/**
	 * Returns the message byte array sent from sending side of cluster
	 * 
	 * @return message
	 */
	public byte[] getMessage() {
		return message;
	}
	
	/**
	 * Gets the member information which sent this message
	 */
	@Override
	public MemberInfo getConcerned() {
		return concerned;
	}

	/**
	 * A user message is raised by no view change.
	 */
	@Override
	public View getCurrentView() {
		return null;
	}

	/**
	 * Gets the component of this message
	 */
	public String getComponent() {
		return component;
	}

	@Override
	public String toString() {
		// A null sender makes this throw NullPointerException, so concerned must be set for
		// logging to work.
		return "SCFEvent[UserMessage from " + concerned.getName() + "]";
	}
}
