package jeus.scf.net.hybrid;

import jeus.scf.message.MessageContainer;
import jeus.scf.net.hybrid.HybridMulticastTransport.Type;

/**
 * State query, state answer or member probe of the hybrid transport; its data is a member name or
 * a MemberInfo.
 */
class HMTMessage extends MessageContainer {

    private final Type type;

    HMTMessage(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        return super.toString() + "[type=" + type + "]";
    }

}
