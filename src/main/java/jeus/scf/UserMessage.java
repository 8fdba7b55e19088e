package jeus.scf;

import jeus.scf.message.MessageContainer;

/**
 * This message is created and sent by other components.
 */
public class UserMessage extends MessageContainer {
    private final String component;

    /**
     * Keeps the raw bytes as the container's data, tagged with the component they belong to, so a
     * receiver can hand the payload to the right component.
     */
    public UserMessage(String component, byte[] message) {
        setData(message);
        this.component = component;
    }

    public byte[] getMessage() {
        // The cast holds because the only shown constructor stores a byte array as the data.
        return (byte[]) getData();
    }

    public String getComponent() {
        return component;
    }

    @Override
    public String toString() {
        return super.toString() + "[component='" + component + "']";
    }
}
