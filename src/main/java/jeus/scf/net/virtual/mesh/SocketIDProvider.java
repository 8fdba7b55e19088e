/*
 * Supplies the set of member addresses that the mesh transport keeps connected.
 */
package jeus.scf.net.virtual.mesh;

import java.util.Set;

import jeus.net.SocketID;

public interface SocketIDProvider {
	Set<SocketID> getCurrentInfos();
}
