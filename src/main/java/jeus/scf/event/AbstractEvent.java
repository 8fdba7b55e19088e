/*
 * Holds the member concerned and the view shared by all membership events; the package-private
 * constructor lets only classes in this package extend it.
 */
package jeus.scf.event;

import jeus.scf.MemberInfo;
import jeus.scf.View;

public abstract class AbstractEvent implements Event {
    private static final long serialVersionUID = -6956698128091798346L;

    private final MemberInfo concerned;
    private final View currentView;

    AbstractEvent(MemberInfo concerned, View currentView) {
        this.concerned = concerned;
        this.currentView = currentView;
    }

    @Override
    public MemberInfo getConcerned() {
        return concerned;
    }

    @Override
    public View getCurrentView() {
        return currentView;
    }

}
