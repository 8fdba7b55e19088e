/*
 * Tests the MESH transport on fixed loopback ports, each member given every member's port
 * including its own. It checks that the first member started leads, that broadcast and addressed
 * messages arrive once, and how a stopped or silent leader is replaced.
 */
package jeus.scf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import jeus.scf.listener.annotations.DisableLoopback;

class MeshTransportTest {
	private final Cluster cluster = new Cluster();

	@AfterEach
	void stop() throws Exception {
		cluster.stopAll();
	}

	@Test
	void membersFormOneGroupLedByTheFirstAndDeliverMessagesOnce() throws Exception {
		Cluster.Recorder ra = new Cluster.Recorder(), rb = new Cluster.Recorder(), rc = new Cluster.Recorder();
		// NoLoopback carries @DisableLoopback and sits on b beside rb; it must not get b's own
		// broadcast, while rb does.
		NoLoopback nb = new NoLoopback();
		SCFBase a = cluster.start(Cluster.mesh("a", 38110, 38110, 38111, 38112), ra);
		SCFBase b = cluster.start(Cluster.mesh("b", 38111, 38110, 38111, 38112), rb, nb);
		SCFBase c = cluster.start(Cluster.mesh("c", 38112, 38110, 38111, 38112), rc);
		Cluster.awaitGroup("a", a, b, c);
		assertTrue(a.isCurrentGroupLeader());
		assertFalse(b.isCurrentGroupLeader());
		// c started last, so its recorder is awaited for a's join before messages are sent.
		rc.await("joined a");

		b.sendMessage("chat", "all".getBytes(StandardCharsets.UTF_8));
		a.sendMessage("chat", "c", "only".getBytes(StandardCharsets.UTF_8));
		Cluster.awaitOnce("message b all", ra, rb, rc);
		Cluster.awaitOnce("message a only", rc);
		assertEquals(0, ra.count("message a only") + rb.count("message a only"));
		assertEquals(0, nb.count("message b all"));

		// A normal stop of a gives "left a" on the others, and b, started next, takes over as
		// leader.
		a.stop();
		rb.await("left a");
		rc.await("left a");
		Cluster.awaitGroup("b", b, c);
	}

	@DisableLoopback
	static class NoLoopback extends Cluster.Recorder {
	}

	@Test
	void aLeaderWhoseConnectionsEndIsReportedFailedAndReplaced() throws Exception {
		Cluster.Recorder rb = new Cluster.Recorder();
		SCFBase a = cluster.start(Cluster.mesh("a", 38120, 38120, 38121));
		SCFBase b = cluster.start(Cluster.mesh("b", 38121, 38120, 38121), rb);
		Cluster.awaitGroup("a", a, b);

		// Stopping only a's transport ends its connections without a leave, so b reports "failed
		// a".
		a.getTransport().stop();
		rb.await("failed a");
		Cluster.awaitGroup("b", b);
		assertFalse(b.isMemberAlive("a"));
	}
}
