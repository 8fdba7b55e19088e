package jeus.scf;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import jeus.net.SocketID;
import jeus.net.impl.NodeInfo;
import jeus.scf.cache.DistributedCache;
import jeus.scf.event.EventHandler;
import jeus.scf.leader.Leader;
import jeus.scf.listener.Listener;
import jeus.scf.listener.MembershipListener;
import jeus.scf.listener.MessageListener;
import jeus.scf.net.AbstractTransport;
import jeus.scf.net.Handles;
import jeus.scf.net.TransportType;
import jeus.scf.net.dummy.DummyTransport;
import jeus.scf.net.hybrid.HybridMulticastTransport;
import jeus.scf.net.virtual.mesh.MeshVirtualMulticastTransport;
import jeus.scf.net.virtual.mesh.SocketIDProvider;
import jeus.scf.net.virtual.tree.TreeVirtualMulticastTransport;
import jeus.util.CUtility;
import jeus.util.logging.JeusLogger;
import jeus.util.pool.ManagedThreadPool;
import jeus.util.pool.ManagedThreadPoolFactory;

/**
 * Base implementation of {@link SCFContext}.
 * <p/>
 * This holds a {@link jeus.scf.net.AbstractTransport}, {@link ViewManager}, {@link Leader} and {@link EventHandler}.
 * Handling of events is delegated to these internal components.
 */
public class SCFBase implements SCFContext {

	private static final JeusLogger logger = JeusLogger.getLogger(SCFBase.class);

	/**
	 * When mapping message listener, the component name specified by core component is
	 * composed with the predefined delimiter and current sub group name.
	 * <pre>
	 *     component_name + DELIM + group_name
	 * </pre>
	 */
	private static final String DELIM = ":::";

	/**
	 * Virtual id of the SCF, used in the address of this member.
	 */
	public static final String VIRTUAL_ID = "SCF";

	private final SCFConfig config;
	private final AbstractTransport transport;
	private final ViewManager viewManager;
	private final Leader leader;
	private final EventHandler eventHandler;
	private final ConcurrentMap<String, Set<MessageListener>> messageListenerMap;
	private final ConcurrentMap<String, Set<MembershipListener>> membershipListenerMap;
	private final Set<String> additionalGroupNames;

	/**
	 * Holds at most one pending verification per member name. Later suspicion reports for the same
	 * member get the first future until verifyDone removes the entry.
	 */
	private final ConcurrentMap<String, FutureMemberInfo> verifying = new ConcurrentHashMap<String, FutureMemberInfo>();

	private volatile boolean running = false;

	public SCFBase(final SCFConfig config) {
		this.config = config;

		// initialize properties
		final MemberInfo myInfo = new MemberInfo(config.getGroupName(), config.getInstanceName(), System.currentTimeMillis(), CUtility.thisProcessPID);
		// This member's address is the configured interface address and TCP port, with VIRTUAL_ID
		// as the virtual id.
		myInfo.setAddress(new NodeInfo(config.getInterfaceAddress(), config.getTcpPort(), VIRTUAL_ID, false));
		myInfo.setType(config.getMemberType());
		myInfo.setState(MemberState.ALIVE);
		myInfo.setPhysicalInformation(config.getPhysicalInformation());

		// set initial attributes
		if (config.getInitialAttributes() != null) {
			myInfo.setAttributes(config.getInitialAttributes());
		}

		// set sub group names
		final String[] subGroupNames = config.getSubGroupNames();
		if (subGroupNames != null) {
			for (String subGroup : subGroupNames) {
				myInfo.addSubGroup(subGroup);
			}
		}

		// initialize components
		final ManagedThreadPool pool = ManagedThreadPoolFactory.createManagedThreadPool(
				"System-Clustering-Framework", config.getThreadPoolMin(), config.getThreadPoolMax());
		// The event handler and view manager are assigned before any transport is built. A
		// transport constructor that reads them back through this object therefore never sees
		// null.
		this.eventHandler = new EventHandler(this, pool);
		this.viewManager = new ViewManager(this, myInfo);

		// initialize transport
		TransportType type = TransportType.valueOf(config.getTransportType());
		switch (type) {
			case DUMMY:
				this.transport = new DummyTransport(this);
				break;
			case HYBRID:
				this.transport = new HybridMulticastTransport(this);
				break;
			case MESH:
				// The transport specific config must be a SocketIDProvider for MESH and a SocketID
				// for TREE. Any other type fails here with ClassCastException.
				this.transport = new MeshVirtualMulticastTransport(this, ((SocketIDProvider) config.getTransportSpecificConfig()));
				break;
			case TREE:
				this.transport = new TreeVirtualMulticastTransport(this, (SocketID) config.getTransportSpecificConfig());
				break;
			default:
				throw new IllegalStateException();
		}
		// The transport dispatches UserMessage instances to handleUserMessage, which is marked
		// with @Handles.
		transport.registerMessageHandler(this);

		// initialize leader after initializing the transport
		this.leader = new Leader(this, transport);

		this.messageListenerMap = new ConcurrentHashMap<String, Set<MessageListener>>();
		this.membershipListenerMap = new ConcurrentHashMap<String, Set<MembershipListener>>();
		// A sorted concurrent set, read and written without external locking.
		this.additionalGroupNames = new ConcurrentSkipListSet<String>();

		if (logger.isLoggable(JeusMessage_SystemClusteringFramework._1_LEVEL)) {
			logger.log(JeusMessage_SystemClusteringFramework._1_LEVEL, JeusMessage_SystemClusteringFramework._1);
		}
	}

	/**
	 * Called by the transport for each incoming UserMessage. The event handler resolves listeners
	 * through the composed component name.
	 */
	@Handles(type = UserMessage.class)
	public void handleUserMessage(final UserMessage message) {
		// Just delegate the message to the event handler
		eventHandler.handleUserMessage(message);
	}

	/**
	 * running turns true only after leader.start returns. If start throws, isRunning stays false.
	 */
	public void start() throws Exception {
		leader.start();
		running = true;
	}

	public void stop() throws Exception {
		// Cleared before the leader stops, so isRunning reports false during shutdown even if stop
		// throws.
		running = false;
		leader.stop();
	}

	public boolean isRunning() {
		return running;
	}

	public SCFContext createContext(final String subGroupName) {
		return new SCFContextImpl(this, subGroupName);
	}

	/**
	 * Union of the sub groups of every member in the current view, in any state. The default group
	 * is excluded.
	 */
	public Set<String> getAllCurrentSubGroupNames() {
		View current = viewManager.getCurrentView();
		Set<String> result = new HashSet<String>();
		for (MemberInfo info : current.getAllMemberInfos()) {
			result.addAll(info.getSubGroups());
		}
		result.remove(DEFAULT_GROUP_NAME);
		return result;
	}

	/**
	 * It is part of the bootstrap context.
	 *
	 * @return the SCFConfig of this instance
	 */
	public SCFConfig getConfig() {
		return config;
	}

	/**
	 * It is part of the bootstrap context.
	 *
	 * @return the ViewManager of this member.
	 */
	public ViewManager getViewManager() {
		return viewManager;
	}

	/**
	 * It is part of the bootstrap context.
	 *
	 * @return the transport of this member
	 */
	public AbstractTransport getTransport() {
		return transport;
	}

	/**
	 * It is part of the bootstrap context.
	 *
	 * @return the event handler of this member.
	 */
	EventHandler getEventHandler() {
		return eventHandler;
	}

	/**
	 * It is part of the bootstrap context.
	 *
	 * @return the leader of the current group.
	 */
	public Leader getLeader() {
		return leader;
	}

	/**
	 * Returns the membership listeners registered for the given sub group.
	 *
	 * @param subGroupName Name of the scope or agent represent sub group.
	 * @return Set of the registered membership listeners, empty if none
	 */
	public Set<MembershipListener> getMembershipListeners(String subGroupName) {
		final Set<MembershipListener> set = membershipListenerMap.get(subGroupName);
		// When nothing is registered, a new empty set is returned and not stored, so adding to it
		// registers nothing.
		return set != null ? set : new HashSet<MembershipListener>();
	}

	/**
	 * Returns the message listeners registered with the given composed component name.
	 *
	 * @param component Component that the message belongs to
	 * @return Set of the registered message listeners, or null if none
	 */
	public Set<MessageListener> getMessageListeners(String component) {
		// Unlike getMembershipListeners, this returns null when nothing is registered under the
		// key.
		return messageListenerMap.get(component);
	}

	/**
	 * Methods for configuration
	 */

	/**
	 * {@inheritDoc}
	 */
	public MemberInfo getMyInfo() {
		return viewManager.getMyInfo();
	}

	/**
	 * Add a new group name that the current instance scopes.
	 *
	 * @param subGroupName Name of the group
	 * @return true if it succeeds, false otherwise
	 */
	public synchronized boolean addSubGroup(String subGroupName) {
		// Works on a clone, so the current info changes only through updateMyInfo. The method is
		// synchronized, which serializes the clone-and-update steps of addSubGroup and
		// removeSubGroup.
		MemberInfo info = getMyInfo().getClone();
		// Returns false, and sends no update, when this member already belongs to the sub group.
		if (info.addSubGroup(subGroupName)) {
			updateMyInfo(info);
			return true;
		}
		return false;
	}

	/**
	 * Remove registered group name that is scoping the current instance.
	 *
	 * @param subGroupName Name of the group
	 */
	public synchronized void removeSubGroup(String subGroupName) {
		MemberInfo info = getMyInfo().getClone();
		if (info.removeSubGroup(subGroupName)) {
			updateMyInfo(info);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void updateMyInfo(MemberInfo memberInfo) {
		/* without any validation, this can change the state of the group instance to not proper */
		leader.updateMyInfo(memberInfo);
	}

	/**
	 * Query logic
	 */

	/**
	 * {@inheritDoc}
	 */
	public Set<MemberInfo> getCurrentAliveMembers() {
		return getCurrentAliveMembers(DEFAULT_GROUP_NAME);
	}

	/**
	 * @param subGroupScope Name of the group.
	 * @return Set of current alive members of the given group
	 */
	Set<MemberInfo> getCurrentAliveMembers(String subGroupScope) {
		/* alive member */
		SortedSet<MemberInfo> result = new TreeSet<MemberInfo>();
		for (MemberInfo info : viewManager.getCurrentView().getAllMemberInfos()) {
			// READY members count as alive as well as ALIVE ones. The TreeSet orders results by
			// MemberInfo's natural ordering.
			if (info.isBelongingToSubGroup(subGroupScope) && (info.getState().equals(MemberState.ALIVE) || info.getState().equals(MemberState.READY))) {
				result.add(info);
			}
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public Set<String> getCurrentAliveMemberNames() {
		return getCurrentAliveMemberNames(DEFAULT_GROUP_NAME);
	}

	/**
	 * @param subGroupScope Name of the group.
	 * @return Set of current alive member names of the given group
	 */
	Set<String> getCurrentAliveMemberNames(String subGroupScope) {
		SortedSet<String> result = new TreeSet<String>();
		for (MemberInfo info : getCurrentAliveMembers(subGroupScope)) {
			result.add(info.getName());
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isCurrentGroupLeader() {
		// it is responsibility of the leader to find whether it is the group leader.
		return leader.isLeader();
	}

	/**
	 * {@inheritDoc}
	 */
	public MemberInfo getCurrentGroupLeader() {
		// Returns null when the leader's name is not in the current view.
		return viewManager.getMemberByName(leader.getCurrentLeaderName());
	}

	/**
	 * Returns current group leader based on the given sub group.
	 *
	 * @param subGroupName Name of the sub group
	 * @return the MemberInfo instance of the group leader, if not found then null
	 */
	MemberInfo getCurrentGroupLeader(String subGroupName) {
		MemberInfo leader = null;
		// The sub group leader is the first alive member in the sorted set, the lowest by
		// MemberInfo ordering.
		final Iterator<MemberInfo> iterator = getCurrentAliveMembers(subGroupName).iterator();
		if (iterator.hasNext()) {
			leader = iterator.next();
		}

		if (leader == null) {
			// If there's no alive member which need to take a role of the leader,
			// leader should be itself if the current process belongs to the sub group.
			MemberInfo myInfo = viewManager.getMyInfo();
			// With no alive member in the sub group, this member leads only if it belongs to the
			// sub group; otherwise the result is null.
			leader = myInfo.isBelongingToSubGroup(subGroupName) ? myInfo : null;
		}

		return leader;
	}

	/**
	 * {@inheritDoc}
	 */
	public MemberInfo getCurrentMemberInfo(String memberName) {
		return getCurrentMemberInfo(memberName, DEFAULT_GROUP_NAME);
	}

	/**
	 * @param memberName    Name of the member
	 * @param subGroupScope Name of the group.
	 */
	MemberInfo getCurrentMemberInfo(String memberName, String subGroupScope) {
		// Tries the leader-delivered view first, then this member's individual view.
		MemberInfo info = viewManager.getMemberByName(memberName);

		// The information of the specified member has not delivered by the leader.
		// Fall back to the individual view.
		if (info == null) {
			info = viewManager.getMemberByNameFromIndividualView(memberName);
		}

		return info != null && info.isBelongingToSubGroup(subGroupScope) ? info : null;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isMemberAlive(String memberName) {
		return isMemberAlive(memberName, DEFAULT_GROUP_NAME);
	}

	/**
	 * @param memberName    Name of the member
	 * @param subGroupScope Name of the group.
	 */
	boolean isMemberAlive(String memberName, String subGroupScope) {
		MemberInfo info = viewManager.getMemberByName(memberName);
		// Also falls back when the member is present but not running. The individual view may then
		// report it as running.
		if (info == null || !info.isRunning()) {
			info = viewManager.getMemberByNameFromIndividualView(memberName);
		}
		return info != null && info.isBelongingToSubGroup(subGroupScope) && info.isRunning();
	}

	/**
	 * {@inheritDoc}
	 */
	public void sendMessage(String component, byte[] message) throws IOException {
		sendMessage(component, DEFAULT_GROUP_NAME, null, message);
	}

	/**
	 * {@inheritDoc}
	 */
	public void sendMessage(String component, String targetMemberName, byte[] message) throws IOException {
		sendMessage(component, DEFAULT_GROUP_NAME, targetMemberName, message);
	}

	/**
	 * Send the message to the designated component of <code>targetMemberName</code> of this context.
	 *
	 * @param component	 Name of the component that this message is bound to
	 * @param subGroup	  Name of the scope or agent represent sub group.
	 * @param targetMemberName Name of the member to receive the message
	 *                         if this parameter is null then this message will be multicasted to whole group
	 * @param message		  The message contents
	 * @throws IOException Excepions thrown with errors occurred in message sending.
	 */
	void sendMessage(String component, String subGroup, String targetMemberName, byte[] message) throws IOException {
		// Sent under the composed name, the same key registerListener uses. A null target
		// multicasts to the whole group.
		transport.send(new UserMessage(compose(component, subGroup), message), targetMemberName);
	}

	/**
	 * {@inheritDoc}
	 */
	public void registerListener(final Listener listener) {
		registerListener(listener, DEFAULT_GROUP_NAME);
	}

	/**
	 * @param listener     Listener instance
	 * @param subGroupName Name of the scope or agent represent sub group.
	 */
	synchronized void registerListener(final Listener listener, final String subGroupName) {
		if (logger.isLoggable(JeusMessage_SystemClusteringFramework._2_LEVEL)) {
			logger.log(JeusMessage_SystemClusteringFramework._2_LEVEL, JeusMessage_SystemClusteringFramework._2, listener.getClass().getSimpleName(), subGroupName);
		}

		/* iff registered listeners is for membership */
		if (listener instanceof MembershipListener) {
			// putIfAbsent followed by get keeps concurrent first registrations on one set.
			// CopyOnWriteArraySet ignores a duplicate listener and allows iteration while
			// listeners change.
			membershipListenerMap.putIfAbsent(subGroupName, new CopyOnWriteArraySet<MembershipListener>());
			final Set<MembershipListener> set = membershipListenerMap.get(subGroupName);
			set.add((MembershipListener) listener);

			if (logger.isLoggable(JeusMessage_SystemClusteringFramework._4_LEVEL)) {
				logger.log(JeusMessage_SystemClusteringFramework._4_LEVEL, JeusMessage_SystemClusteringFramework._4, listener.getClass().getSimpleName(), MembershipListener.class.getSimpleName());
			}
		}
		/* iff registered listeners is for messaging */
		if (listener instanceof MessageListener) {
			// A listener that implements both interfaces is registered in both maps.
			final String composedName = compose(((MessageListener) listener).getComponentName(), subGroupName);
			messageListenerMap.putIfAbsent(composedName, new CopyOnWriteArraySet<MessageListener>());
			final Set<MessageListener> set = messageListenerMap.get(composedName);
			set.add((MessageListener) listener);

			if (logger.isLoggable(JeusMessage_SystemClusteringFramework._4_LEVEL)) {
				logger.log(JeusMessage_SystemClusteringFramework._4_LEVEL, JeusMessage_SystemClusteringFramework._4, listener.getClass().getSimpleName(), MessageListener.class.getSimpleName());
			}
		}

		// if given subGroup is not default group, then this should be part of them completely.
		if (!subGroupName.equals(DEFAULT_GROUP_NAME) && addSubGroup(subGroupName)) {
			additionalGroupNames.add(subGroupName);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void deregisterListener(final Listener listener) {
		deregisterListener(listener, DEFAULT_GROUP_NAME);
	}

	/**
	 * @param listener     Listener instance
	 * @param subGroupName Name of the scope or agent represent sub group.
	 */
	synchronized void deregisterListener(final Listener listener, final String subGroupName) {
		if (logger.isLoggable(JeusMessage_SystemClusteringFramework._3_LEVEL)) {
			logger.log(JeusMessage_SystemClusteringFramework._3_LEVEL, JeusMessage_SystemClusteringFramework._3, listener.getClass().getSimpleName(), subGroupName);
		}

		/* iff registered listeners is for membership */
		if (listener instanceof MembershipListener) {
			final Set<MembershipListener> set = membershipListenerMap.get(subGroupName);
			if (set != null) {
				set.remove(listener);
			}
		}

		/* iff registered listeners is for messaging */
		if (listener instanceof MessageListener) {
			// Must compose the same way as registration, or the listener is not found. Emptied
			// sets stay in the map.
			final Set<MessageListener> set = messageListenerMap.get(compose(((MessageListener) listener).getComponentName(), subGroupName));
			if (set != null) {
				set.remove(listener);
			}
		}

		// if given subGroup is not default group, then this should remove corresponding existence.
		if (!subGroupName.equals(DEFAULT_GROUP_NAME) && additionalGroupNames.remove(subGroupName)) {
			removeSubGroup(subGroupName);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Future<MemberInfo> reportMemberFailureSuspection(String memberName) {
		// this is the view of the current member
		final Lock lock = viewManager.getSynchronizedViewReadLock();
		lock.lock();
		try {
			MemberInfo currentInfo = viewManager.getMemberByName(memberName);
			// Members unknown to the view, already failed or stopped get an already-completed
			// future. Nothing is stored in verifying.
			if (currentInfo == null || currentInfo.isFailed() || currentInfo.isStopped()) {
				FutureMemberInfo result = new FutureMemberInfo();
				result.completed(currentInfo);
				return result;
			}

			FutureMemberInfo result = new FutureMemberInfo();
			// Only the caller whose putIfAbsent succeeds starts a verification. Concurrent callers
			// share that future.
			FutureMemberInfo prev = verifying.putIfAbsent(memberName, result);
			if (prev != null) {
				return prev;
			}

			return transport.reportMemberFailureSuspection(memberName, result);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * @param memberName member name.
	 */
	public void verifyDone(String memberName) {
		// After removal, the next suspicion report for this member starts a new verification.
		verifying.remove(memberName);
	}

	/**
	 * @param memberName name of the member that will be suppressed for reporting member failure.
	 */
	public void suppressVerifying(String memberName) {
		// Affects only a verification still in progress; otherwise this does nothing.
		FutureMemberInfo info = verifying.get(memberName);
		if (info != null) {
			info.setSuppressed();
		}
	}

	void viewChanged() {
		transport.viewChanged();
	}

	// Supports for distributed resources


	/** {@inheritDoc} */
	public Lock getLock(String memberName, String componentName) {
		// no-op lock: every operation succeeds immediately
		return new Lock() {
			public void lock() {
			}

			public void lockInterruptibly() {
			}

			public boolean tryLock() {
				return true;
			}

			public boolean tryLock(long time, TimeUnit unit) {
				return true;
			}

			public void unlock() {
			}

			public Condition newCondition() {
				throw new UnsupportedOperationException();
			}
		};
	}

	/** {@inheritDoc} */
	public DistributedCache getCache(String componentName) {
		// distributed cache is not supported
		return null;
	}

	/**
	 * Composes a component name and a sub group name into single string.
	 *
	 * @param component The component name
	 * @param subGroupName  The sub group name
	 * @return composed name of the component and the sub group name
	 */
	private String compose(String component, String subGroupName) {
		// For example, compose("deploy", "DefaultGroup") gives "deploy:::DefaultGroup". Parts are
		// not escaped, so ("a:::b", "c") and ("a", "b:::c") compose to the same key.
		return component + DELIM + subGroupName;
	}

	/**
	 * Includes members of the sub group in any state, unlike getCurrentAliveMembers.
	 */
	Set<MemberInfo> getSubView(String subGroupName) {
		final Set<MemberInfo> subView = new HashSet<MemberInfo>();
		for (MemberInfo info : viewManager.getCurrentView().getAllMemberInfos()) {
			if (info.isBelongingToSubGroup(subGroupName)) {
				subView.add(info);
			}
		}

		return subView;
	}
}
