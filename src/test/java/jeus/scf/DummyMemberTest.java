/*
 * Checks a lone member on the DUMMY transport: it becomes its own leader, receives its own join
 * event and its own broadcast, and after stop reports itself not running with a stopped
 * MemberInfo.
 */
package jeus.scf;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DummyMemberTest {
	private final Cluster cluster = new Cluster();

	@AfterEach
	void stop() throws Exception {
		cluster.stopAll();
	}

	@Test
	void aLoneMemberLeadsItselfAndReceivesItsOwnMessages() throws Exception {
		Cluster.Recorder recorder = new Cluster.Recorder();
		SCFBase member = cluster.start(Cluster.config("a", 38100, "DUMMY"), recorder);

		// Leadership is waited for, not asserted, since it can arrive after start returns.
		Cluster.await("leadership", member::isCurrentGroupLeader);
		recorder.await("joined a");
		member.sendMessage("chat", "hello".getBytes(StandardCharsets.UTF_8));
		recorder.await("message a hello");

		member.stop();
		assertFalse(member.isRunning());
		assertTrue(member.getMyInfo().isStopped());
	}
}
