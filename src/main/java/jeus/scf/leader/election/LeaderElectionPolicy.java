/*
 * Contract for a leader election strategy: discovering the leader, re-electing, handling
 * announcements, and reporting progress.
 */
package jeus.scf.leader.election;

import jeus.scf.MemberInfo;
import jeus.scf.View;
import jeus.scf.leader.LeaderState;

public interface LeaderElectionPolicy {
	void discoverCurrentLeader();

	void electNewLeader();

	void leaderAnnounced(View view, MemberInfo sender);

	LeaderState getCurrentState();
}
