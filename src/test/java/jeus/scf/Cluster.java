package jeus.scf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import jeus.net.SocketID;
import jeus.net.impl.NodeInfo;
import jeus.scf.event.Fail;
import jeus.scf.event.Join;
import jeus.scf.event.LeaderChange;
import jeus.scf.event.Leave;
import jeus.scf.event.Update;
import jeus.scf.listener.FinegrainedMembershipListener;
import jeus.scf.listener.Listener;
import jeus.scf.listener.MessageListener;
import jeus.scf.net.virtual.mesh.SocketIDProvider;

/**
 * Starts members on 127.0.0.1 as an embedding server does, and stops every one of them.
 */
class Cluster {
	/**
	 * Every base created by start, in start order and whether or not it still runs; stopAll
	 * reverses this list in place.
	 */
	private final List<SCFBase> members = new ArrayList<SCFBase>();

	/**
	 * Common settings for every test member: group "test", loopback address, multicast TTL 0,
	 * discovery and detection timeouts of 1000 and a connection delay of 200, in whatever units
	 * SCFConfig takes.
	 */
	static SCFConfig config(String name, int port, String transport) {
		SCFConfig config = new SCFConfig();
		config.setGroupName("test");
		config.setInstanceName(name);
		config.setInterfaceAddress("127.0.0.1");
		config.setTcpPort(port);
		config.setTransportType(transport);
		config.setMulticastTimeToLive(0);
		config.setDiscoveryTimeout(1000);
		config.setDetectionTimeout(1000);
		config.setConnectionDelay(200);
		return config;
	}

	/**
	 * Each port in ports becomes a loopback node; tests pass the member's own port among them, and
	 * the provider hands back the same set on every call.
	 */
	static SCFConfig mesh(String name, int port, Integer... ports) {
		SCFConfig config = config(name, port, "MESH");
		Set<SocketID> addresses = new HashSet<SocketID>();
		for (int each : ports) {
			addresses.add(node(each));
		}
		config.setTransportSpecificConfig((SocketIDProvider) () -> addresses);
		return config;
	}

	static NodeInfo node(int port) {
		return new NodeInfo("127.0.0.1", port, SCFBase.VIRTUAL_ID, false);
	}

	SCFBase start(SCFConfig config, Listener... listeners) throws Exception {
		SCFBase base = new SCFBase(config);
		// The base is recorded before start, so stopAll still reaches it if start throws after
		// partly starting.
		members.add(base);
		// Listeners go in before start, so a recorder also sees the events raised while the member
		// joins.
		for (Listener listener : listeners) {
			base.registerListener(listener);
		}
		base.start();
		// Pausing 20 ms before returning spaces out members started one after another.
		Thread.sleep(20);
		return base;
	}

	void stopAll() throws Exception {
		// Reversal makes the last-started member stop first; since it reverses the shared list in
		// place, a second call would stop in start order.
		Collections.reverse(members);
		for (SCFBase member : members) {
			// Members a test already stopped are skipped.
			if (member.isRunning()) {
				member.stop();
			}
		}
	}

	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before the clock, so a condition already true returns at once;
		// fail throws, which is what ends the loop on timeout.
		long deadline = System.currentTimeMillis() + 60000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("Timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/**
	 * Waits until every given member sees exactly the given members alive and the given leader.
	 */
	static void awaitGroup(String leader, SCFBase... group) throws InterruptedException {
		// The expected set comes from each member's own name; equals demands exactly this set, so
		// a member still listing an extra or missing name keeps the wait going.
		Set<String> names = new HashSet<String>();
		for (SCFBase member : group) {
			names.add(member.getMyInfo().getName());
		}
		// The null check keeps getName from being called before a member has any leader.
		await("the group " + names + " led by " + leader, () -> Arrays.stream(group).allMatch(member ->
				member.getCurrentAliveMemberNames().equals(names) && member.getCurrentGroupLeader() != null
						&& member.getCurrentGroupLeader().getName().equals(leader)));
	}

	/**
	 * Waits until each recorder has the event, and checks a while later that it came once.
	 */
	static void awaitOnce(String event, Recorder... recorders) throws InterruptedException {
		// Each recorder is awaited in turn, then 500 ms more lets a duplicate arrive before the
		// counts are checked; a copy arriving later than that goes unseen.
		for (Recorder recorder : recorders) {
			recorder.await(event);
		}
		Thread.sleep(500);
		for (Recorder recorder : recorders) {
			assertEquals(1, recorder.count(event), event);
		}
	}

	static class Recorder implements FinegrainedMembershipListener, MessageListener {
		/**
		 * Callbacks add to this list while the test thread reads it; a copy-on-write list allows
		 * both without locking.
		 */
		final List<String> events = new CopyOnWriteArrayList<String>();

		public String getComponentName() {
			return "chat";
		}

		public void onMessage(UserMessage message) {
			events.add("message " + message.getSender().getName() + " " + new String(message.getMessage(), StandardCharsets.UTF_8));
		}

		public void memberJoined(Join event) {
			events.add("joined " + event.getConcerned().getName());
		}

		public void memberLeft(Leave event) {
			events.add("left " + event.getConcerned().getName());
		}

		public void memberFailed(Fail event) {
			events.add("failed " + event.getConcerned().getName());
		}

		public void memberUpdated(Update event) {
			events.add("updated " + event.getConcerned().getName() + " " + event.getConcerned().getAttributes());
		}

		/**
		 * Leader changes are not recorded; tests read the leader through getCurrentGroupLeader
		 * instead.
		 */
		public void leaderChanged(LeaderChange event) {
		}

		/**
		 * Counts only exact string matches, for example "message b all" twice gives 2.
		 */
		int count(String event) {
			return Collections.frequency(events, event);
		}

		void await(String event) throws InterruptedException {
			Cluster.await(event, () -> events.contains(event));
		}
	}
}
