package jeus.scf.listener;

import jeus.scf.event.LeaderChange;
import jeus.scf.event.Update;

/**
 * Finegrained view change event listener interface.
 */
public interface FinegrainedMembershipListener extends MembershipListener {
	/**
	 * Called when a member is updated.
	 *
	 * @param updateEvent the update event
	 */
	void memberUpdated(Update updateEvent);

	/**
	 * Called when leader is changed.
	 *
	 * @param leaderChangeEvent leadership change event
	 */
	void leaderChanged(LeaderChange leaderChangeEvent);
}
