package jeus.scf.message;

import java.io.Externalizable;
import java.io.Serializable;

import jeus.scf.MemberInfo;
import jeus.scf.View;
import jeus.scf.event.Event;

/**
 * A message exchanged between cluster members, serialized through Externalizable. Opcode and type
 * are single bytes taken from MessageConstants; VirtualMulticastTransport, for example, builds a
 * HEALTH_REPORT opcode with type TYPE_LEADER. The sequence number and version are plain values
 * carried along with the data.
 */
public interface Message extends Externalizable {
	
	/**
	 * Gets the message opcode of the message.
	 * 
	 * @return Message opcode
	 */
	byte getOpcode();
	
	/**
	 * Sets the message opcode of the message.
	 */
	void setOpcode(byte command);

	/**
	 * Gets the message type of the message.
	 * 
	 * @return Message type
	 */
	byte getType();

	/**
	 * Sets the message type of the message.
	 */
	void setType(byte type);

	/**
	 * Gets the message version of the message.
	 * 
	 * @return Message version
	 */
	byte getVersion();
	
	/**
	 * Sets the message version of the message.
	 */
	void setVersion(byte version);

	/**
	 * Set the member information of the sender.
	 * 
	 * @param memberInfo the member information of the sender
	 */
	void setMemberInfo(MemberInfo memberInfo);

	/**
	 * Gets the member information of the sender.
	 * 
	 * @return member information of the sender
	 */
	MemberInfo getMemberInfo();

	/**
	 * Gets the data of the message.
	 * 
	 * @return the data of the message
	 */
	Serializable getData();

	/**
	 * Set the data.
	 * 
	 * @param data the data to set
	 */
	void setData(Serializable data);

	/**
	 * Gets the view of the message.
	 * 
	 * @return the view of the message
	 */
	View getView();

	/**
	 * Set the view to the message.
	 * @param view the view to set
	 */
	void setView(View view);

	/**
	 * Gets the {@link Event} of the message.
	 * 
	 * @return the {@link Event} of the message
	 */
	Event getEvent();

	/**
	 * Sets the {@link Event}.
	 * 
	 * @param event event to be set
	 */
	void setEvent(Event event);

	/**
	 * Gets the sequence number of the message.
	 * 
	 * @return the sequence number of the message
	 */
	int getSequence();

	/**
	 * Sets the sequence number of the message.
	 * 
	 * @param sequence the sequence number of the message
	 */
	void setSequence(int sequence);
}
