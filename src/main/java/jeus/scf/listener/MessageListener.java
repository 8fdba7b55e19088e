package jeus.scf.listener;

import jeus.scf.UserMessage;

/**
 * Messages sent through the connectors are delivered to the message listeners.
 */
public interface MessageListener extends ComponentAwareListener {
    /**
     * Delivers the user message.
     *
     * @param message the user message
     */
    void onMessage(UserMessage message);
}
