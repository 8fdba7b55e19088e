/*
 * Stand-in for the host server's jeus.util.ProtocolUtil: null-safe strings, a presence flag and
 * then the UTF form.
 */
package jeus.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ProtocolUtil {
	public static void writeString(String value, DataOutput out) throws IOException {
		out.writeBoolean(value != null);
		if (value != null) {
			out.writeUTF(value);
		}
	}

	public static String readString(DataInput in) throws IOException {
		return in.readBoolean() ? in.readUTF() : null;
	}
}
