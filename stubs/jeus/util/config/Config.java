/*
 * Stand-in for the host server's jeus.util.config.Config: Properties that keep only the keys
 * accept takes, with typed accessors that store their values as strings.
 */
package jeus.util.config;

import java.util.Map;
import java.util.Properties;

public class Config extends Properties {
	protected boolean accept(String key) {
		return true;
	}

	@Override
	public synchronized Object put(Object key, Object value) {
		return key instanceof String && accept((String) key) ? super.put(key, value) : null;
	}

	@Override
	public synchronized void putAll(Map<?, ?> map) {
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}

	public void setIntProperty(String key, int value) {
		setProperty(key, String.valueOf(value));
	}

	public int getIntProperty(String key, int defaultValue) {
		String value = getProperty(key);
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}

	public void setLongProperty(String key, long value) {
		setProperty(key, String.valueOf(value));
	}

	public long getLongProperty(String key, long defaultValue) {
		String value = getProperty(key);
		return value == null ? defaultValue : Long.parseLong(value.trim());
	}

	public void setBooleanProperty(String key, boolean value) {
		setProperty(key, String.valueOf(value));
	}

	public boolean getBooleanProperty(String key, boolean defaultValue) {
		String value = getProperty(key);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}
}
