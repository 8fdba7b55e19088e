package jeus.scf.listener;

import jeus.scf.event.Fail;
import jeus.scf.event.Join;
import jeus.scf.event.Leave;

/**
 * Group membership change event listener interface.
 */
public interface MembershipListener extends Listener {
    /**
     * Called when a member joins.
     *
     * @param joinEvent the join event
     */
    void memberJoined(Join joinEvent);

    /**
     * Called when a member leaves.
     *
     * @param leaveEvent the leave event
     */
    void memberLeft(Leave leaveEvent);

    /**
     * Called when a member fails.
     *
     * @param failEvent the fail event
     */
    void memberFailed(Fail failEvent);
}
