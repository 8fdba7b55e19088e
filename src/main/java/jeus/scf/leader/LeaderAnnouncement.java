/*
 * Message whose payload is a view, which getView casts back when the message is received.
 */
package jeus.scf.leader;

import jeus.scf.View;
import jeus.scf.message.MessageContainer;

class LeaderAnnouncement extends MessageContainer {

    LeaderAnnouncement(View view) {
        setData(view);
    }

    public View getView() {
        return (View) getData();
    }

}
