/*
 * Serializable contract for membership events: the member concerned and a view.
 */
package jeus.scf.event;

import java.io.Serializable;

import jeus.scf.MemberInfo;
import jeus.scf.View;

public interface Event extends Serializable {

    MemberInfo getConcerned();

    View getCurrentView();

}
