/*
 * Tracks the cluster leader for this node and connects the view manager, the transport and the
 * election policy. start must run first: it starts the transport, then creates the policy and asks
 * it to discover the current leader. Incoming leader announcements go to the policy, and as leader
 * this node rebroadcasts its view after a delay. Changes to this node's info are sent to the
 * leader, or retried at the next leader assignment when that cannot happen yet. stop marks the
 * node stopped and waits for a confirmation before stopping the transport.
 */
package jeus.scf.leader;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import jeus.scf.JeusMessage_SystemClusteringFramework;
import jeus.scf.MemberInfo;
import jeus.scf.MemberState;
import jeus.scf.SCFBase;
import jeus.scf.View;
import jeus.scf.ViewManager;
import jeus.scf.leader.election.LeaderElectionPolicy;
import jeus.scf.message.MessageContainer;
import jeus.scf.net.AbstractTransport;
import jeus.scf.net.Handles;
import jeus.util.logging.JeusLogger;
import jeus.util.pool.ScheduledExecutor;

public class Leader {

    private static final JeusLogger logger = JeusLogger.getLogger(Leader.class);

    /**
     * Null until the first assignLeader call.
     */
    private volatile String name;

    private final SCFBase base;
    private final AbstractTransport transport;
    /**
     * Null before start, so isLeaderAssigned reports false until then.
     */
    private LeaderElectionPolicy policy;

    private CountDownLatch stopper;

    /**
     * Set when this node's info could not yet be delivered; assignLeader retries the update once a
     * leader name is recorded.
     */
    private volatile boolean needToUpdate = false;

    private final Runnable syncViewTask;
    /**
     * Lets many scheduleSyncView calls coalesce into one pending task.
     */
    private final AtomicBoolean syncViewScheduled = new AtomicBoolean();

    public Leader(SCFBase base, AbstractTransport transport) {
        this.base = base;
        this.transport = transport;
        transport.registerMessageHandler(this);

        // The flag is cleared only after the sync runs, so calls made while a task is pending add
        // nothing.
        syncViewTask = () -> {
            syncView();
            syncViewScheduled.set(false);
        };
    }

    public ViewManager getViewManager() {
        return base.getViewManager();
    }

    public String getCurrentLeaderName() {
        return name;
    }

    public boolean isLeaderAssigned() {
        return policy != null && policy.getCurrentState().equals(LeaderState.ASSIGNED);
    }

    public MemberInfo getMyInfo() {
        return base.getMyInfo();
    }

    /**
     * True only when a leader is assigned and its name matches this node's name.
     */
    public boolean isLeader() {
        return isLeaderAssigned() && name != null && name.equals(getMyInfo().getName());
    }

    public void sendMessage(MessageContainer message, String target) throws IOException {
        transport.send(message, target);
    }

    public void sendMessage(MessageContainer message) throws IOException {
        transport.send(message);
    }

    public void applyView(View view) {
        getViewManager().applyLeaderView(view);
    }

    public void registerMessageHandler(Object handler) {
        transport.registerMessageHandler(handler);
    }

    public void start() throws IOException {
        transport.start();
        policy = transport.createLeaderElectionPolicy();
        policy.discoverCurrentLeader();
    }

    public void updateMyInfo(MemberInfo newMyInfo) {
        // The local view is always updated; the leader's view is updated only when this node is
        // the leader.
        getViewManager().updateMemberInfo(newMyInfo, false);

        if (isLeader()) {
            getViewManager().updateMemberInfo(newMyInfo, true);
        } else {
            if (isLeaderAssigned()) {
                // Stays pending when the transport reports that the update was not delivered.
                needToUpdate = !transport.updateMyInfo();
            } else {
                needToUpdate = true;
            }
        }
    }

    public void leaderAbsenceDetected() {
        policy.electNewLeader();
    }

    public void scheduleSyncView() {
        if (syncViewScheduled.compareAndSet(false, true)) {
            ScheduledExecutor.getInstance().schedule(syncViewTask, base.getConfig().getSyncViewDelay(), TimeUnit.MILLISECONDS);
        }
    }

    private void syncView() {
        // Only the leader announces; on other nodes the scheduled task does nothing.
        if (isLeader()) {
            try {
                transport.send(makeAnnounceMessage());
            } catch (IOException e) {
                logger.severe("[DEBUG] Synchronizing leader view failed.", e);
            }
        }
    }

    public MessageContainer makeAnnounceMessage() {
        MessageContainer messageContainer = new LeaderAnnouncement(getViewManager().getCurrentView());
        messageContainer.setSender(getMyInfo());
        return messageContainer;
    }

    /**
     * Announcements sent by this node are not handled by itself.
     */
    @Handles(type = LeaderAnnouncement.class, allowLoopback = false)
    public void handleLeaderAnnounce(LeaderAnnouncement announce) {
        policy.leaderAnnounced(announce.getView(), announce.getSender());
    }

    public void assignLeader(String newLeader) {
        // A repeated name is ignored, so events and the pending-update retry happen only on a real
        // change.
        if (name == null || !name.equals(newLeader)) {
            if (name == null) {
                View currentView = base.getViewManager().getCurrentView();
                // On the first assignment, events are generated against the current view with null
                // as the previous view.
                getViewManager().generateEvents(null, base.getMyInfo(), currentView);
            }
            name = newLeader;
            if (logger.isLoggable(JeusMessage_SystemClusteringFramework._200_LEVEL)) {
                logger.log(JeusMessage_SystemClusteringFramework._200_LEVEL, JeusMessage_SystemClusteringFramework._200, name);
            }
            if (needToUpdate) {
                updateMyInfo(getViewManager().getMemberByNameFromIndividualView(base.getMyInfo().getName()));
            }
        }
    }

    public void stop() throws Exception {
        try {
            getViewManager().getMyInfo().setState(MemberState.STOPPED);
            // With no live members nothing will confirm, so a zero count lets the wait below
            // return at once.
            stopper = new CountDownLatch(base.getCurrentAliveMembers().isEmpty() ? 0 : 1);
            transport.send(new MessageContainer());
            // Waits at most the detection timeout; transport.stop in the finally runs even if
            // sending or waiting fails.
            stopper.await(base.getConfig().getDetectionTimeout(), TimeUnit.MILLISECONDS);
        } finally {
            transport.stop();
        }
    }

    public void confirmStopping() {
        // Before stop has created the latch, a confirmation is ignored.
        if (stopper != null) {
            stopper.countDown();
        }
    }

}
