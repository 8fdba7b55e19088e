/*
 * Describes one cluster member: its group, name, type, lifecycle state, start and last-seen times,
 * process id, subgroups, attributes and address. State changes go through setState, which asks
 * MemberState whether the move is allowed. compareTo ranks SPR members first and then earlier
 * starters, and hasHigherPriorityThan exposes that ranking as a boolean. Hand-written writeObject
 * and readObject define the serialized form, and getClone makes a copy with its own subgroup set
 * and attribute map.
 */
package jeus.scf;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import jeus.net.SocketID;
import jeus.util.ProtocolUtil;

public class MemberInfo implements Comparable<MemberInfo>, Serializable, Cloneable {
	private static final long serialVersionUID = -6884257835757716452L;
	
	/**
	 * values() returns a new array on every call, so one copy of each is kept for readObject to
	 * turn stored ordinal bytes back into constants.
	 */
	private static final MemberType[] typeCache = MemberType.values();
	private static final MemberState[] stateCache = MemberState.values();
	
	private String group;
	private String name;
	private MemberType type = MemberType.UNK;
	
	private MemberState state = MemberState.UNKNOWN;
	
	private long startedTime;
	/**
	 * volatile so that a time set by one thread is seen by others without locking; it is the only
	 * volatile field here.
	 */
	private volatile long lastAvailableTime;
	private long processID;
	/**
	 * Both collections stay null until first needed, and readObject also leaves them null when the
	 * stored count is zero.
	 */
	private Set<String> subGroups;
	private Map<Serializable, Serializable> attributes;
	private SocketID address;
	private String physicalInformation;
	
	/**
	 * lastAvailableTime starts equal to startedTime, so a fresh member counts as seen at its
	 * start.
	 */
	public MemberInfo(String group, String name, long startedTime, long processID) {
		this.group = group;
		this.name = name;
		this.startedTime = startedTime;
		this.lastAvailableTime = startedTime;
		this.processID = processID;
	}
	
	public String getGroup() {
		return group;
	}
	
	public String getName() {
		return name;
	}
	
	public MemberType getType() {
		return type;
	}
	
	public void setType(MemberType type) {
		this.type = type;
	}
	
	boolean addSubGroup(String subGroupName) {
		if (subGroups == null)
			subGroups = new HashSet<>();
		return subGroups.add(subGroupName);
	}
	
	boolean removeSubGroup(String subGroupName) {
		return subGroups != null && subGroups.remove(subGroupName);
	}
	
	boolean isBelongingToSubGroup(String subGroupName) {
		// The default group name always matches, even when no subgroups were added. A null
		// subGroupName throws NullPointerException from equals.
		return (subGroupName.equals(SCFContext.DEFAULT_GROUP_NAME)) || (subGroups != null && subGroups.contains(subGroupName));
	}

	/**
	 * Returns the live set, so callers see and can change this member's subgroups. When there are
	 * none, a fresh empty set is returned and not kept, so adding to it changes nothing here.
	 */
	public synchronized Set<String> getSubGroups() {
		return subGroups == null ? new HashSet<>(): subGroups;
	}
	
	public MemberState getState() {
		return state;
	}
	
	public void setState(MemberState state) {
		// Asks the current state whether the move is allowed. For example, ALIVE to READY is
		// accepted, while UNKNOWN to READY throws IllegalStateException and leaves the state
		// unchanged.
		if (this.state.isTransitableTo(state))
			this.state = state;
		else
			throw new IllegalStateException(this.state + " can not be transited to " + state);
	}
	
	/**
	 * READY counts as running as well as ALIVE; FAILED, STOPPED and UNKNOWN do not.
	 */
	public boolean isRunning() {
		return state == MemberState.ALIVE || state == MemberState.READY;
	}
	
	public boolean isStopped() {
		return state == MemberState.STOPPED;
	}
	
	public boolean isFailed() {
		return state == MemberState.FAILED;
	}
	
	public long getStartedTime() {
		return startedTime;
	}
	
	public long getLastAvailableTime() {
		return lastAvailableTime;
	}
	
	public void setLastAvailableTime(long lastAvailableTime) {
		this.lastAvailableTime = lastAvailableTime;
	}
	
	public long getProcessID() {
		return processID;
	}

	/**
	 * Reading never creates the map. getAttributes, by contrast, creates and keeps an empty map,
	 * so the map it returns is live.
	 */
	public Serializable getAttribute(Serializable key) {
		if (attributes == null)
			return null;
		
		return attributes.get(key);
	}
	
	public Map<Serializable, Serializable> getAttributes() {
		if (attributes == null)
			attributes = new HashMap<>();
		
		return attributes;
	}
	
	public void setAttribute(Serializable key, Serializable value) {
		if (attributes == null)
			attributes = new HashMap<>();
		
		attributes.put(key, value);
	}
	
	public void setAttributes(Map<Serializable, Serializable> keyValues) {
		if (attributes == null)
			attributes = new HashMap<>();
		
		attributes.putAll(keyValues);
	}
	
	public Serializable removeAttribute(Serializable key) {
		if (attributes == null)
			return null;
		
		return attributes.remove(key);
	}
	
	public SocketID getAddress() {
		return address;
	}
	
	public void setAddress(SocketID address) {
		this.address = address;
	}

	public String getPhysicalInformation() {
		return physicalInformation;
	}

	public void setPhysicalInformation(String physicalInformation) {
		this.physicalInformation = physicalInformation;
	}

	@Override
	public int compareTo(MemberInfo o) {
		// SPR members rank ahead of all others. Within the same side, the earlier startedTime
		// ranks first, and equal times fall back to reverse name order. For example, with both
		// members NML, one started at 100 precedes one started at 200. With equal times, "b"
		// precedes "a", because the comparison is o.name.compareTo(name).
		if (type == MemberType.SPR && o.type != MemberType.SPR) {
			return -1;
		} else if (type != MemberType.SPR && o.type == MemberType.SPR) {
			return 1;
		} else {
			return (startedTime == o.startedTime)? o.name.compareTo(name) : Long.compare(startedTime, o.startedTime);
		}
	}

	/**
	 * Reads fields in exactly the order writeObject wrote them, so changing one method without the
	 * other breaks reading of stored data.
	 */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		// Serialization Format
		// String group;	 		:writeUTF()
		// String name;				:writeUTF()
		// MemberType type;			:writeByte()
		// MemberState state;		:writeByte()
		// long startedTime;		:writeLong()
		// long lastAvailableTime;	:writeLong()
		// long processID;			:writeLong()
		// Set<String> subGroups;	:writeByte() + Strings && size == 0 is null
		// attributes;				:writeByte() + Object Items && size == 0 is null
		group = stream.readUTF();
		name = stream.readUTF();
		type = valueAt(typeCache, stream.readByte());
		state = valueAt(stateCache, stream.readByte());
		startedTime = stream.readLong();
		lastAvailableTime = stream.readLong();
		processID = stream.readLong();
		// A count of zero or less leaves the set null, so an empty set that was written out comes
		// back as null.
		byte size = stream.readByte();
		if (size > 0) {
			subGroups = new HashSet<>();
			for (int i = 0; i < size; i++)
				subGroups.add(stream.readUTF());
		}
		size = stream.readByte();
		if (size > 0) {
			attributes = new HashMap<>();
			for (int i = 0; i < size; i++)
				attributes.put((Serializable) stream.readObject(), (Serializable) stream.readObject());
		}
		// address and physicalInformation follow the attribute items as the last two entries of
		// the format.
		address = (SocketID) stream.readObject();
		physicalInformation = ProtocolUtil.readString(stream);
	}

	/**
	 * Turns a stored byte back into an enum constant and rejects out-of-range ordinals with
	 * InvalidObjectException instead of an array index error. For example, 4 is rejected for
	 * MemberType, whose indices run from 0 to 3.
	 */
	private static <T> T valueAt(T[] values, int ordinal) throws InvalidObjectException {
		if (ordinal < 0 || ordinal >= values.length)
			throw new InvalidObjectException("Invalid ordinal: " + ordinal);
		return values[ordinal];
	}
	
	/**
	 * Enums are written as ordinal bytes, so reordering the MemberType or MemberState constants
	 * changes what stored data means.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException {
		stream.writeUTF(group);
		stream.writeUTF(name);
		stream.writeByte(type.ordinal());
		stream.writeByte(state.ordinal());
		stream.writeLong(startedTime);
		stream.writeLong(lastAvailableTime);
		stream.writeLong(processID);
		stream.writeByte(subGroups != null ? subGroups.size() : 0);
		if (subGroups != null) {
			for (String s: subGroups) {
				stream.writeUTF(s);
			}
		}
		stream.writeByte(attributes != null ? attributes.size() : 0);
		if (attributes != null) {
			for (Map.Entry<Serializable, Serializable> entry : attributes.entrySet()) {
				stream.writeObject(entry.getKey());
				stream.writeObject(entry.getValue());
			}
		}
		stream.writeObject(address);
		ProtocolUtil.writeString(physicalInformation, stream);
	}

	/**
	 * Matches on name, process id, start time, type and address only. Group, state, subgroups,
	 * attributes and last-seen time may differ, so a member whose state changed still counts as
	 * the same member.
	 */
	public boolean isSameMember(MemberInfo other) {
		return other != null && Objects.equals(name, other.name) && Objects.equals(processID, other.processID) &&
				Objects.equals(startedTime, other.startedTime) && Objects.equals(type, other.type) &&
				Objects.equals(address, other.address);
	}

	/**
	 * True when compareTo puts this member first: an SPR over a non-SPR, or otherwise the earlier
	 * starter.
	 */
	public boolean hasHigherPriorityThan(MemberInfo other) {
		return compareTo(other) < 0;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		MemberInfo memberInfo = (MemberInfo) o;
		// Compares every field except group and lastAvailableTime, so updating only the last-seen
		// time keeps two copies equal.
		return Objects.equals(startedTime, memberInfo.startedTime) &&
				Objects.equals(processID, memberInfo.processID) &&
				Objects.equals(subGroups, memberInfo.subGroups) &&
				Objects.equals(attributes, memberInfo.attributes) &&
				Objects.equals(name, memberInfo.name) &&
				Objects.equals(type, memberInfo.type) &&
				Objects.equals(state, memberInfo.state) &&
				Objects.equals(address, memberInfo.address) &&
				Objects.equals(physicalInformation, memberInfo.physicalInformation);
	}
	
	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, which keeps the two methods consistent.
		return Objects.hash(name, type, startedTime, processID, subGroups, attributes, state, address, physicalInformation);
	}
	
	@Override
	public String toString() {
		// Needs address to be set, since getAddress().getHost() throws NullPointerException when
		// it is null. A lastAvailableTime of 0 prints as N/A.
		return   "Member [ " + name + " | " + type + " | " + processID + " | " + state + " | " + getAddress().getHost() + ":" + getAddress().getBasePort() +
				" | " + new Date(startedTime) + " | " + ((lastAvailableTime == 0L) ? "N/A" : new Date(lastAvailableTime)) + 
				((subGroups != null) ? (" | " + subGroups) : "") + " ]";
	}

	/**
	 * Uses the same layout as toString, with the attributes appended when they are present and
	 * non-empty.
	 */
	String dumpAll() {
		return   "Member [ " + name + " | " + type + " | " + processID + " | " + state + " | " + getAddress().getHost() + ":" + getAddress().getBasePort() +
				" | " + new Date(startedTime) + " | " + ((lastAvailableTime == 0L) ? "N/A" : new Date(lastAvailableTime)) + 
				((subGroups != null) ? (" | " + subGroups) : "") +
				((attributes != null && !attributes.isEmpty()) ? " | " + attributes : "") + " ]";
	}

	/**
	 * Gives the copy its own subgroup set and attribute map, so adding or removing entries does
	 * not touch this member. The keys, values and address are shared with the original.
	 */
	public MemberInfo getClone() {
		MemberInfo result = new MemberInfo(group, name, startedTime, processID);
		result.type = type;
		result.state = state;

		if (attributes != null)
			result.attributes = new HashMap<>(attributes);
		result.address = address;
		result.lastAvailableTime = lastAvailableTime;
		if (subGroups != null)
			result.subGroups = new HashSet<>(subGroups);

		result.physicalInformation = physicalInformation;

		return result;
	}
}
