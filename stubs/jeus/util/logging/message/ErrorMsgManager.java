/*
 * Stand-in for the host server's jeus.util.logging.message.ErrorMsgManager: gives each message
 * field of a message class an id and keeps its text, prefixed with the module name and number.
 */
package jeus.util.logging.message;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ErrorMsgManager {
	private static final AtomicInteger nextId = new AtomicInteger();
	private static final Map<Integer, String> messages = new ConcurrentHashMap<Integer, String>();

	public static void init(Class<?> messageClass) {
		try {
			String moduleName = (String) messageClass.getField("moduleName").get(null);
			for (Field field : messageClass.getFields()) {
				int modifiers = field.getModifiers();
				if (field.getType() == int.class && Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)
						&& field.getName().matches("_\\d+")) {
					int id = nextId.incrementAndGet();
					String text = (String) messageClass.getField(field.getName() + "_MSG").get(null);
					messages.put(id, "[" + moduleName + "-" + field.getName().substring(1) + "] " + text.replace("'", "''"));
					field.setInt(null, id);
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String format(int messageId, Object... params) {
		String text = messages.get(messageId);
		return text == null ? "[" + messageId + "]" : MessageFormat.format(text, params);
	}
}
