/*
 * Picks a Leaf or Root role depending on whether a root SocketID is given. Sending, member-info
 * updates and leader-policy creation are forwarded to that role. start builds the network endpoint
 * at this member's address with the role as its listener, attaches the endpoint to the role and
 * then starts the role, which needs the endpoint to exist first.
 */
package jeus.scf.net.virtual.tree;

import java.io.IOException;

import jeus.io.protocol.message.ContentHandlerCreator;
import jeus.net.Endpoint;
import jeus.net.SocketID;
import jeus.scf.FutureMemberInfo;
import jeus.scf.JeusMessage_SystemClusteringFramework;
import jeus.scf.SCFBase;
import jeus.scf.SCFConfig;
import jeus.scf.leader.election.LeaderElectionPolicy;
import jeus.scf.message.MessageContainer;
import jeus.scf.net.AbstractTransport;
import jeus.util.properties.JeusNetProperties;

public class TreeVirtualMulticastTransport extends AbstractTransport {

    private final Role role;

    public TreeVirtualMulticastTransport(SCFBase base, SocketID root) {
        super(base);
        // A non-null root means this member connects to that root as a leaf; a null root makes
        // this member the root.
        if (root != null) {
            role = new Leaf(this, root);
        } else {
            role = new Root(this);
        }
        if (logger.isLoggable(JeusMessage_SystemClusteringFramework._140_LEVEL)) {
            logger.log(JeusMessage_SystemClusteringFramework._140_LEVEL,
                    JeusMessage_SystemClusteringFramework._140, role);
        }
    }
    @Override
    public void start() throws IOException {
        SCFConfig config = base.getConfig();
        // Both timeouts come from the detection timeout; for example, 3000 passes 6000 and 3000,
        // with the doubling done in long arithmetic.
        Endpoint endpoint =  new Endpoint("System Clustering Framework",
                base.getViewManager().getMyInfo().getAddress(),
                new ContentHandlerCreator(),
                role, JeusNetProperties.DEFAULT_BACKLOG,
                true, config.getDetectionTimeout() * 2L,
                config.getDetectionTimeout()
        );

        endpoint.setNeedSafeClose(false);

        // Must precede role.start, because Root.start exports this endpoint.
        role.setEndpoint(endpoint);

        role.start();
        // Cleared only after the role starts, so a failed start leaves stopped unchanged.
        stopped = false;
    }

    @Override
    public void stop() throws Exception {
        super.stop();
        role.stop();
    }

    @Override
    protected void reportMemberFailureSuspectionInternal(String memberName, FutureMemberInfo future) {

    }

    @Override
    public LeaderElectionPolicy createLeaderElectionPolicy() {
        // Leadership is fixed by role: the policy is told whether this member is the root.
        return new DesignatedLeaderMode(base.getLeader(), role.isRoot());
    }

    @Override
    public boolean updateMyInfo() {
        return role.updateMyInfo();
    }

    @Override
    protected void doSend(MessageContainer message) throws IOException {
        role.doSend(message);
    }

    @Override
    protected void doSend(MessageContainer message, String target) throws IOException {
        role.doSend(message, target);
    }

    /**
     * Accessor the roles use to reach the view manager, the leader and this member's info.
     */
    SCFBase getSCFBase() {
        return base;
    }

    boolean isStopped() {
        return stopped;
    }

}
