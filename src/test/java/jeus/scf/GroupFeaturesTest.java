/*
 * Tests of sub groups, member-info updates, failure-suspicion futures and ordered delivery. Each
 * test starts fresh members through a Cluster, which stops them after the test; the mesh tests use
 * pairs of loopback ports and the rest a single DUMMY member.
 */
package jeus.scf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import jeus.scf.listener.MessageListener;
import jeus.scf.listener.annotations.Ordered;

class GroupFeaturesTest {
	private final Cluster cluster = new Cluster();

	@AfterEach
	void stop() throws Exception {
		cluster.stopAll();
	}

	@Test
	void subGroupsLimitMembersLeaderAndMessagesToTheirMembers() throws Exception {
		// Only a names "web" in its config; b has no sub group configured.
		SCFConfig configA = Cluster.mesh("a", 38150, 38150, 38151);
		configA.setSubGroupNames("web");
		Cluster.Recorder ra = new Cluster.Recorder(), rb = new Cluster.Recorder();
		SCFBase a = cluster.start(configA, ra);
		SCFBase b = cluster.start(Cluster.mesh("b", 38151, 38150, 38151), rb);
		Cluster.awaitGroup("a", a, b);
		SCFContext webA = a.createContext("web"), webB = b.createContext("web");
		// Before any listener is registered on the contexts, b's view of "web" holds only a.
		assertEquals(Collections.singleton("a"), webB.getCurrentAliveMemberNames());

		Cluster.Recorder webRa = new Cluster.Recorder(), webRb = new Cluster.Recorder();
		webA.registerListener(webRa);
		// Registering b's listener on its "web" context is what brings b into the sub group, as
		// a's web recorder then sees "joined b".
		webB.registerListener(webRb);
		webRa.await("joined b");
		webRb.await("joined a");
		// The alive set on a is awaited separately, since it can lag behind the join event.
		Cluster.await("b in the sub group on a", () -> webA.getCurrentAliveMemberNames().equals(new HashSet<String>(Arrays.asList("a", "b"))));
		assertEquals(Collections.singleton("web"), a.getAllCurrentSubGroupNames());
		assertEquals("a", webB.getCurrentGroupLeader().getName());
		assertTrue(webA.isCurrentGroupLeader());

		webB.sendMessage("chat", "sub".getBytes(StandardCharsets.UTF_8));
		webRa.await("message b sub");
		webRb.await("message b sub");
		// A message sent in the sub group reaches the web recorders of both members and neither
		// group-level recorder.
		assertEquals(0, ra.count("message b sub") + rb.count("message b sub"));

		// Removing b's only web listener takes b out of "web", seen on a as "left b".
		webB.deregisterListener(webRb);
		webRa.await("left b");
		Cluster.await("b out of the sub group on a", () -> webA.getCurrentAliveMemberNames().equals(Collections.singleton("a")));
		assertFalse(webA.isMemberAlive("b"));
	}

	@Test
	void anUpdatedMemberInfoReachesEveryFinegrainedListenerOnce() throws Exception {
		Cluster.Recorder ra = new Cluster.Recorder(), rb = new Cluster.Recorder();
		SCFBase a = cluster.start(Cluster.mesh("a", 38160, 38160, 38161), ra);
		SCFBase b = cluster.start(Cluster.mesh("b", 38161, 38160, 38161), rb);
		Cluster.awaitGroup("a", a, b);

		// The attribute is set on a clone and then published with updateMyInfo; the recorder
		// prints attributes as a map, giving "{role=web}".
		MemberInfo info = b.getMyInfo().getClone();
		info.setAttribute("role", "web");
		b.updateMyInfo(info);
		// Both recorders, b's own included, must get exactly one update event.
		Cluster.awaitOnce("updated b {role=web}", ra, rb);
		assertEquals("web", a.getCurrentMemberInfo("b").getAttribute("role"));
	}

	@Test
	void aFinishedVerificationLetsTheNextSuspicionStartANewOne() throws Exception {
		SCFBase a = cluster.start(Cluster.config("a", 38180, "DUMMY"));
		Future<MemberInfo> first = a.reportMemberFailureSuspection("a");
		// While a verification is pending, repeated suspicions of the same name return the same
		// future.
		assertSame(first, a.reportMemberFailureSuspection("a"));
		// Suspecting itself resolves with its own MemberInfo.
		assertEquals("a", first.get(30, TimeUnit.SECONDS).getName());
		// A finished future can still be returned for a short time, so the new one is awaited
		// instead of asserted at once.
		Cluster.await("a new verification", () -> a.reportMemberFailureSuspection("a") != first);
		assertNotSame(first, a.reportMemberFailureSuspection("a"));
		// A name that is not a member resolves to null rather than failing the future.
		assertNull(a.reportMemberFailureSuspection("nobody").get(30, TimeUnit.SECONDS));
	}

	@Ordered
	static class OrderedListener implements MessageListener {
		final List<String> received = new CopyOnWriteArrayList<String>();
		final AtomicInteger delivering = new AtomicInteger();
		/**
		 * Set once two onMessage calls ever run at the same time; volatile so the test thread sees
		 * a write from a delivery thread.
		 */
		volatile boolean overlapped;

		public String getComponentName() {
			return "ordered";
		}

		public void onMessage(UserMessage message) {
			// The counter goes up on entry and down on exit, so a value above 1 means another
			// delivery is in progress; the 2 ms sleep widens that window.
			overlapped |= delivering.incrementAndGet() > 1;
			try {
				Thread.sleep(2);
			} catch (InterruptedException ignored) {
			}
			received.add(new String(message.getMessage(), StandardCharsets.UTF_8));
			delivering.decrementAndGet();
		}
	}

	@Test
	void anOrderedListenerGetsMessagesSeriallyInArrivalOrder() throws Exception {
		OrderedListener listener = new OrderedListener();
		SCFBase a = cluster.start(Cluster.config("a", 38181, "DUMMY"), listener);
		List<String> sent = new ArrayList<String>();
		// Forty messages "0" to "39" are sent from one thread; the test then requires them
		// received in that order and with no overlapping delivery.
		for (int i = 0; i < 40; i++) {
			sent.add(String.valueOf(i));
			a.sendMessage("ordered", String.valueOf(i).getBytes(StandardCharsets.UTF_8));
		}
		Cluster.await("every message", () -> listener.received.size() == sent.size());
		assertFalse(listener.overlapped);
		assertEquals(sent, listener.received);
	}
}
