/*
 * Runs the hub of a star-shaped virtual multicast. It exports an endpoint that accepts leaf
 * connections and records each leaf's member name. Every newly accepted leaf is sent the leader's
 * announce message. A broadcast writes the serialized message to every accepted stream and then
 * delivers a copy locally. A targeted send goes to the matching leaf, or loops back when it names
 * this member. RequestRoute messages are relayed by sending their payload again. Incoming bytes
 * are parsed and passed to the transport for dispatch, and a connection that closes with an error
 * marks its member as failed.
 */
package jeus.scf.net.virtual.tree;

import java.io.IOException;
import java.net.Socket;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import jeus.net.AcceptorConnectionListener;
import jeus.net.ConnectionListener;
import jeus.net.NetworkControlPacket;
import jeus.net.SocketID;
import jeus.net.SocketStream;
import jeus.net.connection.CrossConnectionException;
import jeus.net.connection.LocalSocketStream;
import jeus.scf.JeusMessage_SystemClusteringFramework;
import jeus.scf.MemberInfo;
import jeus.scf.message.MessageContainer;
import jeus.scf.net.AbstractTransport;
import jeus.scf.net.Handles;

/**
 * Role used when the transport is built without a root SocketID, so this member is the centre that
 * every leaf connects to.
 */
public class Root extends Role {
    /**
     * Maps each accepted leaf stream to its member name; filled in connectionAllowed, emptied in
     * connectionClosed and scanned by the targeted doSend.
     */
    private final ConcurrentMap<SocketStream, String> leafNames =
            new ConcurrentHashMap<SocketStream, String>();
    Root(TreeVirtualMulticastTransport transport) {
        super(transport);
        // Registering with the transport is what lets the @Handles method below receive
        // RequestRoute messages.
        transport.registerMessageHandler(this);
    }

    @Handles(type = RequestRoute.class)
    public void handleRequestRoute(RequestRoute requestRoute ) {
        String target = requestRoute.getTarget();
        try {
            // A null target means broadcast: the payload goes to every leaf and is also looped
            // back locally.
            if (target == null) {
                doSend(requestRoute.getPayload());
            } else {
                doSend(requestRoute.getPayload(), target);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Listener for the accepting side of the endpoint; the socket and socketID arguments are not
     * used by it.
     */
    public ConnectionListener createConnectionListener(final Socket socket, final SocketID socketID) {
        return new AcceptorConnectionListener() {
            @Override
            public void connectionEstablished(SocketStream sockStream) {

            }

            @Override
            public void connectionAllowed(SocketStream sockStream, NetworkControlPacket packet, int connectionType, Object piggybackedData) throws IOException {
                // The leaf's handshake data is assumed to be a MemberInfo; any other type throws
                // ClassCastException before the leaf is recorded.
                MemberInfo sender = (MemberInfo) piggybackedData;
                getTransport().getSCFBase().getViewManager().updateMemberInfo(sender, false);
                getTransport().getSCFBase().getViewManager().updateMemberInfo(sender, true);
                if (!(sockStream instanceof LocalSocketStream)
                        && logger.isLoggable(JeusMessage_SystemClusteringFramework._142_LEVEL)) {
                    logger.log(JeusMessage_SystemClusteringFramework._142_LEVEL,
                            JeusMessage_SystemClusteringFramework._142, sockStream.getSocketID(), sockStream);
                }
                // The name is stored before any write so that a targeted doSend can find this
                // leaf; if two leaves report the same name, the scan returns whichever it meets
                // first.
                leafNames.put(sockStream, sender.getName());
                // The received control packet is written back to the leaf before the announce
                // message.
                sockStream.write(packet);

                // The new leaf gets the leader's announce message, stamped with the transport's
                // next sequence number and written on this stream only.
                MessageContainer messageContainer = getTransport().getSCFBase().getLeader().makeAnnounceMessage();
                getTransport().applyNextSequence(messageContainer);

                byte[] toSend = AbstractTransport.convertMessage(messageContainer);
                sockStream.write(toSend);

            }

            @Override
            public void connectionConnected(SocketStream sockStream) {
                // will not be called because acceptor only.
            }

            @Override
            public void connectionAccepted(SocketStream sockStream, int connectionType, Object piggybackedData) {

            }

            @Override
            public void runDelegatedTask(Runnable messageProcessor, boolean isReplyPacket, Object message) {
                // Runs the processor on the calling thread rather than handing it off.
                messageProcessor.run();
            }

            @Override
            public Object getPiggybackData(int msgType, SocketStream sockStream, Object piggybackedData) {
                return piggybackedData;
            }

            @Override
            public void receiveMessage(Object obj, SocketStream sockStream, Object controlInfo) throws Exception {
                // Incoming objects are byte arrays holding a serialized MessageContainer; the
                // transport's dispatch can in turn reach handleRequestRoute.
                MessageContainer result = AbstractTransport.parseMessage((byte[]) obj);
                getTransport().handleMessage(result);
            }

            @Override
            public void connectionClosed(Exception exception, SocketStream socketStream) {
                // Removed first, so a targeted send can no longer pick a closed stream.
                leafNames.remove(socketStream);

                // A clean close (null exception) or a cross-connection close only drops the name;
                // any other exception counts as a member failure.
                if (exception != null && !(exception instanceof CrossConnectionException)) {
                    SocketID id = socketStream.getSocketID();
                    // Finds the member whose current SocketID equals this stream's, reports the
                    // first match as failed and stops looking.
                    for (Map.Entry<String,SocketID> entry : getTransport().getSCFBase().getViewManager().getCurrentInfos().entrySet()) {
                        if (entry.getValue().equals(id)) {
                            getTransport().getSCFBase().getViewManager().onFailure(entry.getKey());
                            return;
                        }
                    }
                }
            }
        };
    }

    @Override
    void start() throws IOException {
        // Opens the endpoint for leaf connections; the transport must have called setEndpoint
        // first.
        getEndpoint().export();
    }


    @Override
    void doSend(MessageContainer message) throws IOException {
        SocketStream[] socketStreams = getEndpoint().getSocketStreams();
        // With no leaves, serialization is skipped and only the loopback runs.
        if (socketStreams.length > 0) {
            byte[] toSend = AbstractTransport.convertMessage(message);
            for (SocketStream socketStream : socketStreams) {
                if (logger.isLoggable(JeusMessage_SystemClusteringFramework._144_LEVEL)) {
                    logger.log(JeusMessage_SystemClusteringFramework._144_LEVEL,
                            JeusMessage_SystemClusteringFramework._144, message, socketStream.getSocketID());
                }
                // A write failure on one stream is logged and the loop goes on, so one broken leaf
                // does not block delivery to the others.
                try {
                    socketStream.write(toSend);
                } catch (IOException e) {
                    if (logger.isLoggable(JeusMessage_SystemClusteringFramework._124_LEVEL)) {
                        logger.log(JeusMessage_SystemClusteringFramework._124_LEVEL,
                                JeusMessage_SystemClusteringFramework._124, message, socketStream.getSocketID(), e);
                    }
                }
            }
        }
        // The root always receives its own broadcast, even with zero leaves.
        loopback(message);
    }

    @Override
    void doSend(MessageContainer message, String target) throws IOException {
        // A send addressed to this member never touches the network.
        if (target.equals(getTransport().getSCFBase().getMyInfo().getName())) {
            loopback(message);
            return;
        }
        // Linear scan of leafNames by value, taking the first stream whose name matches.
        Optional<SocketStream> result = leafNames.entrySet().stream()
                .filter(
                        e -> e.getValue().equals(target)
                )
                .map(Map.Entry::getKey)
                .findFirst();
        // An unknown target is logged and the message is dropped without an exception.
        if (!result.isPresent()) {
            if (logger.isLoggable(JeusMessage_SystemClusteringFramework._124_LEVEL)) {
                logger.log(JeusMessage_SystemClusteringFramework._124_LEVEL,
                        JeusMessage_SystemClusteringFramework._124, target, message);
            }
            return;
        }
        byte[] toSend = AbstractTransport.convertMessage(message);
        // Unlike a broadcast, a write failure here propagates to the caller.
        result.get().write(toSend);
    }

    @Override
    boolean isRoot() {
        // Read by the transport to build DesignatedLeaderMode.
        return true;
    }

    @Override
    boolean updateMyInfo() {
        // Reports true without doing any work.
        return true;
    }


    @Override
    public String toString() {
        return "RootTransport";
    }


    private void loopback(MessageContainer message) throws IOException {
        // Serializing and then parsing gives handleMessage a separate copy, so handlers cannot
        // alter the object the caller still holds.
        MessageContainer cloned = AbstractTransport.parseMessage(AbstractTransport.convertMessage(message));
        getTransport().handleMessage(cloned);
    }
}
