/*
 * Membership event for a member leaving the cluster, carrying only the member and view.
 */
package jeus.scf.event;

import jeus.scf.MemberInfo;
import jeus.scf.View;

public class Leave extends AbstractEvent {

    public Leave(View currentView, MemberInfo concerned) {
        super(concerned, currentView);
    }

    @Override
    public String toString() {
        return "SCFEvent[Leaving of " + getConcerned().getName() + "]";
    }

}
