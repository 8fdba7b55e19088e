/*
 * Leader election with a fixed leader: the root assigns itself and upgrades its view during
 * discovery, and the other members never elect anyone but adopt whichever member announces a view.
 * A non-root member reports ASSIGNING from an election request until the next announcement.
 */
package jeus.scf.net.virtual.tree;

import jeus.scf.MemberInfo;
import jeus.scf.View;
import jeus.scf.leader.Leader;
import jeus.scf.leader.LeaderState;
import jeus.scf.leader.election.LeaderElectionPolicy;

class DesignatedLeaderMode implements LeaderElectionPolicy {
	private final Leader leader;
	private final boolean isRoot;
	/**
	 * Volatile so a change made in one callback is visible to getCurrentState on another thread.
	 */
	private volatile boolean connected;

	DesignatedLeaderMode(Leader leader, boolean isRoot) {
		this.leader = leader;
		this.isRoot = isRoot;
	}

	@Override
	public void discoverCurrentLeader() {
		if(isRoot) {
			connected = true;
			leader.assignLeader(leader.getMyInfo().getName());
			leader.getViewManager().upgradeIndividualView();
		}
	}

	@Override
	public void electNewLeader() {
		// The root ignores election requests and stays assigned.
		if(!isRoot) {
			connected = false;
		}
	}

	@Override
	public void leaderAnnounced(View newView, MemberInfo sender) {
		if(!isRoot) {
			connected = true;
			leader.assignLeader(sender.getName());
			leader.applyView(newView);
		}
	}

	@Override
	public LeaderState getCurrentState() {
		return connected ? LeaderState.ASSIGNED : LeaderState.ASSIGNING;
	}
}
