/*
 * Tests that need no running group. They cover SCFConfig range checks and property filtering, Java
 * serialization round trips of MemberInfo and View, the MemberState transitions MemberInfo allows,
 * and the framing checks in AbstractTransport.parseMessage.
 */
package jeus.scf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import jeus.scf.message.MessageContainer;
import jeus.scf.net.AbstractTransport;

class SerialFormAndRulesTest {

	@Test
	void configChecksRangesAndKeepsOnlyPrefixedKeys() {
		SCFConfig config = new SCFConfig();
		// Ports 0 to 65535 are accepted and 65536 or -1 rejected; a TTL of 256 is rejected while 0
		// is accepted.
		assertThrows(IllegalArgumentException.class, () -> config.setMulticastPort(65536));
		assertThrows(IllegalArgumentException.class, () -> config.setMulticastPort(-1));
		assertThrows(IllegalArgumentException.class, () -> config.setMulticastTimeToLive(256));
		config.setMulticastPort(65535);
		config.setMulticastTimeToLive(0);
		assertEquals(65535, config.getMulticastPort());
		assertEquals(0, config.getMulticastTimeToLive());

		// Only keys starting with "jeus.scf." are kept, so the other key reads back as null.
		config.setProperty("other.name", "x");
		config.setProperty("jeus.scf.other", "y");
		assertNull(config.getProperty("other.name"));
		assertEquals("y", config.getProperty("jeus.scf.other"));

		config.setSubGroupNames("web", "batch");
		assertArrayEquals(new String[] {"web", "batch"}, config.getSubGroupNames());
	}

	@Test
	void memberInfoAndViewKeepEveryFieldThroughTheirSerialForms() throws Exception {
		MemberInfo a = member("a", 38190);
		a.addSubGroup("web");
		a.setAttribute("role", "front");
		a.setPhysicalInformation("rack 1");
		MemberInfo b = member("b", 38191);
		// b differs from a in type and has no sub group, attribute or physical information, so
		// both shapes are round-tripped.
		b.setType(MemberType.SPR);

		assertEquals(a, roundTrip(a));
		assertEquals(b, roundTrip(b));

		Map<String, MemberInfo> members = new HashMap<String, MemberInfo>();
		members.put("a", a);
		members.put("b", b);
		// The View is built with sequence 7, timestamp 1234 and both members, and must keep all
		// three.
		View view = roundTrip(new View(7, 1234L, members));
		assertEquals(7, view.getSequence());
		assertEquals(1234L, view.getTimestamp());
		assertEquals(members, view.getMemberInfos());
		// The sorted set puts b first although its name sorts after a's, so its order is not by
		// name.
		assertEquals("b", view.getAllMemberInfos().first().getName());
	}

	@Test
	void memberStatesMoveOnlyAlongAllowedTransitions() {
		// A new MemberInfo cannot go straight to STOPPED; the trace then allows ALIVE to STOPPED,
		// rejects STOPPED to FAILED, allows STOPPED to ALIVE, ALIVE to FAILED and FAILED to READY,
		// and rejects READY to UNKNOWN.
		MemberInfo info = new MemberInfo("g", "a", 1L, 1L);
		assertThrows(IllegalStateException.class, () -> info.setState(MemberState.STOPPED));
		info.setState(MemberState.ALIVE);
		info.setState(MemberState.STOPPED);
		assertThrows(IllegalStateException.class, () -> info.setState(MemberState.FAILED));
		info.setState(MemberState.ALIVE);
		info.setState(MemberState.FAILED);
		info.setState(MemberState.READY);
		assertThrows(IllegalStateException.class, () -> info.setState(MemberState.UNKNOWN));
	}

	@Test
	void messagesWithAnotherMagicVersionOrClassAreRefused() throws Exception {
		MessageContainer message = new MessageContainer();
		message.setSender(member("a", 38190));
		byte[] bytes = AbstractTransport.convertMessage(message);
		assertEquals("a", AbstractTransport.parseMessage(bytes).getSender().getName());

		// Finds the magic sequence that parseMessage checks; the byte right after it is read as
		// the protocol version, so changing that byte gives the version error.
		int magic = indexOf(bytes, new byte[] {0x20, 0x21, (byte) 0x81, 0x19});
		byte[] wrongVersion = bytes.clone();
		wrongVersion[magic + 4] = 0x02;
		assertEquals("Protocol version mismatch", assertThrows(IOException.class, () -> AbstractTransport.parseMessage(wrongVersion)).getMessage());
		byte[] wrongMagic = bytes.clone();
		// Changing the first magic byte gives the magic-number error instead.
		wrongMagic[magic] = 0x21;
		assertEquals("Invalid magic number", assertThrows(IOException.class, () -> AbstractTransport.parseMessage(wrongMagic)).getMessage());

		// convertMessage still serializes a java.io.File as data, but parseMessage refuses that
		// class with InvalidClassException.
		message.setData(new File("data"));
		byte[] withFile = AbstractTransport.convertMessage(message);
		assertThrows(InvalidClassException.class, () -> AbstractTransport.parseMessage(withFile));
	}

	private static MemberInfo member(String name, int port) {
		MemberInfo info = new MemberInfo("g", name, 1000L + port, 42L);
		info.setAddress(Cluster.node(port));
		info.setState(MemberState.ALIVE);
		return info;
	}

	@SuppressWarnings("unchecked")
	private static <T> T roundTrip(T value) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(value);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			return (T) in.readObject();
		}
	}

	private static int indexOf(byte[] bytes, byte[] part) {
		// Returns the first start index of part, for example bytes {9, 1, 2} and part {1, 2} give
		// 1; no match throws AssertionError.
		for (int i = 0; i + part.length <= bytes.length; i++) {
			boolean found = true;
			for (int j = 0; j < part.length && found; j++) {
				found = bytes[i + j] == part[j];
			}
			if (found) {
				return i;
			}
		}
		throw new AssertionError("not found");
	}
}
