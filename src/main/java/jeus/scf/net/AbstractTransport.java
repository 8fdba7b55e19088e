/*
 * Serializes cluster messages, stamps each outgoing one with a sender and sequence number before a
 * subclass's doSend transmits it, and dispatches received containers to handler methods found
 * through the Handles annotation. handleMessage refreshes membership from every sender other than
 * this member, and may flag the leader as absent, before it invokes the handler by reflection. A
 * failure suspicion report registers a Canceller keyed by member name. The Canceller completes the
 * caller's future either after the detection timeout or earlier, when viewChanged finds that
 * member failed. Sends are dropped until a subclass's start clears stopped.
 */
package jeus.scf.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

import jeus.scf.FutureMemberInfo;
import jeus.scf.JeusMessage_SystemClusteringFramework;
import jeus.scf.MemberInfo;
import jeus.scf.SCFBase;
import jeus.scf.leader.election.LeaderElectionPolicy;
import jeus.scf.message.MessageContainer;
import jeus.util.AtomicBoundedInteger;
import jeus.util.logging.JeusLogger;
import jeus.util.pool.ScheduleTask;
import jeus.util.pool.ScheduledExecutor;

public abstract class AbstractTransport {
    protected static final JeusLogger logger = JeusLogger.getLogger(AbstractTransport.class);
    /**
     * Strips array-descriptor prefixes before the package check: "[Ljava.util.Date;" becomes
     * "java.util.Date;", while a primitive array such as "[[I" becomes empty.
     */
    private static final Pattern ARRAY_PREFIX = Pattern.compile("^\\[+(L|[ZBCSIJFD]$)");
    /**
     * One receiver per exact message class; filled by registerMessageHandler and read on every
     * handleMessage.
     */
    private final Map<Class<?>, ReceiverHolder> handlersMap;
    protected final SCFBase base;
    /**
     * Supplies the sequence number that applyNextSequence stamps on each outgoing message.
     */
    private final AtomicBoundedInteger counter = AtomicBoundedInteger.getIncrementor();
    protected volatile boolean stopped = true;
    /**
     * Pending suspicion tasks by member name; a second report for the same name replaces the
     * earlier entry in the map.
     */
    private final ConcurrentMap<String, Canceller> cancellerMap = new ConcurrentHashMap<>();

    protected AbstractTransport(SCFBase base) {
        handlersMap = new ConcurrentHashMap<>();
        this.base = base;
    }

    /**
     * Only methods declared on the handler's own class are scanned, not inherited ones, and each
     * message type may be claimed by one method across all registered handlers.
     */
    public void registerMessageHandler(Object handler) {
        for (Method method : handler.getClass().getDeclaredMethods()) {
            Handles annotation = method.getAnnotation(Handles.class);
            if (annotation != null) {
                if (handlersMap.put(annotation.type(),
                        new ReceiverHolder(annotation.allowLoopback(), method, handler)) != null) {
                    throw new IllegalStateException("Duplicated message type.");
                }
            }
        }
    }

    /**
     * Deserialization accepts only classes under jeus., java.lang. and java.util. and throws
     * InvalidClassException for any other. ClassNotFoundException is wrapped so callers handle
     * IOException alone. A top-level object that is not a MessageContainer fails with
     * ClassCastException.
     */
    public static MessageContainer parseMessage(byte[] message) throws IOException {
        try(ByteArrayInputStream bais = new ByteArrayInputStream(message); ObjectInput ois = new ObjectInputStream(bais) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = ARRAY_PREFIX.matcher(desc.getName()).replaceFirst("");
                // An empty name comes from a primitive array and passes the check.
                if (!name.isEmpty() && !name.startsWith("jeus.") && !name.startsWith("java.lang.") && !name.startsWith("java.util.")) {
                    throw new InvalidClassException(desc.getName(), "not allowed in a message");
                }
                return super.resolveClass(desc);
            }
        }) {
            return (MessageContainer) ois.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    public void handleMessage(MessageContainer msg) {
        MemberInfo sender = msg.getSender();

        // Loopback means the message was sent by this member itself; such messages skip the
        // membership updates below.
        boolean isLoopback = sender.isSameMember(base.getViewManager().getMyInfo());

        if (logger.isLoggable(JeusMessage_SystemClusteringFramework._102_LEVEL)) {
            logger.log(JeusMessage_SystemClusteringFramework._102_LEVEL, JeusMessage_SystemClusteringFramework._102, msg, sender.getName());
        }

        // A remote sender is recorded as unassured, and again as assured when this node is leader.
        // A follower that hears a stopped sender which is the current group leader reports the
        // leader's absence.
        if(!isLoopback) {
            // Update membership (not assured)
            base.getViewManager().updateMemberInfo(sender, false);

            // Handle when the node is leader
            if (base.getLeader().isLeader()) {
                base.getViewManager().updateMemberInfo(sender, true);
            } else if (sender.isStopped()) {
                if (sender.getName().equals(base.getCurrentGroupLeader().getName())) {
                    base.getLeader().leaderAbsenceDetected();
                }
            }
        }

        // The lookup uses the exact runtime class, so a subclass of a registered type finds no
        // handler. Unhandled messages, and loopback messages whose handler disallows loopback, are
        // skipped without notice.
        ReceiverHolder holder = handlersMap.get(msg.getClass());
        if(holder != null && (holder.allowLoopback || !isLoopback)) {
            try {
                // Exceptions thrown by the handler arrive wrapped in InvocationTargetException and
                // are printed, not passed to the caller.
                holder.method.invoke(holder.instance, msg);
            } catch (IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    public abstract void start() throws IOException;

    /**
     * Sets only the flag; subclasses override this to shut down their channels and call super
     * first.
     */
    public void stop()  throws Exception{
        stopped = true;
    }

    public abstract LeaderElectionPolicy createLeaderElectionPolicy();

    /**
     * Broadcasts an empty container that carries only the sender info and sequence stamped by
     * send. Returns false only when send throws, so it returns true even while stopped, when
     * nothing is sent.
     */
    public boolean updateMyInfo() {
        try {
            this.send(new MessageContainer());
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    public void applyNextSequence(MessageContainer message) {
        message.setSequence(counter.getNextValue());
    }

    /**
     * While stopped the message is dropped silently. An existing sender is kept, so a forwarded
     * message keeps its origin.
     */
    public void send(MessageContainer message) throws IOException {
        if(stopped) return;
        if(message.getSender() == null) {
            message.setSender(base.getViewManager().getMyInfo());
        }
        applyNextSequence(message);
        if (logger.isLoggable(JeusMessage_SystemClusteringFramework._100_LEVEL)) {
            logger.log(JeusMessage_SystemClusteringFramework._100_LEVEL, JeusMessage_SystemClusteringFramework._100, message);
        }
        doSend(message);
    }

    /**
     * A null target falls back to a broadcast; otherwise the steps match send but end in the
     * addressed doSend.
     */
    public void send(MessageContainer message, String targetInstanceName) throws IOException {
        if(targetInstanceName == null) {
            send(message);
            return;
        }
        if(stopped) return;
        if(message.getSender() == null) {
            message.setSender(base.getViewManager().getMyInfo());
        }
        applyNextSequence(message);
        if (logger.isLoggable(JeusMessage_SystemClusteringFramework._101_LEVEL)) {
            logger.log(JeusMessage_SystemClusteringFramework._101_LEVEL, JeusMessage_SystemClusteringFramework._101, message, targetInstanceName);
        }
        doSend(message, targetInstanceName);
    }

    /**
     * The canceller is registered and scheduled before the subclass starts probing, so an early
     * viewChanged already finds it. On timeout the future completes with whatever member info the
     * view holds at that moment.
     */
    public FutureMemberInfo reportMemberFailureSuspection(String memberName, FutureMemberInfo future) {
        Canceller canceller = new Canceller(memberName, future);
        cancellerMap.put(memberName, canceller);
        ScheduledExecutor.getInstance().schedule(canceller, base.getConfig().getDetectionTimeout());
        reportMemberFailureSuspectionInternal(memberName, future);
        return future;
    }

    protected abstract void reportMemberFailureSuspectionInternal(String memberName, FutureMemberInfo future);

    /**
     * For each pending suspicion whose member the view now marks failed, the timer is cancelled
     * and the canceller runs at once, completing the future early.
     */
    public void viewChanged() {
        for(Map.Entry<String, Canceller> entry: cancellerMap.entrySet()) {
            MemberInfo member = base.getViewManager().getMemberByName(entry.getKey());
            if (member.isFailed()) {
                entry.getValue().cancel();
                entry.getValue().run();
            }
        }
    }

    protected abstract void doSend(MessageContainer message) throws IOException;

    protected abstract void doSend(MessageContainer message, String targetInstanceName) throws IOException;

    public static byte[] convertMessage(Object msg) throws IOException {
        // 1024 is only the initial capacity; the buffer grows for larger messages.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        try(ObjectOutput out = new ObjectOutputStream(baos)) {
            out.writeObject(msg);
            return baos.toByteArray();
        }
    }

    /**
     * Completes a suspicion future with the member info current at run time, removes its own map
     * entry and reports the verification as done to base. It runs from the detection-timeout
     * schedule or directly from viewChanged.
     */
    class Canceller extends ScheduleTask {
        final String memberName;
        final FutureMemberInfo future;

        Canceller(String memberName, FutureMemberInfo future) {
            this.memberName = memberName;
            this.future = future;
        }

        public void run() {
            future.completed(base.getViewManager().getMemberByName(memberName));
            cancellerMap.remove(memberName);
            base.verifyDone(memberName);
        }
    }

    /**
     * Reflective dispatch target for one message type: the method, the object to invoke it on, and
     * whether loopback messages reach it.
     */
    static class ReceiverHolder {
        final boolean allowLoopback;
        final Method method;
        final Object instance;

        ReceiverHolder(boolean allowLoopback, Method method, Object instance) {
            this.allowLoopback = allowLoopback;
            this.method = method;
            this.instance = instance;
        }
    }
}
