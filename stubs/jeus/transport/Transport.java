/*
 * Stand-in for the host server's jeus.transport.Transport: the type of both ends of a transport.
 */
package jeus.transport;

public interface Transport {
}
