/*
 * Names the kinds of cluster transport available.
 */
package jeus.scf.net;

public enum TransportType {
    DUMMY, HYBRID, MESH, TREE
}
