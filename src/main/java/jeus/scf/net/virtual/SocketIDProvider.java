/*
 * Supplies the current map of member names to their SocketIDs.
 */
package jeus.scf.net.virtual;

import java.util.Map;

import jeus.net.SocketID;

public interface SocketIDProvider {
	Map<String, SocketID> getCurrentInfos();
}
