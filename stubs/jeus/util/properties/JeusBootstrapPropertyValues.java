/*
 * Stand-in for the host server's jeus.util.properties.JeusBootstrapPropertyValues.
 */
package jeus.util.properties;

public class JeusBootstrapPropertyValues {
	public static String getSystemProperty(String key) {
		return System.getProperty(key);
	}
}
