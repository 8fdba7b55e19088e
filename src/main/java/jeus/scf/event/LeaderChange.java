/*
 * Event naming the new leader; EventHandler returns early for it, so no listener receives it.
 */
package jeus.scf.event;

import jeus.scf.MemberInfo;
import jeus.scf.View;

public class LeaderChange extends AbstractEvent {

    public LeaderChange(View currentView, MemberInfo concerned) {
        super(concerned, currentView);
    }

    @Override
    public String toString() {
        return "SCFEvent[Leader change to " + getConcerned().getName() + "]";
    }

}
