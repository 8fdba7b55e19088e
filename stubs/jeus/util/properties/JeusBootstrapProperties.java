/*
 * Stand-in for the host server's jeus.util.properties.JeusBootstrapProperties: reads system
 * properties.
 */
package jeus.util.properties;

public class JeusBootstrapProperties {
	public static boolean getBooleanSystemProperty(String key, boolean defaultValue) {
		String value = System.getProperty(key);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}
}
