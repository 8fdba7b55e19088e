/*
 * Event for a change in a member's info; it keeps the previous info so EventHandler can compare
 * old and new subgroups.
 */
package jeus.scf.event;

import jeus.scf.MemberInfo;
import jeus.scf.View;

public class Update extends AbstractEvent {

    private final MemberInfo previous;

    public Update(View currentView, MemberInfo concerned, MemberInfo previous) {
        super(concerned, currentView);
        this.previous = previous;
    }

    public MemberInfo getPrevious() {
        return previous;
    }

    @Override
    public String toString() {
        return "SCFEvent[Updating of " + getConcerned().getName() + "]";
    }

}
