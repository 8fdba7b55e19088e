/*
 * Forms a full mesh between cluster members: one endpoint both accepts connections and dials out,
 * and every connected stream is recorded with the name of the member on it. Each side of a new
 * connection sends a health report piggybacked on the handshake, and the receiver checks the
 * sender's group before registering and processing it. Outgoing messages are serialized once and
 * written either to every recorded stream or to the one stream of a named target. Delegated
 * message processing runs one task at a time on a single executor thread, and a background task
 * keeps dialling every provided address that has no open stream.
 */
package jeus.scf.net.virtual.mesh;

import java.io.IOException;
import java.net.Socket;
import java.util.Formatter;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import jeus.io.protocol.message.ContentHandlerCreator;
import jeus.net.AcceptorConnectionListener;
import jeus.net.ConnectionListener;
import jeus.net.ConnectionListenerFactory;
import jeus.net.Endpoint;
import jeus.net.NetworkControlPacket;
import jeus.net.SocketID;
import jeus.net.SocketStream;
import jeus.net.connection.CrossConnectionException;
import jeus.net.connection.LocalSocketStream;
import jeus.scf.FutureMemberInfo;
import jeus.scf.JeusMessage_SystemClusteringFramework;
import jeus.scf.MemberInfo;
import jeus.scf.SCFBase;
import jeus.scf.SCFConfig;
import jeus.scf.leader.election.BullyAlgorithm;
import jeus.scf.leader.election.LeaderElectionPolicy;
import jeus.scf.message.MessageContainer;
import jeus.scf.net.AbstractTransport;
import jeus.util.handler.CompletionHandler;
import jeus.util.pool.ScheduleTask;
import jeus.util.pool.ScheduledExecutor;
import jeus.util.properties.JeusNetProperties;

/**
 * Keeps a direct connection to every member reported by the
 * {@link SocketIDProvider} and periodically re-establishes the missing ones.
 * A closed connection is reported as a member failure.
 */
public class MeshVirtualMulticastTransport extends AbstractTransport implements ConnectionListenerFactory, AcceptorConnectionListener {
	private Endpoint endpoint;
	private final SocketIDProvider provider;
	/**
	 * Maps each open stream to the member name taken from its handshake; it is the routing table
	 * for sends and the source of the name reported when a stream closes. It is concurrent so
	 * sends can iterate it while connections are added and removed.
	 */
	private final Map<SocketStream, String> mapping;
	private final Executor executor;

	public MeshVirtualMulticastTransport(SCFBase base, SocketIDProvider provider) {
		super(base);
		this.provider = provider;
		this.mapping = new ConcurrentHashMap<>();
		// A single thread serializes all message processing passed through runDelegatedTask, so
		// those handleMessage calls never overlap.
		this.executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "Executor thread for Virtual Multicast Transport"));

		if(logger.isLoggable(JeusMessage_SystemClusteringFramework._120_LEVEL)) {
			logger.log(JeusMessage_SystemClusteringFramework._120_LEVEL, JeusMessage_SystemClusteringFramework._120);
		}
		if(logger.isLoggable(JeusMessage_SystemClusteringFramework._126_LEVEL)) {
			StringBuilder builder = new StringBuilder();
			Formatter formatter = new Formatter(builder);
			// Each provided address is right-aligned in a 64-character field, one per line.
			provider.getCurrentInfos().forEach(id -> { formatter.format("%64s", id); builder.append("\n\r"); });
			logger.log(JeusMessage_SystemClusteringFramework._126_LEVEL, JeusMessage_SystemClusteringFramework._126, builder.toString());
		}
	}

	@Override
	public void start() throws IOException {
		SCFConfig config = base.getConfig();
		// The last two arguments are twice and once the detection timeout; a 5000 ms detection
		// timeout gives 10000 and 5000.
		endpoint = new Endpoint("System Clustering Framework",
				base.getViewManager().getMyInfo().getAddress(),
				new ContentHandlerCreator(),
				this,
				JeusNetProperties.DEFAULT_BACKLOG,
				true,
				config.getDetectionTimeout() * 2L,
				config.getDetectionTimeout());
		endpoint.setNeedSafeClose(false);
		endpoint.export();
		// Cleared before the first connector round, because a round returns at once while stopped
		// is set.
		this.stopped = false;
		// The first round runs synchronously on the caller, so start returns only after that
		// round's connection attempts have finished; later rounds reschedule themselves.
		new Connector().run();
	}

	@Override
	public void stop() throws Exception {
		super.stop();
		endpoint.unexport();
	}

	@Override
	public LeaderElectionPolicy createLeaderElectionPolicy() {
		return new BullyAlgorithm(base.getLeader(), base.getConfig().getDiscoveryTimeout());
	}

	@Override
	protected void reportMemberFailureSuspectionInternal(String memberName, FutureMemberInfo future) {
	}

	@Override
	protected void doSend(MessageContainer message) throws IOException {
		byte[] toSend = convertMessage(message);
		// A write failure on one stream is logged and the loop continues, so one broken connection
		// does not stop delivery to the others and no exception reaches the caller.
		mapping.keySet().forEach(e -> {
			if(logger.isLoggable(JeusMessage_SystemClusteringFramework._123_LEVEL)) {
				logger.log(JeusMessage_SystemClusteringFramework._123_LEVEL, JeusMessage_SystemClusteringFramework._123, message, e.getSocketID());
			}
			try {
				e.write(toSend);
			} catch (IOException exception) {
				if(logger.isLoggable(JeusMessage_SystemClusteringFramework._124_LEVEL)) {
					logger.log(JeusMessage_SystemClusteringFramework._124_LEVEL, JeusMessage_SystemClusteringFramework._124, message, e.getSocketID(), exception);
				}
			}
		});
	}

	@Override
	protected void doSend(MessageContainer message, String target) throws IOException {
		// A null target falls back to a send to every connected member.
		if(target == null) {
			this.doSend(message);
			return;
		}

		byte[] toSend = convertMessage(message);
		// Linear search by member name; if the same member is mapped on two streams, only the
		// first one found receives the message.
		Optional<SocketStream> result = mapping.entrySet().stream().filter(e -> e.getValue().equals(target)).map(Map.Entry::getKey).findFirst();
		// An unknown or disconnected target is logged and the message is dropped without an error.
		if(!result.isPresent()) {
			if(logger.isLoggable(JeusMessage_SystemClusteringFramework._128_LEVEL)) {
				logger.log(JeusMessage_SystemClusteringFramework._128_LEVEL, JeusMessage_SystemClusteringFramework._128, target, message);
			}
			return;
		}

		SocketStream socketStream = result.get();
		if(logger.isLoggable(JeusMessage_SystemClusteringFramework._123_LEVEL)) {
			logger.log(JeusMessage_SystemClusteringFramework._123_LEVEL, JeusMessage_SystemClusteringFramework._123, message, socketStream.getSocketID());
		}
		try {
			socketStream.write(toSend);
		} catch (IOException exception) {
			if(logger.isLoggable(JeusMessage_SystemClusteringFramework._124_LEVEL)) {
				logger.log(JeusMessage_SystemClusteringFramework._124_LEVEL, JeusMessage_SystemClusteringFramework._124, message, socketStream.getSocketID(), exception);
			}
		}
	}

	@Override
	public ConnectionListener createConnectionListener(Socket socket, SocketID socketID) {
		// One instance listens on every connection of the endpoint, so all per-connection state
		// lives in mapping.
		return this;
	}

	@Override
	public void connectionAllowed(SocketStream sockStream, NetworkControlPacket packet, int connectionType, Object piggybackedData) throws IOException {
		// The piggyback is the peer's health report; a member of another group is rejected by
		// throwing, before anything is registered for it.
		MessageContainer piggybackedMessage = parseMessage((byte[]) piggybackedData);
		MemberInfo piggybackedMemberInfo = piggybackedMessage.getSender();
		if (!piggybackedMemberInfo.getGroup().equals(base.getViewManager().getMyInfo().getGroup())) {
			if(logger.isLoggable(JeusMessage_SystemClusteringFramework._125_LEVEL)) {
				logger.log(JeusMessage_SystemClusteringFramework._125_LEVEL, JeusMessage_SystemClusteringFramework._125, piggybackedMemberInfo.getGroup());
			}
			throw new IOException("Unexpected piggyback data");
		}

		// Local streams still have their message handled and get a reply, but they are not added
		// to mapping, so sends skip them and their close reports no failure.
		if(!(sockStream instanceof LocalSocketStream)) {
			mapping.put(sockStream, piggybackedMemberInfo.getName());
		}

		if(!(sockStream instanceof LocalSocketStream) && logger.isLoggable(JeusMessage_SystemClusteringFramework._121_LEVEL)) {
			logger.log(JeusMessage_SystemClusteringFramework._121_LEVEL, JeusMessage_SystemClusteringFramework._121, piggybackedMemberInfo.getName(), sockStream);
		}
		handleMessage(piggybackedMessage);

		/*
		 * reply to the connecting member with our own health report packet.
		 */
		packet.setData(createHealthReportPacket());
		sockStream.write(packet);
	}

	@Override
	public void connectionEstablished(SocketStream sockStream) {
	}

	@Override
	public void connectionConnected(SocketStream sockStream) {
	}

	@Override
	public void connectionAccepted(SocketStream sockStream, int connectionType, Object piggybackedData) throws Exception {
		MessageContainer piggybackedMessage = parseMessage((byte[]) piggybackedData);
		MemberInfo piggybackedMemberInfo = piggybackedMessage.getSender();
		if (!piggybackedMemberInfo.getGroup().equals(base.getViewManager().getMyInfo().getGroup())) {
			if(logger.isLoggable(JeusMessage_SystemClusteringFramework._125_LEVEL)) {
				logger.log(JeusMessage_SystemClusteringFramework._125_LEVEL, JeusMessage_SystemClusteringFramework._125, piggybackedMemberInfo.getGroup());
			}
			throw new IOException("Unexpected piggyback data");
		}

		// Unlike connectionAllowed, this registers local streams too.
		mapping.put(sockStream, piggybackedMemberInfo.getName());
		if(!(sockStream instanceof LocalSocketStream) && logger.isLoggable(JeusMessage_SystemClusteringFramework._122_LEVEL)) {
			logger.log(JeusMessage_SystemClusteringFramework._122_LEVEL, JeusMessage_SystemClusteringFramework._122, piggybackedMemberInfo.getName(), sockStream);
		}
		handleMessage(piggybackedMessage);
	}

	@Override
	public void runDelegatedTask(Runnable messageProcessor, boolean isReplyPacket, Object message) {
		// Queued on the single executor thread instead of running on the calling network thread.
		executor.execute(messageProcessor);
	}

	@Override
	public Object getPiggybackData(int msgType, SocketStream sockStream, Object piggybackedData) {
		return piggybackedData;
	}

	@Override
	public void receiveMessage(Object obj, SocketStream sockStream, Object controlInfo) throws Exception {
		MessageContainer result = parseMessage((byte[]) obj);
		handleMessage(result);
	}

	@Override
	public void connectionClosed(Exception exception, SocketStream socketStream) {
		// The entry is removed on every close, so later sends skip this stream.
		String memberName = mapping.remove(socketStream);
		// A close without an exception, a cross-connection close, a close after stop, or the close
		// of an unregistered stream reports no failure.
		if(exception == null || exception instanceof CrossConnectionException || stopped || memberName == null) {
			return;
		}

		base.getViewManager().onFailure(memberName);
	}

	private byte[] createHealthReportPacket() throws IOException {
		// The report carries only this member's info and a fresh sequence number; it serves as the
		// handshake piggyback for outgoing attempts and as the reply to incoming ones.
		MessageContainer message = new MessageContainer();
		message.setSender(base.getMyInfo());
		applyNextSequence(message);
		return convertMessage(message);
	}

	/**
	 * Each run is one reconnect round and schedules the next until stopped is set.
	 */
	private class Connector extends ScheduleTask {
		@Override
		public void run() {
			if(stopped) {
				return;
			}

			try {
				// Addresses that already have an open stream are removed, leaving only members
				// that still need a connection.
				Set<SocketID> toConnect = new HashSet<>(provider.getCurrentInfos());
				SocketStream[] streams = endpoint.getSocketStreams();
				Stream.of(streams).forEach(stream -> toConnect.remove(stream.getSocketID()));

				long started = System.currentTimeMillis();
				if(!toConnect.isEmpty()) {
					// The latch counts down on both success and failure, so await returns once
					// every attempt has finished, each bounded by the detection timeout.
					CountDownLatch attempts = new CountDownLatch(toConnect.size());
					for(SocketID socketID : toConnect) {
						endpoint.trySocketStream(socketID,
								createHealthReportPacket(),
								new CompletionHandler<SocketStream>() {
									@Override
									public void completed(SocketStream result) {
										attempts.countDown();
									}

									@Override
									public void failed(Throwable reason) {
										attempts.countDown();
									}
								},
								base.getConfig().getDetectionTimeout());
					}

					attempts.await();
				}

				// Rounds start about one detection timeout apart: with 5000 ms and a round that
				// took 1200 ms, the next round starts after 3800 ms.
				long delay = base.getConfig().getDetectionTimeout() - (System.currentTimeMillis() - started);
				ScheduledExecutor.getInstance().schedule(this, delay);
			} catch(Throwable t) {
				if(logger.isLoggable(JeusMessage_SystemClusteringFramework._127_LEVEL)) {
					logger.log(JeusMessage_SystemClusteringFramework._127_LEVEL, JeusMessage_SystemClusteringFramework._127, t);
				}
				// After any error the full detection timeout passes before the next round, so the
				// loop keeps running.
				ScheduledExecutor.getInstance().schedule(this, base.getConfig().getDetectionTimeout());
			}
		}
	}
}
