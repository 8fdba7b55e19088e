package jeus.scf.leader.election;

import jeus.scf.leader.election.BullyAlgorithm.Type;
import jeus.scf.message.MessageContainer;

/**
 * Election request, election response or leader query of the bully algorithm.
 */
class BAMessage extends MessageContainer {

    private final Type type;

    BAMessage(Type type) {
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
