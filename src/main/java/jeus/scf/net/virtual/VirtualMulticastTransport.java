/*
 * Emulates a multicast transport by keeping a point-to-point socket stream to each known member
 * and writing every outgoing message to each of them. start() exports an Endpoint that routes
 * every new connection back to this object, then begins a self-rescheduling Connector that opens
 * streams to provider-listed peers not yet connected. Each connection carries this member's group
 * name as piggyback data and is destroyed when the peer's differs; accepted ones get a health
 * report. Incoming bytes are parsed and handled, and an abnormal close is reported to the
 * ViewManager as a member failure. start() must precede any send, since endpoint is only created
 * there.
 */
package jeus.scf.net.virtual;

import java.io.IOException;
import java.net.Socket;
import java.util.Formatter;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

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
import jeus.net.util.CompletionHandler;
import jeus.scf.JeusMessage_SystemClusteringFramework;
import jeus.scf.SCFConfig;
import jeus.scf.ViewManager;
import jeus.scf.message.Message;
import jeus.scf.message.MessageConstants;
import jeus.scf.message.SCFMessage;
import jeus.scf.net.AbstractTransport;
import jeus.util.pool.ScheduleTask;
import jeus.util.pool.ScheduledExecutor;
import jeus.util.properties.JeusNetProperties;

public class VirtualMulticastTransport extends AbstractTransport implements ConnectionListenerFactory, AcceptorConnectionListener {
	private Endpoint endpoint;
	private final SocketIDProvider provider;
	/**
	 * Own group name, set once from the ViewManager; sent as piggyback on each outgoing connection
	 * attempt and compared against the peer's on incoming ones.
	 */
	private String piggybackCache;
	private Executor executor;
	
	public VirtualMulticastTransport(ViewManager viewManager, SocketIDProvider provider, SCFConfig config) {
		super(viewManager, config);
		this.provider = provider;
		this.piggybackCache = viewManager.getMyInfo().getGroup();
		// A single worker thread, so delegated message processors run one at a time in submission
		// order.
		this.executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				return new Thread(r, "Executor thread for Virtual Multicast Transport");
			}
		});
		
		if (logger.isLoggable(JeusMessage_SystemClusteringFramework._120_LEVEL)) {
			logger.log(JeusMessage_SystemClusteringFramework._120_LEVEL, JeusMessage_SystemClusteringFramework._120);
		}
		if (logger.isLoggable(JeusMessage_SystemClusteringFramework._126_LEVEL)) {
			StringBuilder builder = new StringBuilder();
			Formatter formatter = new Formatter(builder);
			// Each provider entry becomes one line: the name right-aligned to 64 characters by
			// %64s, then " :: " and its SocketID.
			for (Map.Entry<String, SocketID> entry : provider.getCurrentInfos().entrySet()) {
				formatter.format("%64s", entry.getKey());
				builder.append(" :: ").append(entry.getValue()).append("\n\r");
			}
			logger.log(JeusMessage_SystemClusteringFramework._126_LEVEL, JeusMessage_SystemClusteringFramework._126, builder.toString());
		}
	}

	@Override
	public void start() throws IOException {
		// The second-to-last argument is twice the detection timeout, multiplied as a long so a
		// large int timeout cannot overflow; e.g. 5000 gives 10000.
		endpoint = new Endpoint("System Clustering Framework", viewManager.getMyInfo().getAddress(), 
									new ContentHandlerCreator(), this, 
									JeusNetProperties.DEFAULT_BACKLOG, true, config.getDetectionTimeout() * 2L, config.getVerificationTimeout());
		endpoint.setNeedSafeClose(false);
		endpoint.export();
		// stopped is cleared only after export, and the first Connector run is delayed by one
		// detection timeout.
		stopped = false;
		ScheduledExecutor.getInstance().schedule(new Connector(), config.getDetectionTimeout());
	}
	
	@Override
	public void stop() throws Exception {
		super.stop();
		endpoint.unexport();
	}

	@Override
	protected void doSend(final Message message) throws IOException {
		// Converted once; the same bytes are written to every peer.
		final byte[] toSend = convertMessage(message);
		Map<String, SocketID> remoteInfos = getCurrentInfos();
		for (final Map.Entry<String, SocketID> entry : remoteInfos.entrySet()) {
			// Connection and write are asynchronous: a failed connection is ignored and a write
			// error is only logged, so one peer's trouble does not affect the others and the
			// caller gets no exception for it.
			endpoint.trySocketStream(entry.getValue(), piggybackCache, 
					new CompletionHandler<SocketStream>() {
						@Override public void failed(Throwable reason) { /**ignore*/ }
						@Override
						public void completed(SocketStream result) {
							// A handler can complete after the transport has stopped; then nothing
							// is written.
							if(stopped) return;
							if(logger.isLoggable(JeusMessage_SystemClusteringFramework._123_LEVEL)) {
								logger.log(JeusMessage_SystemClusteringFramework._123_LEVEL, JeusMessage_SystemClusteringFramework._123, message, entry.getKey());
							}
							try {
								result.write(toSend);
							} catch (IOException e) {
								if(logger.isLoggable(JeusMessage_SystemClusteringFramework._124_LEVEL))
									logger.log(JeusMessage_SystemClusteringFramework._124_LEVEL, JeusMessage_SystemClusteringFramework._124, message, entry.getKey());
							}
						}
					}, config.getDetectionTimeout());
		}
	}

	@Override
	public void doSend(final Message message, final String target) throws IOException {
		// A null target means send to all current members.
		if (target == null) {
			doSend(message); 
			return; 
		}
		Map<String, SocketID> remoteInfos = getCurrentInfos();
		final byte[] toSend = convertMessage(message);
		
		// The message is already converted here, but a name found in neither map makes the send
		// return without writing anything.
		SocketID targetAddress = remoteInfos.get(target);
		if (targetAddress == null) return;
		
		endpoint.trySocketStream(targetAddress, piggybackCache, new CompletionHandler<SocketStream>() {
			@Override public void failed(Throwable reason) { /**ignore*/ }
			@Override
			public void completed(SocketStream result) {
				if(stopped) return;
				if(logger.isLoggable(JeusMessage_SystemClusteringFramework._123_LEVEL)) {
					logger.log(JeusMessage_SystemClusteringFramework._123_LEVEL, JeusMessage_SystemClusteringFramework._123, message, target);
				}
				try {
					result.write(toSend);
				} catch (IOException e) {
					if(logger.isLoggable(JeusMessage_SystemClusteringFramework._124_LEVEL))
						logger.log(JeusMessage_SystemClusteringFramework._124_LEVEL, JeusMessage_SystemClusteringFramework._124, message, target);
				}
			}
		}, config.getDetectionTimeout());
	}
	
	@Override
	public ConnectionListener createConnectionListener(Socket socket, SocketID socketID) {
		// Every socket shares this one listener, so all connections use the same group check,
		// executor and message handling.
		return this;
	}

	@Override
	public void connectionAllowed(SocketStream sockStream, NetworkControlPacket packet, int connectionType, Object piggybackedData) throws IOException {
		// A peer from another group is destroyed before anything is written back to it.
		if(!piggybackedData.equals(piggybackCache)) {
			if (logger.isLoggable(JeusMessage_SystemClusteringFramework._125_LEVEL)) {
				logger.log(JeusMessage_SystemClusteringFramework._125_LEVEL, JeusMessage_SystemClusteringFramework._125, piggybackedData);
			}
			
			sockStream.destroy();
			return;
		}
		
		// Logging is skipped for LocalSocketStream instances; the peer's name comes only from the
		// provider map, falling back to "Unknown".
		if(!(sockStream instanceof LocalSocketStream)) {
			if(logger.isLoggable(JeusMessage_SystemClusteringFramework._121_LEVEL)) {
				logger.log(JeusMessage_SystemClusteringFramework._121_LEVEL, JeusMessage_SystemClusteringFramework._121,
					getNameFromProvider(sockStream.getSocketID()), sockStream);
			}
		}
		
		// The control packet is answered with this member's group name, and a health report
		// follows on the same stream.
		packet.setData(piggybackCache);
		sockStream.write(packet);
		sockStream.write(createHealthReportPacket());
	}

	@Override public void connectionEstablished(SocketStream sockStream) { /**ignore*/ }
	@Override public void connectionConnected(SocketStream sockStream) { /**ignore*/ }

	@Override
	public void connectionAccepted(SocketStream sockStream, int connectionType, Object piggybackedData) throws Exception {
		// Same group check as connectionAllowed; unlike it, an accepted stream gets only a health
		// report, with no control packet written back.
		if(!piggybackedData.equals(piggybackCache)) {
			if (logger.isLoggable(JeusMessage_SystemClusteringFramework._125_LEVEL)) {
				logger.log(JeusMessage_SystemClusteringFramework._125_LEVEL, JeusMessage_SystemClusteringFramework._125, piggybackedData);
			}
			
			sockStream.destroy();
			return;
		}
		
		if(!(sockStream instanceof LocalSocketStream)) {
			if(logger.isLoggable(JeusMessage_SystemClusteringFramework._122_LEVEL)) {
				logger.log(JeusMessage_SystemClusteringFramework._122_LEVEL, JeusMessage_SystemClusteringFramework._122, 
					getNameFromProvider(sockStream.getSocketID()), sockStream);
			}
		}
		
		sockStream.write(createHealthReportPacket());
	}

	@Override
	public void runDelegatedTask(Runnable messageProcessor, boolean isReplyPacket, Object message) {
		// All message processors go to the one executor thread; isReplyPacket and message are not
		// used.
		executor.execute(messageProcessor);
	}

	@Override
	public Object getPiggybackData(int msgType, SocketStream sockStream, Object piggybackedData) {
		// The received piggyback data is returned unchanged.
		return piggybackedData;
	}

	@Override
	public void receiveMessage(Object obj, SocketStream sockStream, Object controlInfo) {
		// The payload is cast to a byte array; when parseMessage returns null the message is
		// dropped.
		Message result = parseMessage((byte[])obj);
		if(result != null) handleMessage(result);
	}
	
	@Override
	public void connectionClosed(Exception exception, SocketStream socketStream) {
		// A null exception, a CrossConnectionException or a stopped transport means the close is
		// not reported as a failure.
		if(exception == null || exception instanceof CrossConnectionException || stopped) return;
		
		SocketID id = socketStream.getSocketID();
		Map<String, SocketID> remoteInfos = getCurrentInfos();
		// The first name whose SocketID equals the closed stream's is reported as failed; if none
		// matches, nothing is reported.
		for(Map.Entry<String, SocketID> cur : remoteInfos.entrySet()) {
			if(cur.getValue().equals(id)) {
				viewManager.onFailure(cur.getKey());
				return;
			}
		}
	}
	
	private Map<String, SocketID> getCurrentInfos() {
		Map<String, SocketID> remoteInfos = viewManager.getCurrentInfos();
		// Provider entries overwrite ViewManager entries with the same name, so the provider's
		// SocketID wins.
		remoteInfos.putAll(provider.getCurrentInfos());
		return remoteInfos;
	}
	
	private String getNameFromProvider(SocketID socketID) {
		for(Map.Entry<String, SocketID> cur : provider.getCurrentInfos().entrySet()) {
			if(cur.getValue().equals(socketID)) 
				return cur.getKey();
		}
		return "Unknown";
	}
	
	private byte[] createHealthReportPacket() throws IOException {
		// A HEALTH_REPORT of type TYPE_LEADER carrying this member's info, converted to bytes so
		// it can be written straight onto a new stream.
		Message message = new SCFMessage(MessageConstants.HEALTH_REPORT);
		message.setType(MessageConstants.TYPE_LEADER);
		message.setMemberInfo(viewManager.getMyInfo());
		
		return convertMessage(message);
	}
	
	/**
	 * Periodic task that opens streams to provider-listed peers which have no stream on the
	 * endpoint yet.
	 */
	private class Connector extends ScheduleTask {
		@Override
		public void run() {
			// This return is outside the try, so the finally block is skipped and the task stops
			// rescheduling itself once stopped.
			if(stopped) return;
			
			try {
				// Only the provider map is used here, not the ViewManager's. Example: provider
				// lists A, B and C and the endpoint holds a stream for B's SocketID, so only A and
				// C are tried.
				Set<SocketID> toConnect = new HashSet<SocketID>(provider.getCurrentInfos().values());
				SocketStream[] streams = endpoint.getSocketStreams();
				for(SocketStream stream : streams) toConnect.remove(stream.getSocketID());
				// This return still passes through finally, so the next run is scheduled.
				if(toConnect.isEmpty()) return; // all exist
				
				for(final SocketID socketID : toConnect) {
					endpoint.trySocketStream(socketID, piggybackCache, 
							new CompletionHandler<SocketStream>() {
								@Override public void failed(Throwable reason) { /** ignore */}
								// Results are discarded; this task only opens the streams.
								@Override public void completed(SocketStream result) { /**ignore*/ }
							}, config.getDetectionTimeout());
				}
			} catch (Throwable t) {
				// Any error is printed and swallowed so the finally block still reschedules.
				t.printStackTrace();
			} finally {
				// Reruns after every detection timeout until the transport is stopped.
				ScheduledExecutor.getInstance().schedule(this, config.getDetectionTimeout());
			}
		}
	}
}
