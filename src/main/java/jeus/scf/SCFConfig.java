/*
 * Typed accessors over a Config property store for one clustering member. Each setter writes a
 * value under a key that starts with PROPERTY_PREFIX, and each getter reads it back, falling back
 * to the DEFAULT_ constant where one exists. Sub group names are spread over numbered keys. The
 * transport-specific object and the initial attribute map are stored whole through put/get rather
 * than as text properties. SCFBase reads the transport type, sub group names, initial attributes
 * and thread pool bounds only once, in its constructor, so they must be set before it is built.
 */
package jeus.scf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jeus.util.config.Config;

/**
 * {@link SCFConfig} determines the behavior of the {@link SCFBase}.
 * <p/>
 * You need to set attribute(s) before booting {@link SCFBase}.
 * Otherwise default values of attribute(s) will be used.
 * Even though you may add arbitrary attributes to this config, unless it is prefixed with the given
 * {@link SCFConfig#PROPERTY_PREFIX}, it is not accepted.
 */
public class SCFConfig extends Config {
	//// base
	/**
	 * This prefix is used to validate whether a given property will be loaded to a new {@link SCFConfig}.
	 */
	private static final String PROPERTY_PREFIX = "jeus.scf.";

	//// network
	private static final String MULTICAST_ADDR = PROPERTY_PREFIX + "multicast-addr";
	private static final String DEFAULT_MULTICAST_ADDR = "230.30.1.1";

	private static final String MULTICAST_PORT = PROPERTY_PREFIX + "multicast-port";
	private static final int DEFAULT_MULTICAST_PORT = 12488;

	private static final String MULTICAST_TTL = PROPERTY_PREFIX + "multicast-ttl";
	private static final int DEFAULT_MULTICAST_TTL = 4;

	private static final String DETECTION_TIMEOUT = PROPERTY_PREFIX + "ping-timeout";
	/**
	 * 3 * 1000 evaluates to 3000. DEFAULT_DISCOVERY_TIMEOUT is built the same way.
	 */
	private static final int DEFAULT_DETECTION_TIMEOUT = 3 * 1000;

	//// discovery
	private static final String DISCOVERY_TIMEOUT = PROPERTY_PREFIX + "discovery-timeout";
	private static final int DEFAULT_DISCOVERY_TIMEOUT = 3 * 1000;

	//// physical information
	private static final String INSTANCE_NAME = PROPERTY_PREFIX + "name";
	private static final String GROUP_NAME = PROPERTY_PREFIX + "group-name";
	private static final String SUB_GROUP_NAME = PROPERTY_PREFIX + "sub-group-name";
	private static final String INTERFACE_ADDRESS = PROPERTY_PREFIX + "interface-address";
	private static final String TCP_PORT = PROPERTY_PREFIX + "tcp-port";
	private static final int DEFAULT_TCP_PORT = 9736;
	private static final String PHYSICAL_INFORMATION = PROPERTY_PREFIX + "physical-information"; // optional

	//// other member information
	private static final String MEMBER_TYPE = PROPERTY_PREFIX + "member-type";
	private static final String DEFAULT_MEMBER_TYPE = MemberType.NML.name();
	private static final String INITIAL_ATTRIBUTES = PROPERTY_PREFIX + "initial-attributes"; // optional

	//// configuration between core component.
	private static final String THREAD_POOL_MAX = PROPERTY_PREFIX + "thread-pool-max"; // optional
	private static final int DEFAULT_THREAD_POOL_MAX = 50;

	private static final String THREAD_POOL_MIN = PROPERTY_PREFIX + "thread-pool-min"; // optional
	private static final int DEFAULT_THREAD_POOL_MIN = 1;

	private static final String CONNECTION_DELAY = PROPERTY_PREFIX + "connection-delay"; // optional
	private static final int DEFAULT_CONNECTION_DELAY = 1000;

	private static final String SYNC_VIEW_DELAY = PROPERTY_PREFIX + "sync-view-delay"; // optional
	private static final int DEFAULT_SYNC_VIEW_DELAY = 300;

	private static final String FAILURE_ON_DISAPPEARANCE = PROPERTY_PREFIX + "failure-on-disappearance"; // optional
	private static final boolean DEFAULT_FAILURE_ON_DISAPPEARANCE = false;

	//// values according to the selected transport type

	private static final String TRANSPORT_TYPE = PROPERTY_PREFIX + "transport-type";
	private static final String TRANSPORT_SPECIFIC_CONFIG = PROPERTY_PREFIX + "transport-specific-config";

	/**
	 * @return accepts the given key-value pair if key of this pair starts with PROPERTY_PREFIX, otherwise rejects
	 */
	protected boolean accept(String key) {
		// The key is trimmed before the prefix test, so "  jeus.scf.name" is accepted. A null key
		// is rejected instead of throwing.
		return key != null && key.trim().startsWith(PROPERTY_PREFIX);
	}


	//// network
	public void setMulticastAddr(String multicastAddr) {
		setProperty(MULTICAST_ADDR, multicastAddr);
	}

	public String getMulticastAddr() {
		return getProperty(MULTICAST_ADDR, DEFAULT_MULTICAST_ADDR);
	}

	public void setMulticastPort(int multicastPort) {
		// Both bounds are inclusive: 0 and 65535 are stored, while -1 or 70000 throw before
		// anything is written.
		if (multicastPort < 0 || multicastPort > 65535) {
			throw new IllegalArgumentException("Given port is out of range.");
		}
		setIntProperty(MULTICAST_PORT, multicastPort);
	}

	public int getMulticastPort() {
		return getIntProperty(MULTICAST_PORT, DEFAULT_MULTICAST_PORT);
	}

	public void setMulticastTimeToLive(int multicastTimeToLive) {
		// The allowed range is 0 to 255 inclusive. A value of 256 throws and leaves any earlier
		// TTL in place.
		if (multicastTimeToLive < 0 || multicastTimeToLive > 255) {
			throw new IllegalArgumentException("Given ttl is out of range.");
		}
		setIntProperty(MULTICAST_TTL, multicastTimeToLive);
	}

	public int getMulticastTimeToLive() {
		return getIntProperty(MULTICAST_TTL, DEFAULT_MULTICAST_TTL);
	}

	/**
	 * Unlike the port and TTL setters, this does no range check, so zero or negative values are
	 * stored as given.
	 */
	public void setDetectionTimeout(long detectionTimeout) {
		setLongProperty(DETECTION_TIMEOUT, detectionTimeout);
	}

	public long getDetectionTimeout() {
		return getLongProperty(DETECTION_TIMEOUT, DEFAULT_DETECTION_TIMEOUT);
	}

	public void setDiscoveryTimeout(long discoveryTimeout) {
		setLongProperty(DISCOVERY_TIMEOUT, discoveryTimeout);
	}

	public long getDiscoveryTimeout() {
		return getLongProperty(DISCOVERY_TIMEOUT, DEFAULT_DISCOVERY_TIMEOUT);
	}

	//// physical information
	public void setInstanceName(String instanceName) {
		setProperty(INSTANCE_NAME, instanceName);
	}

	public String getInstanceName() {
		// No default is supplied here. SCFBase passes the result straight into its MemberInfo, so
		// the name should be set before construction.
		return getProperty(INSTANCE_NAME);
	}

	public void setGroupName(String groupName) {
		setProperty(GROUP_NAME, groupName);
	}

	public String getGroupName() {
		return getProperty(GROUP_NAME);
	}

	public void setSubGroupNames(String... subGroupNames) {
		for (int i = 0; i < subGroupNames.length; i++) {
			// Each name gets its own indexed key. For example, ("a", "b") writes sub-group-name.0
			// = "a" and sub-group-name.1 = "b" under the prefix.
			setProperty(SUB_GROUP_NAME + "." + i, subGroupNames[i]);
		}
	}

	public String[] getSubGroupNames() {
		int i = 0;
		List<String> names = new ArrayList<String>();
		// Indices are read in order from 0 and the scan stops at the first missing one. With only
		// .0 and .2 set, just the .0 name is returned.
		while (true) {
			String name = getProperty(SUB_GROUP_NAME + "." + i);
			if (name == null) {
				break;
			}
			names.add(name);
			i++;
		}
		if (names.isEmpty()) {
			// An empty result is returned as null rather than as an empty array; SCFBase checks
			// for null before adding sub groups.
			return null;
		}

		return names.toArray(new String[0]);
	}

	public void setInterfaceAddress(String interfaceAddress) {
		setProperty(INTERFACE_ADDRESS, interfaceAddress);
	}

	public String getInterfaceAddress() {
		return getProperty(INTERFACE_ADDRESS);
	}

	public void setTcpPort(int tcpPort) {
		setIntProperty(TCP_PORT, tcpPort);
	}

	public int getTcpPort() {
		return getIntProperty(TCP_PORT, DEFAULT_TCP_PORT);
	}

	public void setPhysicalInformation(String physicalInformation) {
		setProperty(PHYSICAL_INFORMATION, physicalInformation);
	}

	public String getPhysicalInformation() {
		return getProperty(PHYSICAL_INFORMATION);
	}

	//// values according to the selected transport type
	public void setTransportType(String transportType) {
		setProperty(TRANSPORT_TYPE, transportType);
	}

	public String getTransportType() {
		// SCFBase passes this to TransportType.valueOf, so it must name one of that enum's
		// constants before SCFBase is built.
		return getProperty(TRANSPORT_TYPE);
	}

	//// configurations between core components
	public void setThreadPoolMax(int max) {
		setIntProperty(THREAD_POOL_MAX, max);
	}

	public int getThreadPoolMax() {
		return getIntProperty(THREAD_POOL_MAX, DEFAULT_THREAD_POOL_MAX);
	}

	/**
	 * The minimum and maximum are not checked against each other; both go as they are to
	 * ManagedThreadPoolFactory in SCFBase.
	 */
	public void setThreadPoolMin(int min) {
		setIntProperty(THREAD_POOL_MIN, min);
	}

	public int getThreadPoolMin() {
		return getIntProperty(THREAD_POOL_MIN, DEFAULT_THREAD_POOL_MIN);
	}

	public void setConnectionDelay(int connectionDelay) {
		setIntProperty(CONNECTION_DELAY, connectionDelay);
	}

	public int getConnectionDelay() {
		return getIntProperty(CONNECTION_DELAY, DEFAULT_CONNECTION_DELAY);
	}

	public void setSyncViewDelay(int syncViewDelay) {
		setIntProperty(SYNC_VIEW_DELAY, syncViewDelay);
	}

	public int getSyncViewDelay() {
		return getIntProperty(SYNC_VIEW_DELAY, DEFAULT_SYNC_VIEW_DELAY);
	}

	public void setFailureOnDisappearance(boolean failureOnDisappearance) {
		setBooleanProperty(FAILURE_ON_DISAPPEARANCE, failureOnDisappearance);
	}

	public boolean getFailureOnDisappearance() {
		return getBooleanProperty(FAILURE_ON_DISAPPEARANCE, DEFAULT_FAILURE_ON_DISAPPEARANCE);
	}

	public void setMemberType(MemberType type) {
		// The enum is stored by its name, which getMemberType parses back with valueOf.
		setProperty(MEMBER_TYPE, type.name());
	}

	public MemberType getMemberType() {
		// An unset key yields MemberType.NML. A stored string that matches no constant makes
		// valueOf throw IllegalArgumentException.
		return MemberType.valueOf(getProperty(MEMBER_TYPE, DEFAULT_MEMBER_TYPE));
	}

	public void setTransportSpecificConfig(Object transportSpecificConfig) {
		// The object is kept as given, not converted to text. SCFBase casts it to SocketIDProvider
		// for MESH or SocketID for TREE, so its type must match the chosen transport.
		put(TRANSPORT_SPECIFIC_CONFIG, transportSpecificConfig);
	}

	public Object getTransportSpecificConfig() {
		return get(TRANSPORT_SPECIFIC_CONFIG);
	}

	public void setInitialAttribute(Serializable key, Serializable value) {
		@SuppressWarnings("unchecked")
		Map<Serializable, Serializable> attributes =
				(Map<Serializable, Serializable>) get(INITIAL_ATTRIBUTES);
		// The map is created only on the first call and then changed in place. Later calls add to
		// the same map, and a repeated key replaces its earlier value.
		if (attributes == null) {
			attributes = new HashMap<Serializable, Serializable>();
			put(INITIAL_ATTRIBUTES, attributes);
		}
		attributes.put(key, value);
	}

	public Map<Serializable, Serializable> getInitialAttributes() {
		@SuppressWarnings("unchecked")
		Map<Serializable, Serializable> attributes =
				(Map<Serializable, Serializable>) get(INITIAL_ATTRIBUTES);

		// This is the stored map itself, or null if setInitialAttribute was never called; SCFBase
		// checks for null before using it.
		return attributes;
	}
}
