/*
 * Stand-in for the host server's jeus.util.message.JeusMessage: the base class of message classes.
 */
package jeus.util.message;

public class JeusMessage {
}
