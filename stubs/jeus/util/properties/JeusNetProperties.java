/*
 * Stand-in for the host server's jeus.util.properties.JeusNetProperties.
 */
package jeus.util.properties;

public class JeusNetProperties {
	public static final int DEFAULT_BACKLOG = 50;
}
