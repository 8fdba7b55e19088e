package jeus.scf.message;

/**
 * Receives incoming messages. getType returns a fixed byte per handler kind that decides its
 * privilege.
 */
public interface MessageHandler {
	
	/**
	 * Call Back method which have to analyze the incoming message
	 * @param message incoming message to be analyzed
	 */
	void onMessage(Message message);
	
	/**
	 * Gets the type of the Handler. It used to specify the handler has privilege or not. Each Handler type
	 * has predetermined number, and this method should return that number.
	 * 
	 * @return the type of handler
	 */
	byte getType();
}
