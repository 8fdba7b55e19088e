/*
 * Tests the TREE transport with a root started without transport config and leaves built by leaf,
 * which point at the root's port. It checks that the root leads and routes each message once, and
 * that a leaf rejoining under its name still gets messages. It also checks that a stopped leaf
 * stops reconnecting, that a silent leaf is reported failed, and that a leaf missing from a
 * restarted root's view is reported left.
 */
package jeus.scf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TreeTransportTest {
	private final Cluster cluster = new Cluster();

	@AfterEach
	void stop() throws Exception {
		cluster.stopAll();
	}

	/**
	 * A leaf's transport config is the root's address; the root's config has none.
	 */
	private static SCFConfig leaf(String name, int port, int root) {
		SCFConfig config = Cluster.config(name, port, "TREE");
		config.setTransportSpecificConfig(Cluster.node(root));
		return config;
	}

	@Test
	void leavesJoinTheRootWhichLeadsAndRoutesEachMessageOnce() throws Exception {
		Cluster.Recorder rr = new Cluster.Recorder(), r1 = new Cluster.Recorder(), r2 = new Cluster.Recorder();
		SCFBase root = cluster.start(Cluster.config("r", 38130, "TREE"), rr);
		SCFBase l1 = cluster.start(leaf("l1", 38131, 38130), r1);
		SCFBase l2 = cluster.start(leaf("l2", 38132, 38130), r2);
		Cluster.awaitGroup("r", root, l1, l2);
		assertTrue(root.isCurrentGroupLeader());

		l1.sendMessage("chat", "all".getBytes(StandardCharsets.UTF_8));
		l2.sendMessage("chat", "l1", "only".getBytes(StandardCharsets.UTF_8));
		Cluster.awaitOnce("message l1 all", rr, r1, r2);
		Cluster.awaitOnce("message l2 only", r1);
		assertEquals(0, rr.count("message l2 only") + r2.count("message l2 only"));

		l2.stop();
		rr.await("left l2");
		r1.await("left l2");
	}

	@Test
	void aLeafThatRejoinsUnderItsNameGetsTheMessagesSentToIt() throws Exception {
		SCFBase root = cluster.start(Cluster.config("r", 38230, "TREE"));
		// Four rounds use the same name and port, each with a new base stopped at the end of its
		// round, and a message addressed to "l1" must reach the current one.
		for (int round = 0; round < 4; round++) {
			Cluster.Recorder r1 = new Cluster.Recorder();
			SCFBase l1 = cluster.start(leaf("l1", 38231, 38230), r1);
			Cluster.awaitGroup("r", root, l1);
			root.sendMessage("chat", "l1", ("round " + round).getBytes(StandardCharsets.UTF_8));
			r1.await("message r round " + round);
			l1.stop();
		}
	}

	@Test
	void aLeafStoppedWhileItsRootIsDownStopsReconnecting() throws Exception {
		SCFBase root = cluster.start(Cluster.config("r", 38220, "TREE"));
		SCFBase l1 = cluster.start(leaf("l1", 38221, 38220));
		Cluster.awaitGroup("r", root, l1);

		root.getTransport().stop();
		// Waits until some thread is running code of a class whose name starts with the tree Leaf
		// prefix, taken as a reconnect attempt in progress.
		Cluster.await("l1 to retry its connection", TreeTransportTest::aLeafIsRetrying);
		l1.stop();
		// Three seconds after l1 stops, no thread may still be inside such code.
		Thread.sleep(3000);
		assertFalse(aLeafIsRetrying());
	}

	private static boolean aLeafIsRetrying() {
		// Scans the stacks of all live threads; startsWith also matches nested classes such as
		// Leaf$1.
		return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.anyMatch(frame -> frame.getClassName().startsWith("jeus.scf.net.virtual.tree.Leaf"));
	}

	@Test
	void theRootReportsALeafWhoseConnectionEndsAsFailed() throws Exception {
		Cluster.Recorder rr = new Cluster.Recorder(), r2 = new Cluster.Recorder();
		SCFBase root = cluster.start(Cluster.config("r", 38140, "TREE"), rr);
		SCFBase l1 = cluster.start(leaf("l1", 38141, 38140));
		SCFBase l2 = cluster.start(leaf("l2", 38142, 38140), r2);
		Cluster.awaitGroup("r", root, l1, l2);

		// Stopping only l1's transport makes both the root and the other leaf report it failed.
		l1.getTransport().stop();
		rr.await("failed l1");
		r2.await("failed l1");
	}

	@Test
	void aLeafMissingFromTheRestartedRootsViewIsReportedLeftOnceInEachOfItsGroups() throws Exception {
		// l1 is in sub group "web", and l2 listens on its own "web" context, so l1's departure is
		// seen at group and sub-group level.
		SCFConfig configL1 = leaf("l1", 38201, 38200);
		configL1.setSubGroupNames("web");
		Cluster.Recorder r2 = new Cluster.Recorder(), web2 = new Cluster.Recorder();
		SCFBase root = cluster.start(Cluster.config("r", 38200, "TREE"));
		SCFBase l1 = cluster.start(configL1);
		SCFBase l2 = cluster.start(leaf("l2", 38202, 38200), r2);
		l2.createContext("web").registerListener(web2);
		Cluster.awaitGroup("r", root, l1, l2);
		web2.await("joined l1");

		// The root and l1 transports stop, and a new root takes the same name and port; l1 is
		// absent from its view.
		root.getTransport().stop();
		l1.getTransport().stop();
		SCFBase restarted = cluster.start(Cluster.config("r", 38200, "TREE"));
		Cluster.awaitGroup("r", restarted, l2);
		// l2 must report "left l1" exactly once in the group and once in "web".
		Cluster.awaitOnce("left l1", r2, web2);
		// before its root, which stopAll stops first
		l2.stop();
	}
}
