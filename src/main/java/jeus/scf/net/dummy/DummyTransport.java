/*
 * Delivers messages only inside this process, with no network. Every broadcast, and every send
 * addressed to this member, is queued on one executor thread that calls handleMessage, so local
 * handlers see messages in the order they were sent. A send addressed to any other member is
 * dropped. Failure suspicion never probes anything. Leader election uses the bully algorithm with
 * the configured discovery timeout.
 */
package jeus.scf.net.dummy;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import jeus.scf.FutureMemberInfo;
import jeus.scf.JeusMessage_SystemClusteringFramework;
import jeus.scf.SCFBase;
import jeus.scf.leader.election.BullyAlgorithm;
import jeus.scf.leader.election.LeaderElectionPolicy;
import jeus.scf.message.MessageContainer;
import jeus.scf.net.AbstractTransport;

public class DummyTransport extends AbstractTransport {
    private final Executor executor;

    public DummyTransport(SCFBase base) {
        super(base);
        // A single thread keeps delivery sequential and off the caller's thread.
        executor = Executors.newSingleThreadExecutor(
                r->new Thread(r, "Executor thread for Dummy Transport")
        );
        if (logger.isLoggable(JeusMessage_SystemClusteringFramework._130_LEVEL)) {
            logger.log(JeusMessage_SystemClusteringFramework._130_LEVEL, JeusMessage_SystemClusteringFramework._130);
        }
    }

    @Override
    public void start() {
        // Only clears the flag, since there is no channel to open.
        stopped = false;
    }

    @Override
    public LeaderElectionPolicy createLeaderElectionPolicy() {
        return new BullyAlgorithm(base.getLeader(), base.getConfig().getDiscoveryTimeout());
    }

    @Override
    protected void reportMemberFailureSuspectionInternal(String memberName, FutureMemberInfo future) {
        /* Dummy system never detects failure */
    }

    @Override
    protected void doSend(MessageContainer message) {
        executor.execute(()-> this.handleMessage(message));
    }

    @Override
    protected void doSend(MessageContainer message, String targetInstanceName) {
        // Messages for other members are discarded because no other member is reachable.
        if(targetInstanceName.equals(base.getMyInfo().getName())) {
            executor.execute(()-> this.handleMessage(message));
        }
    }
}
