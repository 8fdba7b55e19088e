/*
 * Stand-in for the host server's jeus.util.logging.JeusLogger: a java.util.logging.Logger that logs
 * the messages registered by ErrorMsgManager under their ids.
 */
package jeus.util.logging;

import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import jeus.util.logging.message.ErrorMsgManager;

public class JeusLogger extends Logger {
	private JeusLogger(String name) {
		super(name, null);
	}

	public static synchronized JeusLogger getLogger(Class<?> clazz) {
		Logger existing = LogManager.getLogManager().getLogger(clazz.getName());
		if (existing instanceof JeusLogger) {
			return (JeusLogger) existing;
		}
		JeusLogger logger = new JeusLogger(clazz.getName());
		LogManager.getLogManager().addLogger(logger);
		return logger;
	}

	public void log(Level level, int messageId, Object... params) {
		if (!isLoggable(level)) {
			return;
		}
		LogRecord record = new LogRecord(level, ErrorMsgManager.format(messageId, params));
		record.setLoggerName(getName());
		if (params.length > 0 && params[params.length - 1] instanceof Throwable) {
			record.setThrown((Throwable) params[params.length - 1]);
		}
		log(record);
	}

	public void severe(String message, Throwable thrown) {
		log(Level.SEVERE, message, thrown);
	}
}
