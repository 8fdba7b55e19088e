/*
 * Gives one subgroup's view of an SCFBase by forwarding each call to it. Membership, leader,
 * liveness, messaging and listener calls pass the stored subgroup scope along. Member info
 * updates, failure-suspicion reports, locks and caches go to the base without it. The constructor
 * refuses the default group name, so every context is bound to a named subgroup.
 */
package jeus.scf;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;

import jeus.scf.cache.DistributedCache;
import jeus.scf.listener.Listener;

class SCFContextImpl implements SCFContext {
	private final SCFBase base;

	private final String subGroupScope;
	SCFContextImpl(SCFBase base, String subGroupScope) {
		this.base = base;
		this.subGroupScope = subGroupScope;
		// The check runs after the fields are set. A null scope fails here with a
		// NullPointerException, and the default group name fails with IllegalArgumentException.
		if (subGroupScope.equals(DEFAULT_GROUP_NAME))
			throw new IllegalArgumentException("Name of subGroup cannot be DefaultGroup");
	}

	public MemberInfo getMyInfo() {
		return base.getMyInfo();
	}

	@Override
	public void updateMyInfo(MemberInfo myInfo) {
		base.updateMyInfo(myInfo);
	}

	public Set<MemberInfo> getCurrentAliveMembers() {
		return base.getCurrentAliveMembers(subGroupScope);
	}

	@Override
	public Set<String> getCurrentAliveMemberNames() {
		return base.getCurrentAliveMemberNames(subGroupScope);
	}

	/**
	 * False when no leader is known. Otherwise it compares by name, so a leader info that differs
	 * from this member's info in other fields still counts as this member.
	 */
	public boolean isCurrentGroupLeader() {
		MemberInfo leader = getCurrentGroupLeader();
		return (leader != null && leader.getName().equals(getMyInfo().getName()));
	}

	public MemberInfo getCurrentGroupLeader() {
		return base.getCurrentGroupLeader(subGroupScope);
	}

	public MemberInfo getCurrentMemberInfo(String memberName) {
		return base.getCurrentMemberInfo(memberName, subGroupScope);
	}

	public boolean isMemberAlive(String memberName) {
		return base.isMemberAlive(memberName, subGroupScope);
	}

	@Override
	public void sendMessage(String component, byte[] message) throws IOException {
		// A null target is the only difference from the targeted overload below.
		base.sendMessage(component, subGroupScope, null, message);
	}

	public void sendMessage(String component, String targetMemberName, byte[] message) throws IOException {
		base.sendMessage(component, subGroupScope, targetMemberName, message);
	}

	@Override
	public void registerListener(Listener listener) {
		base.registerListener(listener, subGroupScope);
	}

	public void deregisterListener(Listener listener) {
		base.deregisterListener(listener, subGroupScope);
	}

	public Future<MemberInfo> reportMemberFailureSuspection(String memberName) {
		// the subgroup scope is not applied to suspicion reports
		return base.reportMemberFailureSuspection(memberName);
	}

	/**
	 * The base gets only the names here, so the subgroup has no part in which lock or cache is
	 * returned.
	 */
	public Lock getLock(String name, String key) {
		return base.getLock(name, key);
	}

	public DistributedCache getCache(String cacheName) {
		return base.getCache(cacheName);
	}

	@Override
	public String toString() {
		return "SCFContextImpl{" +
			"subGroupScope='" + subGroupScope + '\'' +
			'}';
	}
}
