/*
 * Tests the HYBRID transport with two members sharing a multicast address: group forming, single
 * delivery of broadcast and addressed messages, suspicion of a live leader, a clean leave, and
 * failure of a silent leader. Each test uses its own multicast address and port.
 */
package jeus.scf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HybridTransportTest {
	private final Cluster cluster = new Cluster();

	@AfterEach
	void stop() throws Exception {
		cluster.stopAll();
	}

	private static SCFConfig hybrid(String name, String address, int port) {
		// TCP port 0 is passed, and the group name is derived from the multicast port, so the two
		// tests' groups stay apart.
		SCFConfig config = Cluster.config(name, 0, "HYBRID");
		config.setGroupName("test-" + port);
		config.setMulticastAddr(address);
		config.setMulticastPort(port);
		config.setDetectionTimeout(2000);
		return config;
	}

	@Test
	void membersOnOneMulticastAddressFormAGroupAndDeliverMessagesOnce() throws Exception {
		Cluster.Recorder r1 = new Cluster.Recorder(), r2 = new Cluster.Recorder();
		SCFBase h1 = cluster.start(hybrid("h1", "230.30.9.1", 38170), r1);
		SCFBase h2 = cluster.start(hybrid("h2", "230.30.9.1", 38170), r2);
		Cluster.awaitGroup("h1", h1, h2);

		h2.sendMessage("chat", "all".getBytes(StandardCharsets.UTF_8));
		// Addressed to h1 only, so h2's own recorder must not get it.
		h2.sendMessage("chat", "h1", "only".getBytes(StandardCharsets.UTF_8));
		Cluster.awaitOnce("message h2 all", r1, r2);
		Cluster.awaitOnce("message h2 only", r1);
		assertEquals(0, r2.count("message h2 only"));

		// Suspecting a leader that is still running resolves to its info in state ALIVE.
		assertEquals(MemberState.ALIVE, h2.reportMemberFailureSuspection("h1").get(30, TimeUnit.SECONDS).getState());

		h2.stop();
		r1.await("left h2");
	}

	@Test
	void aSilentLeaderIsReportedFailedAndReplaced() throws Exception {
		Cluster.Recorder r2 = new Cluster.Recorder();
		SCFBase h1 = cluster.start(hybrid("h1", "230.30.9.2", 38171));
		SCFBase h2 = cluster.start(hybrid("h2", "230.30.9.2", 38171), r2);
		Cluster.awaitGroup("h1", h1, h2);

		// Only h1's transport stops, not the base, so h2 sees h1 fall silent and reports it failed
		// instead of left, then leads alone.
		h1.getTransport().stop();
		r2.await("failed h1");
		Cluster.awaitGroup("h2", h2);
	}
}
