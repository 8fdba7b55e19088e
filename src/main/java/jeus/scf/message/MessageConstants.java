/*
 * Defines the protocol's byte opcodes and message types plus an int MAGIC, and maps each byte code
 * back to the name of the field that holds it.
 */
package jeus.scf.message;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class MessageConstants {
	// all messages ::
	private static final Map<Byte, String> messageNameMap = new HashMap<Byte, String>();
	
	public static final int MAGIC = 0x20218119;
	
	public static final byte STATE_QUERY = 0x01;
	public static final byte STATE_ANSWER = 0x02;
	public static final byte LEADER_QUERY = 0x10;
	public static final byte HEALTH_REPORT = 0x11;
	public static final byte SYNC_VIEW = 0x12;
	public static final byte SHUTDOWN_NOTIFICATION = 0x13;
	public static final byte UPDATE_INFO = 0x14;
	public static final byte USER_MESSAGE = 0x15;
	public static final byte ELECTION_REQUEST = 0x20;
	public static final byte ELECTION_RESPONSE = 0x21;
	public static final byte LEADER_ANNOUNCE = 0x22;
	
	public static final byte TYPE_LEADER = 0x71;
	public static final byte TYPE_HYBRID_TRANSPORT = 0x72;
	public static final byte TYPE_SCF_BASE = 0x73;
	

	static {
		// getFields returns only public fields, and the byte-type check leaves out MAGIC, so the
		// map holds both the opcodes and the TYPE_ constants.
		Field[] fields = MessageConstants.class.getFields();
		for (Field field : fields) {
			if (field.getType().equals(Byte.TYPE)) {
				try {
					messageNameMap.put(field.getByte(null), field.getName());
				} catch (IllegalAccessException ignore) {
					/* ignore */
				}
			}
		}
	}

	public static String getNameByCode(byte opcode) {
		String result = messageNameMap.get(opcode);
		// Unknown codes are masked to 0-255 before hex formatting, e.g. (byte)0xF0 gives
		// INVALID[0xf0] rather than a negative value.
		return result != null? result : "INVALID[0x" + Integer.toHexString(opcode & 0xFF) + "]";
	}
}
