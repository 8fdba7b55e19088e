/*
 * Membership event for a member joining; the three-argument constructor marks a rejoin, which
 * toString reports as "Rejoining" instead of "Joining".
 */
package jeus.scf.event;

import jeus.scf.MemberInfo;
import jeus.scf.View;

public class Join extends AbstractEvent {

    private boolean isRejoin;

    /**
     * Leaves isRejoin false, so this event is a plain join.
     */
    public Join(View currentView, MemberInfo concerned) {
        super(concerned, currentView);
    }

    public Join(View currentView, MemberInfo concerned, boolean isRejoin) {
        super(concerned, currentView);
        this.isRejoin = isRejoin;
    }

    public boolean isRejoin() {
        return isRejoin;
    }

    @Override
    public String toString() {
        return "SCFEvent[" + (isRejoin ? "Rejoining" : "Joining")  + " of " + getConcerned().getName() + "]";
    }

}
