/*
 * Runs cluster messaging over a reliable multicast sender and receiver. Incoming bytes reach
 * onMessage, which parses them and calls handleMessage; that refreshes the sender's last-available
 * time and clears any suspicion before normal dispatch. A self-rescheduling SendingHealthReport
 * broadcasts a heartbeat when nothing was sent within the timeout. It marks silent running members
 * as suspicious, and starts verifyFailure if a member stays silent for a second period.
 * Verification broadcasts a STATE_QUERY. Replies either record the member as stopped or count
 * confirmers in ConfirmFailure, which declares failure once every recorded peer confirms or its
 * timer fires. PROBE_MEMBER lets a suspect answer with a heartbeat and lets other members suppress
 * their own verification.
 */
package jeus.scf.net.hybrid;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import jeus.scf.FutureMemberInfo;
import jeus.scf.JeusMessage_SystemClusteringFramework;
import jeus.scf.MemberInfo;
import jeus.scf.MemberState;
import jeus.scf.SCFBase;
import jeus.scf.SCFConfig;
import jeus.scf.leader.election.BullyAlgorithm;
import jeus.scf.leader.election.LeaderElectionPolicy;
import jeus.scf.message.MessageContainer;
import jeus.scf.net.AbstractTransport;
import jeus.scf.net.Handles;
import jeus.transport.Transport;
import jeus.transport.TransportException;
import jeus.transport.TransportFactory;
import jeus.transport.rmc.ReliableMulticastTransportConfig;
import jeus.transport.rmc.ReliableMulticastTransportFactory;
import jeus.transport.rmc.ReliableMulticastTransportServer;
import jeus.transport.rmc.ReliableTransport;
import jeus.transport.rmc.ReliableTransportListener;
import jeus.util.pool.ScheduleTask;
import jeus.util.pool.ScheduledExecutor;

public class HybridMulticastTransport extends AbstractTransport implements ReliableTransportListener {
    /**
     * MemberInfo attribute marking a member that has missed one silence period; only
     * present-and-true counts as suspicious.
     */
    private static final String SUSPICIOUS_KEY = "__$$Suspicious";

    private final ReliableTransport sender;
    private final ReliableMulticastTransportServer receiver;
    private final String name;

    /**
     * Updated only by broadcast doSend after a successful send; the health report compares it with
     * the timeout to decide whether a heartbeat is due.
     */
    private volatile long lastMessageSentTime;
    /**
     * Detection timeout in milliseconds, compared against currentTimeMillis differences.
     */
    private final long timeout;

    public enum Type {
        STATE_QUERY,
        STATE_ANSWER,
        PROBE_MEMBER
    }

    /**
     * Active verifications by member name; putIfAbsent in verifyFailure keeps at most one per
     * member.
     */
    private final ConcurrentMap<String, ConfirmFailure> confirmingTasks = new ConcurrentHashMap<>();

    public HybridMulticastTransport(SCFBase base) {
        super(base);
        SCFConfig config = base.getConfig();
        this.name = config.getInstanceName();
        this.timeout = config.getDetectionTimeout();

        // Receiver and sender share one config. The receiver binds to the multicast group and
        // delivers to this listener on one executor thread. Any TransportException is rethrown
        // unchecked, so construction fails.
        try {
            ReliableMulticastTransportFactory factory =
                    (ReliableMulticastTransportFactory) TransportFactory.getTransportFactory("rmc");
            ReliableMulticastTransportConfig tconfig = factory.createTransportConfig();
            tconfig.setGroup(config.getGroupName());
            tconfig.setName(name);
            tconfig.setPort(config.getMulticastPort());
            tconfig.setAddress(config.getMulticastAddr());
            tconfig.setTimeToLive(config.getMulticastTimeToLive());
            tconfig.setInterfaceAddress(config.getInterfaceAddress());
            tconfig.setExecutorSize(1);

            receiver = (ReliableMulticastTransportServer) factory.bind(tconfig);
            receiver.setTransportListener(this);
            sender = (ReliableTransport) factory.connect(tconfig);
        } catch (TransportException e) {
            throw new RuntimeException(e);
        }

        // Registers handleHMTMessages for HMTMessage.
        registerMessageHandler(this);

        if (logger.isLoggable(JeusMessage_SystemClusteringFramework._110_LEVEL)) {
            logger.log(JeusMessage_SystemClusteringFramework._110_LEVEL, JeusMessage_SystemClusteringFramework._110);
        }
    }

    @Override
    public void handleMessage(MessageContainer msg) {
        MemberInfo original, sender = msg.getSender();
        if ((original = base.getViewManager().getMemberByNameFromIndividualView(sender.getName())) != null) {
            original.setLastAvailableTime(System.currentTimeMillis());
            if(isSuspicious(original)) {
                if(logger.isLoggable(JeusMessage_SystemClusteringFramework._113_LEVEL)) {
                    logger.log(JeusMessage_SystemClusteringFramework._113_LEVEL, JeusMessage_SystemClusteringFramework._113, original.getName());
                }
                setSuspicious(original, false);
            }
        }

        super.handleMessage(msg);
    }

    private boolean isSuspicious(MemberInfo memberInfo) {
        Object suspicious = memberInfo.getAttribute(SUSPICIOUS_KEY);
        return suspicious != null && (boolean) suspicious;
    }

    private void setSuspicious(MemberInfo memberInfo, boolean suspicious) {
        if(suspicious) {
            memberInfo.setAttribute(SUSPICIOUS_KEY, true);
        } else {
            memberInfo.removeAttribute(SUSPICIOUS_KEY);
        }
    }

    @Override
    public void start() throws IOException {
        // The receiver starts before the sender, and every failure surfaces as IOException. The
        // first health report runs one timeout later. stopped is cleared last, so sends before
        // that point are dropped.
        try {
            receiver.start();
            sender.start();
        } catch (Throwable e) {
            if(e instanceof IOException) {
                throw (IOException) e;
            } else {
                throw new IOException(e);
            }
        }
        ScheduledExecutor.getInstance().schedule(new SendingHealthReport(), timeout);
        stopped = false;
    }

    @Override
    public void stop() throws Exception {
        // Marks stopped first so that send drops new messages while the channels shut down.
        super.stop();
        try {
            sender.stop();
            receiver.stop();
        } catch (Throwable e) {
            if(e instanceof IOException) {
                throw (IOException) e;
            } else {
                throw new IOException(e);
            }
        }
    }

    @Override
    public LeaderElectionPolicy createLeaderElectionPolicy() {
        return new BullyAlgorithm(base.getLeader(), base.getConfig().getDiscoveryTimeout());
    }

    @Override
    public void reportMemberFailureSuspectionInternal(String memberName, FutureMemberInfo future) {
        ScheduledExecutor.getInstance().schedule(
                () -> {
                    if (!future.isSuppressed()) {
                        MessageContainer container = new HMTMessage(Type.PROBE_MEMBER);
                        container.setData(memberName);
                        try {
                            send(container);
                        } catch (IOException e) {
                            future.failed(e);
                            base.verifyDone(memberName);
                        }
                    }
                },
                new Random().nextInt((int) base.getConfig().getDetectionTimeout()),
                TimeUnit.MILLISECONDS);
    }

    @Override
    protected void doSend(MessageContainer message) throws IOException {
        sender.sendReliably(convertMessage(message));
        lastMessageSentTime = System.currentTimeMillis();
    }

    @Override
    protected void doSend(MessageContainer message, String targetInstanceName) throws IOException {
        // Addressed sends leave lastMessageSentTime alone, so they do not postpone the next
        // heartbeat.
        sender.sendReliably(targetInstanceName, convertMessage(message));
    }

    /**
     * Payloads that fail to parse, including disallowed classes, are dropped without notice.
     */
    public void onMessage(String fromName, byte[] data) {
        MessageContainer msg;
        try {
            msg = parseMessage(data);
        } catch (IOException e) {
            return;
        }

        handleMessage(msg);
    }

    public void onException(Transport trans, Exception ex) {
        if (logger.isLoggable(JeusMessage_SystemClusteringFramework._111_LEVEL)) {
            logger.log(JeusMessage_SystemClusteringFramework._111_LEVEL, JeusMessage_SystemClusteringFramework._111, ex);
        }
    }

    @Handles(type = HMTMessage.class, allowLoopback = false)
    public void handleHMTMessages(HMTMessage message) {
        switch (message.getType()) {
            // Replies to the asker alone with this member's view of the target. An unknown name is
            // answered with a placeholder MemberInfo built with -1 for both numeric values.
            case STATE_QUERY:
                String memberName = (String) message.getData();
                MemberInfo member =
                        base.getViewManager().getMemberByNameFromIndividualView(memberName);
                HMTMessage answer = new HMTMessage(Type.STATE_ANSWER);
                if(member==null){
                    member = new MemberInfo(null, memberName, -1L, -1L);
                }
                answer.setData(member);

                try {
                    send(answer, message.getSender().getName());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            // Ignored unless a verification for that name is running. A STOPPED answer ends it and
            // records an orderly stop rather than a failure; any other answer counts the replier
            // as a confirmer.
            case STATE_ANSWER:
                MemberInfo check = (MemberInfo) message.getData();
                String target = check.getName();
                ConfirmFailure task;
                if ((task = confirmingTasks.get(target)) == null) return;
                if(check.getState().equals(MemberState.STOPPED)) {
                    task.cancel();
                    confirmingTasks.remove(target);
                    base.getViewManager().updateMemberInfo(check, false);
                } else {
                    task.confirm(message.getSender().getName());
                }
                break;
            // The suspect itself broadcasts a heartbeat, which clears its suspicion at receivers.
            // Every other member suppresses its own verification of that target.
            case PROBE_MEMBER:
                // The probe carries the suspected member's name
                String targetName = (String) message.getData();
                if (targetName.equals(base.getMyInfo().getName())) {
                    try {
                        this.send(new MessageContainer());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    base.suppressVerifying(targetName);
                }
        }
    }

    /**
     * The timer declares failure after the detection timeout unless all confirmations arrive
     * first. If the query cannot be sent, the entry is removed and the timer cancelled, so a later
     * health report can start again.
     */
    private void verifyFailure(String memberName) {
        ConfirmFailure task = new ConfirmFailure(memberName);
        if (confirmingTasks.putIfAbsent(memberName, task) == null) {
            ScheduledExecutor.getInstance().schedule(task, base.getConfig().getDetectionTimeout());

            MessageContainer message = new HMTMessage(Type.STATE_QUERY);
            message.setData(memberName);
            try {
                this.send(message);
            } catch (IOException e) {
                confirmingTasks.remove(memberName);
                task.cancel();
                e.printStackTrace();
            }
        }
    }

    private class SendingHealthReport extends ScheduleTask {
        public void run() {
            // Once the sender stops running, the task returns without rescheduling, ending the
            // cycle.
            if (!sender.isRunning()) {
                return;
            }

            long currentTime = System.currentTimeMillis();

            try {
                // A heartbeat is sent only when no broadcast left within the timeout.
                if (currentTime - lastMessageSentTime > timeout) {
                    try {
                        send(new MessageContainer());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                for (MemberInfo checkTarget : base.getViewManager().getAllMembersFromIndividualView()) {
                    if (checkTarget.getName().equals(name)) continue;

                    // Members never heard from (time 0) are skipped. Example with timeout 5000 and
                    // last contact at t=0: after 6000 ms the member is marked suspicious and its
                    // clock is reset. If it is still silent more than 6000 ms later, verification
                    // starts.
                    if(checkTarget.isRunning()
                            && checkTarget.getLastAvailableTime() != 0
                            && currentTime - checkTarget.getLastAvailableTime() > timeout + 1000L) {
                        if(isSuspicious(checkTarget)) {
                            verifyFailure(checkTarget.getName());
                        } else {
                            setSuspicious(checkTarget, true);
                            checkTarget.setLastAvailableTime(currentTime);
                            if (logger.isLoggable(JeusMessage_SystemClusteringFramework._112_LEVEL)) {
                                logger.log(JeusMessage_SystemClusteringFramework._112_LEVEL, JeusMessage_SystemClusteringFramework._112, checkTarget.getName());
                            }
                        }
                    }
                }
            } catch(Throwable t) { t.printStackTrace(); }  finally {
                // Scheduled in finally so that errors cannot stop the cycle. The delay is the time
                // left before a heartbeat is due, with a floor of 1000 ms. Example: timeout 5000,
                // last broadcast 2000 ms before currentTime: next run in 3000 ms; at 4500 ms: next
                // run in 1000 ms.
                ScheduledExecutor.getInstance()
                        .schedule(this, Math.max(1000, timeout - (currentTime - lastMessageSentTime)));
            }
        }
    }

    private class ConfirmFailure extends ScheduleTask {
        /**
         * Running members other than the target, taken from the view when the task is created;
         * each must confirm before the timer expires.
         */
        private final ConcurrentMap<String, Boolean> unconfirmed = new ConcurrentHashMap<>();
        private final String memberName;

        ConfirmFailure(String memberName) {
            this.memberName = memberName;

            for (MemberInfo member : base.getViewManager().getAllMembers()) {
                if (!member.getName().equals(memberName) && member.isRunning()) {
                    unconfirmed.put(member.getName(), true);
                }
            }
        }

        /**
         * Timer expiry declares the failure without waiting for the remaining confirmers.
         */
        public void run() {
            confirmingTasks.remove(memberName);
            base.getViewManager().onFailure(memberName);
        }

        /**
         * Repeated or unknown replier names change nothing. When the set empties, the timer is
         * cancelled and failure is declared at once.
         */
        void confirm(String confirmerName) {
            unconfirmed.remove(confirmerName);
            if (unconfirmed.size() == 0) {
                this.cancel();
                confirmingTasks.remove(memberName);
                base.getViewManager().onFailure(memberName);
            }
        }
    }
}
