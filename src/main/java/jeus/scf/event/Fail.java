/*
 * Membership event for a failed member; toString reads "Failure & Recovery" when the recoverable
 * flag is set, otherwise "Failure".
 */
package jeus.scf.event;

import jeus.scf.MemberInfo;
import jeus.scf.View;

public class Fail extends AbstractEvent {

    private boolean ableToRecover;

    /**
     * Takes the view first and passes the arguments to the superclass in its own member-then-view
     * order.
     */
    public Fail(View currentView, MemberInfo concerned) {
        super(concerned, currentView);
    }

    public boolean isAbleToRecover() {
        return ableToRecover;
    }

    @Override
    public String toString() {
        return "SCFEvent[" + (ableToRecover ? "Failure & Recovery" : "Failure") + " of " + getConcerned().getName() + "]";
    }


}
