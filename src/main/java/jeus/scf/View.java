/*
 * Snapshot of group membership: a sequence number, a timestamp, and a map from member name to
 * MemberInfo. Serialization writes these fields by hand and rebuilds the map by member name when
 * read. toString renders the members as an aligned table, and clone gives a separate map with a
 * fresh timestamp.
 */
package jeus.scf;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public final class View implements Serializable, Cloneable {
	private static final long serialVersionUID = -3622098398659793103L;
	/**
	 * DateFormat is not thread-safe, so each thread formatting a view gets its own instance.
	 */
	private final static ThreadLocal<DateFormat> dateFormat =
			ThreadLocal.withInitial(() -> DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM));
	private int sequence;
	private long timestamp;
	/**
	 * Keyed by member name. The no-arg constructor leaves it null until readObject runs, and the
	 * three-arg constructor keeps the caller's map itself, so the caller's later changes show in
	 * this view.
	 */
	private Map<String, MemberInfo> memberInfos;

	public View() {
	}

	public View(int sequence, long timestamp, Map<String, MemberInfo> memberInfos) {
		this.sequence = sequence;
		this.timestamp = timestamp;
		this.memberInfos = memberInfos;
	}

	public int getSequence() {
		return sequence;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public MemberInfo getMemberInfo(String name) {
		return memberInfos.get(name);
	}

	public SortedSet<MemberInfo> getAllMemberInfos() {
		// A new set on each call, ordered by MemberInfo's natural ordering, so MemberInfo must be
		// Comparable. Members that compare as equal appear once.
		return new TreeSet<MemberInfo>(memberInfos.values());
	}

	public Map<String, MemberInfo> getMemberInfos() {
		// Returns the live map, not a copy, so changes through it alter this view.
		return memberInfos;
	}

	public boolean hasMemberInfo(MemberInfo memberInfo) {
		return memberInfos.containsValue(memberInfo);
	}

	public boolean hasMemberInfo(String name) {
		return memberInfos.containsKey(name);
	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		sequence = ois.readInt();
		timestamp = ois.readLong();
		// The count travels as a single signed byte, matching writeByte below, so this format
		// carries at most 127 members.
		int size = ois.readByte();
		memberInfos = new HashMap<String, MemberInfo>();
		for (int i = 0; i < size; i++) {
			MemberInfo member = (MemberInfo) ois.readObject();
			// Keys are not sent. They are rebuilt from each member's name, so two members with the
			// same name end up as one entry.
			memberInfos.put(member.getName(), member);
		}
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeInt(sequence);
		oos.writeLong(timestamp);
		oos.writeByte(memberInfos.size());
		for (MemberInfo member : memberInfos.values()) {
			oos.writeObject(member);
		}
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("  View sequence: ").append(sequence);
		sb.append(", timestamp: ").append(dateFormat.get().format(new Date(timestamp))).append("\r\n");
		sb.append("----------------------------------------------------------------------------------------------------------------------------------\r\n");
		// Each padded column is as wide as its longest value over all members. The address width
		// adds host length and port digits, and the +1 below leaves room for the colon. For host
		// "node1" and port 9736 that is 5+4=9, printed in 10 columns.
		int nameLength = 0, stateLength = 0, pidLength = 0, addressLength = 0;
		for (MemberInfo memberInfo : memberInfos.values()) {
			if (memberInfo.getName().length() > nameLength)
				nameLength = memberInfo.getName().length();
			if (memberInfo.getState().toString().length() > stateLength)
				stateLength = memberInfo.getState().toString().length();
			if (Long.toString(memberInfo.getProcessID()).length() > pidLength)
				pidLength = Long.toString(memberInfo.getProcessID()).length();
			if (memberInfo.getAddress().getHost().length() + Integer.toString(memberInfo.getAddress().getBasePort()).length() > addressLength)
				addressLength = memberInfo.getAddress().getHost().length() + Integer.toString(memberInfo.getAddress().getBasePort()).length();
		}
		
		// SPR members come first, then the rest by name. Members with the same name and the same
		// SPR-or-not status count as duplicates here and print once.
		Set<MemberInfo> sortedMembers = new TreeSet<MemberInfo>(new MemberInfoComparator());
		sortedMembers.addAll(memberInfos.values());
		
		for (MemberInfo memberInfo : sortedMembers) {
			sb.append(String.format("%" + nameLength + "s", memberInfo.getName()));
			sb.append(" | ").append(memberInfo.getType());
			sb.append(" | ").append(String.format("%" + pidLength + "s", memberInfo.getProcessID()));
			sb.append(" | ").append(String.format("%" + stateLength + "s", memberInfo.getState()));
			sb.append(" | ").append(String.format("%" + (addressLength + 1) + "s", memberInfo.getAddress().getHost() + ":" + memberInfo.getAddress().getBasePort()));
			sb.append(" | ").append(dateFormat.get().format(new Date(memberInfo.getStartedTime())));
			// A last-available time of 0 means none was recorded, shown as N/A.
			sb.append(" | ").append((memberInfo.getLastAvailableTime() == 0) ? "N/A" : dateFormat.get().format(new Date(memberInfo.getLastAvailableTime())));
			if (memberInfo.getSubGroups().size() > 0) {
				sb.append(" | ");
				for (String group : memberInfo.getSubGroups()) {
					sb.append(group).append(" ");
				}
			}
			sb.append("\r\n");
		}
		sb.append("----------------------------------------------------------------------------------------------------------------------------------");
		return sb.toString();
	}

	/**
	 * Copies the sequence but stamps the current time rather than the source's. The new map still
	 * holds the same MemberInfo objects as this view.
	 */
	public View clone() {
        View clonedView = null;
        try {
        	clonedView = (View)super.clone();

        	clonedView.sequence = this.sequence;
        	clonedView.timestamp = System.currentTimeMillis();

        	// copies the member map so the clone does not share it with this view
        	clonedView.memberInfos = new HashMap<String, MemberInfo>(this.memberInfos);
        } catch (CloneNotSupportedException e) {
        }
        // Returns null only if super.clone throws, which cannot happen while View implements
        // Cloneable.
        return clonedView;
    }

	private static class MemberInfoComparator implements Comparator<MemberInfo> {
		@Override
		public int compare(MemberInfo m1, MemberInfo m2) {
			// Orders SPR members before all others. Within the same side of that split, members
			// are ordered by name.
			if(m1.getType().equals(MemberType.SPR) && !m2.getType().equals(MemberType.SPR))
				return -1;
			if(!m1.getType().equals(MemberType.SPR) && m2.getType().equals(MemberType.SPR))
				return 1;
			return m1.getName().compareTo(m2.getName());
		}
	}
}
