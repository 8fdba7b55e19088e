/*
 * Election states; Leader counts a leader as present only in ASSIGNED.
 */
package jeus.scf.leader;

public enum LeaderState {

    UNKNOWN,
    ASSIGNED,
    ASSIGNING

}
