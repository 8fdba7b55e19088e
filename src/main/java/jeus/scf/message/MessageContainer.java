/*
 * Serializable envelope that carries a payload, its sender and a sequence number. Custom
 * writeObject and readObject put a magic int and a version byte before the fields. Reading rejects
 * any stream whose magic or version differs, so both ends must use the same format.
 */
package jeus.scf.message;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import jeus.scf.MemberInfo;

/**
 * The lowest layer of the message container. Every protocol data is capsuled in this object.
 */
public class MessageContainer implements Serializable {
	private static final long serialVersionUID = 3789100566540569003L;
	/**
	 * Compared on every read; changing it makes this member reject messages from members still
	 * writing the old value.
	 */
	private static final byte version = 0x03;

	private Serializable data;
	private MemberInfo sender;
	private long sequence;

	public Serializable getData() {
		return data;
	}

	public void setData(Serializable data) {
		this.data = data;
	}

	public MemberInfo getSender() {
		return sender;
	}

	public void setSender(MemberInfo sender) {
		this.sender = sender;
	}

	public long getSequence() {
		return sequence;
	}

	public void setSequence(long sequence) {
		this.sequence = sequence;
	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		int magic = ois.readInt();
		if (magic != MessageConstants.MAGIC) {
			throw new IOException("Invalid magic number");
		}

		if (ois.readByte() != version) {
			throw new IOException("Protocol version mismatch");
		}

		// Fields are read in exactly the order writeObject writes them: data, sender, sequence.
		data = (Serializable) ois.readObject();
		sender = (MemberInfo) ois.readObject();
		sequence = ois.readLong();
	}

	/**
	 * No defaultWriteObject call is made, so the fields reach the stream only through these
	 * explicit writes, after the magic and version.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeInt(MessageConstants.MAGIC);
		oos.writeByte(version);

		oos.writeObject(data);
		oos.writeObject(sender);
		oos.writeLong(sequence);
	}

	@Override
	public String toString() {
		// Shows only the sequence, leaving out the payload and the sender.
		return getClass().getSimpleName() + "[sequence=" + sequence + ']';
	}
}
