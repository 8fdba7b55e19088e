/*
 * Runs a bully-style leader election over the Leader's messaging. The state moves from UNKNOWN to
 * ELECTING to ASSIGNED, passing through WAITING_FOR_ANNOUNCE when a higher-priority peer answers.
 * Every state change goes through the compare-and-set in shiftState, so concurrent messages,
 * announcements and scheduled tasks each take effect only from the state they expect. currentTask
 * holds the pending timeout: AssigningSelfAsLeader makes this member leader after electionTimeout,
 * ElectionRetry restarts the election after waiting, and LeaderDiscoveryRetry repeats discovery
 * after a failed send. Announcements from a sender without higher priority trigger a new election
 * request instead of being applied.
 */
package jeus.scf.leader.election;

import static jeus.scf.JeusMessage_SystemClusteringFramework._210;
import static jeus.scf.JeusMessage_SystemClusteringFramework._210_LEVEL;
import static jeus.scf.JeusMessage_SystemClusteringFramework._211;
import static jeus.scf.JeusMessage_SystemClusteringFramework._211_LEVEL;
import static jeus.scf.JeusMessage_SystemClusteringFramework._212;
import static jeus.scf.JeusMessage_SystemClusteringFramework._212_LEVEL;
import static jeus.scf.leader.election.BullyAlgorithm.State.*;
import static jeus.scf.leader.election.BullyAlgorithm.Type.*;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import jeus.scf.MemberInfo;
import jeus.scf.View;
import jeus.scf.leader.Leader;
import jeus.scf.leader.LeaderState;
import jeus.scf.message.MessageContainer;
import jeus.scf.net.Handles;
import jeus.util.logging.JeusLogger;
import jeus.util.pool.ScheduleTask;
import jeus.util.pool.ScheduledExecutor;

public class BullyAlgorithm implements LeaderElectionPolicy {
	private static final JeusLogger logger = JeusLogger.getLogger(BullyAlgorithm.class);
	private final Leader leader;
	/**
	 * Starts at UNKNOWN and is changed only by shiftState, so every transition is atomic against
	 * the expected value.
	 */
	private final AtomicReference<State> currentState = new AtomicReference<>(UNKNOWN);
	/**
	 * Milliseconds, as passed to every schedule call in this class.
	 */
	private final long electionTimeout;
	/**
	 * Last scheduled timeout task, kept so an announcement or a higher-priority reply can cancel
	 * it.
	 */
	private volatile ScheduleTask currentTask;

	public enum Type {
		ELECTION_REQUEST,
		ELECTION_RESPONSE,
		LEADER_QUERY
	}

	public enum State {
		UNKNOWN,
		ASSIGNED,
		ELECTING,
		WAITING_FOR_ANNOUNCE
	}

	public BullyAlgorithm(Leader leader, long electionTimeout) {
		this.leader = leader;
		this.electionTimeout = electionTimeout;
		// Registers this object so BAMessage traffic reaches handleLeaderMessages.
		this.leader.registerMessageHandler(this);
	}

	@Override
	public void discoverCurrentLeader() {
		// Only proceeds from UNKNOWN, so calls made while electing or assigned do nothing.
		if (shiftState(UNKNOWN, ELECTING)) {
			try {
				// Send leader query
				leader.sendMessage(new BAMessage(LEADER_QUERY));
				// If no higher-priority announcement moves the state out of ELECTING within
				// electionTimeout, this task makes this member the leader.
				currentTask = new AssigningSelfAsLeader();
				ScheduledExecutor.getInstance().schedule(currentTask, electionTimeout, TimeUnit.MILLISECONDS);
			} catch (IOException e) {
				if (logger.isLoggable(_212_LEVEL)) {
					logger.log(_212_LEVEL, _212, e);
				}
				// Returns to UNKNOWN so the retry's discoverCurrentLeader passes its UNKNOWN check
				// again.
				shiftState(ELECTING, UNKNOWN);
				currentTask = new LeaderDiscoveryRetry();
				ScheduledExecutor.getInstance().schedule(currentTask, electionTimeout, TimeUnit.MILLISECONDS);
			}
		}
	}

	@Override
	public void electNewLeader() {
		// Only an assigned member can start a new election; in any other state the call is
		// ignored.
		if (shiftState(ASSIGNED, ELECTING)) {
			requestElection();
		}
	}

	@Override
	public void leaderAnnounced(View newView, MemberInfo sender) {
		boolean senderHasHigherPriority = sender.hasHigherPriorityThan(leader.getMyInfo());

		switch (currentState.get()) {
		case ASSIGNED:
			if (!leader.isLeader()) {
				// if this is not a coordinator and received an announcement
				// from another member,

				if (senderHasHigherPriority) {
					// a sender with higher priority than this member takes over
					// as the coordinator, and its view is applied

					leader.applyView(newView);

					// The state stays ASSIGNED; only the leader name and view change.
					leader.assignLeader(sender.getName());

				} else {
					// an announcement from a member with lower priority is not
					// trusted, so the election is run again

					if (shiftState(ASSIGNED, ELECTING)) {
						requestElection();
					}
				}
			} else {
				// this member is the coordinator and got an announcement; run the election again
				if (shiftState(ASSIGNED, ELECTING)) {
					requestElection();
				}
			}
			break;
		case ELECTING:
			// newly elected node will send announcement

			if (senderHasHigherPriority) {
				// The compare-and-set loses if AssigningSelfAsLeader already fired, so leadership
				// is not assigned twice.
				if (shiftState(ELECTING, ASSIGNED)) {
					cancelCurrentTask();
					leader.assignLeader(sender.getName());
					leader.applyView(newView);
				}
			} else {
				// but if the announcement comes from the node with lower priority,
				// it is invalid situation. try re-election to ensure there is
				// no split-brain.

				requestElection();
			}
			break;
		// Reached after a higher-priority peer replied; an ElectionRetry is pending until its
		// announcement arrives.
		case WAITING_FOR_ANNOUNCE:
			if (senderHasHigherPriority) {
				if (shiftState(WAITING_FOR_ANNOUNCE, ASSIGNED)) {
					cancelCurrentTask();
					leader.assignLeader(sender.getName());
					leader.applyView(newView);
				}
			} else {
				requestElection();
			}
			break;
		}
	}

	@Override
	public LeaderState getCurrentState() {
		State state = currentState.get();
		switch (state) {
		case ASSIGNED:
			return LeaderState.ASSIGNED;
		case ELECTING:
		case WAITING_FOR_ANNOUNCE:
			return LeaderState.ASSIGNING;
		default:
			return LeaderState.UNKNOWN;
		}
	}

	/**
	 * Dispatches on state, then on message type; in UNKNOWN and WAITING_FOR_ANNOUNCE every message
	 * is ignored.
	 */
	@Handles(type = BAMessage.class, allowLoopback = false)
	public void handleLeaderMessages(BAMessage message) {
		MemberInfo sender = message.getSender();
		boolean senderHasHigherPriority = sender.hasHigherPriorityThan(leader.getMyInfo());
		Type type = message.getType();

		switch (currentState.get()) {
		case ASSIGNED:
			switch (type) {
			case ELECTION_REQUEST:
			case ELECTION_RESPONSE:
				// Any election traffic while assigned reopens the election. A higher-priority
				// sender makes this member wait for its announcement; otherwise this member
				// challenges with its own request.
				if (shiftState(ASSIGNED, ELECTING)) {
					if (senderHasHigherPriority) {
						if (shiftState(ELECTING, WAITING_FOR_ANNOUNCE)) {
							waitForAnnounce();
						}
					} else {
						requestElection();
					}
				}
				break;

			case LEADER_QUERY:
				try {
					// Only the current leader replies with a real announcement; any other member
					// sends an empty MessageContainer.
					MessageContainer announce = leader.isLeader() ? leader.makeAnnounceMessage() : new MessageContainer();

					leader.sendMessage(announce, sender.getName());
				} catch (IOException e) {
					logger.severe("[DEBUG] Replying for LeaderQuery failed.", e);
				}
				break;
			}
			break;
		case ELECTING:
			switch (type) {
			case ELECTION_REQUEST:
			case ELECTION_RESPONSE:
			case LEADER_QUERY:

				// A higher-priority sender makes this member yield. A lower-priority sender gets
				// an ELECTION_RESPONSE, which in its ELECTING state makes it yield in turn.
				if (senderHasHigherPriority) {
					if (shiftState(ELECTING, WAITING_FOR_ANNOUNCE)) {
						waitForAnnounce();
					}
				} else {
					try {
						leader.sendMessage(new BAMessage(ELECTION_RESPONSE), sender.getName());
					} catch (IOException e) {
						logger.severe("[DEBUG] Sending election response failed.", e);
					}
				}
				break;
			}
			break;
		}
	}

	/**
	 * Broadcasts the request and arms AssigningSelfAsLeader. If the send fails, the state drops
	 * from ELECTING to UNKNOWN, which only discoverCurrentLeader leaves.
	 */
	private void requestElection() {
		try {
			leader.sendMessage(new BAMessage(ELECTION_REQUEST));
			currentTask = new AssigningSelfAsLeader();
			ScheduledExecutor.getInstance().schedule(currentTask, electionTimeout, TimeUnit.MILLISECONDS);
		} catch (IOException e) {
			logger.severe("[DEBUG] Sending election request failed.", e);
			shiftState(ELECTING, UNKNOWN);
		}
	}

	private void cancelCurrentTask() {
		// Null only before any task has been scheduled.
		if (currentTask != null) {
			currentTask.cancel();
		}
	}

	private void waitForAnnounce() {
		cancelCurrentTask();
		currentTask = new ElectionRetry();
		// The extra 1000 ms exceeds the higher-priority member's own electionTimeout, giving its
		// self-assignment time to fire and announce before this member retries.
		ScheduledExecutor.getInstance().schedule(currentTask, electionTimeout + 1000, TimeUnit.MILLISECONDS);
	}

	/**
	 * Logs the transition on success; on failure it logs the intended update, the expected state
	 * and the actual state, and returns false.
	 */
	private boolean shiftState(State expect, State update) {
		if (currentState.compareAndSet(expect, update)) {
			if (logger.isLoggable(_210_LEVEL)) {
				logger.log(_210_LEVEL, _210, expect, update);
			}
			return true;
		} else {
			if (logger.isLoggable(_211_LEVEL)) {
				logger.log(_211_LEVEL, _211, update, expect, currentState.get());
			}
			return false;
		}
	}

	private class ElectionRetry extends ScheduleTask {
		@Override
		public void run() {
			// Fires only if no announcement moved the state out of WAITING_FOR_ANNOUNCE in time.
			if (shiftState(WAITING_FOR_ANNOUNCE, ELECTING)) {
				requestElection();
			}
		}
	}

	private class AssigningSelfAsLeader extends ScheduleTask {
		@Override
		public void run() {
			// Fails if an announcement already moved the state, so a task that was cancelled too
			// late does nothing.
			if (shiftState(ELECTING, ASSIGNED)) {
				leader.assignLeader(leader.getMyInfo().getName());
				leader.getViewManager().upgradeIndividualView();
				leader.scheduleSyncView();
			}
		}
	}

	private class LeaderDiscoveryRetry extends ScheduleTask {
		@Override
		public void run() {
			// Does nothing unless the state has stayed UNKNOWN since the failed query.
			discoverCurrentLeader();
		}
	}
}
