/*
 * Stand-in for the host server's jeus.io.protocol.message.ContentHandlerCreator: the endpoint
 * stand-in frames its own messages, so this holds nothing.
 */
package jeus.io.protocol.message;

public class ContentHandlerCreator {
}
