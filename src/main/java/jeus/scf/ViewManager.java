/*
 * Keeps two views of cluster membership, each guarded by its own fair read/write lock: an
 * individual view that this node edits by itself, and a synchronized view that the leader side
 * edits or replaces. Local changes go through updateMemberInfo, which publishes a new View with
 * the next sequence number, while applyLeaderView compares a leader-supplied view with the current
 * synchronized view and then replaces it. Changes to the synchronized view are passed to
 * generateEvents, which turns each before/after pair of member infos into Join, Leave, Fail or
 * Update events for the event handler. onFailure is the entry point for failure detection: it
 * marks the member FAILED in the individual view and, on the leader, in the synchronized view as
 * well.
 */
package jeus.scf;

import static jeus.scf.JeusMessage_SystemClusteringFramework.*;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jeus.net.SocketID;
import jeus.scf.event.Event;
import jeus.scf.event.EventHandler;
import jeus.scf.event.Fail;
import jeus.scf.event.Join;
import jeus.scf.event.Leave;
import jeus.scf.event.Update;
import jeus.scf.leader.Leader;
import jeus.util.collections.SetUtil;
import jeus.util.logging.JeusLogger;

public final class ViewManager {
	private static final JeusLogger logger = JeusLogger.getLogger(ViewManager.class);

	/**
	 * Supplies the leader component, the event handler, the config, this node's info and the
	 * viewChanged callback.
	 */
	private final SCFBase base;
	private final String myName;

	/*
	 * Basically, a node is allowed to create and use individual view created locally regardless of Leader election process.
	 * But only when one's IndividualView is selected by Leader as SynchronizedView,
	 * IndividualView can be used as SynchronizedView directly.
	 * As a result, it is possible for an individual view to destroy synchronized view if there is a node
	 * which is not a member of synchronized view but has its own individual view and operates independently.
	 */
	private View synchronizedView;
	private View individualView;
	/**
	 * Time of the last pruning check for each view. It stays 0 until the first new entry, so the
	 * first check only records the time and does not prune.
	 */
	private long lastCheckedTimeForSynchronized;
	private long lastCheckedTimeForIndividual;

	/**
	 * The synchronized-view locks come from one lock object and the individual-view locks from
	 * another, so readers of one view never block writers of the other.
	 */
	private final Lock svReadLock;
	private final Lock svWriteLock;
	private final Lock ivReadLock;
	private final Lock ivWriteLock;

	ViewManager(SCFBase base, MemberInfo myInfo) {
		this.base = base;
		myName = myInfo.getName();

		Map<String, MemberInfo> memberInfos = new HashMap<>();
		memberInfos.put(myName, myInfo);

		// Both views start at sequence 0 and hold only this node's info.
		synchronizedView = new View(0, System.currentTimeMillis(), memberInfos);
		individualView = new View(0, System.currentTimeMillis(), memberInfos);

		// Fair mode hands the lock out roughly in arrival order, so a steady stream of readers
		// cannot starve a writer.
		ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);
		svReadLock = lock.readLock();
		svWriteLock = lock.writeLock();

		lock = new ReentrantReadWriteLock(true);
		ivReadLock = lock.readLock();
		ivWriteLock = lock.writeLock();
	}

    public MemberInfo getMyInfo() {
		ivReadLock.lock();
		/* Read operation related with myInfo must refer individualView to reduce dependency with Leader election if possible. */
		try {
			return individualView.getMemberInfo(myName);
		} finally {
			ivReadLock.unlock();
		}
    }

	private Leader getLeader() {
		return base.getLeader();
	}

	private EventHandler getEventHandler() {
		return base.getEventHandler();
	}

	public Lock getSynchronizedViewReadLock() {
		return svReadLock;
	}

	/**
	 * Reads under the read lock and calls updateMemberInfo only after unlocking, because that
	 * method takes the write lock itself. A ReentrantReadWriteLock cannot upgrade a held read
	 * lock, and trying would deadlock. A member that is already stopped is not marked failed.
	 */
	public void onFailure(String memberName) {
		ivReadLock.lock();
		MemberInfo ivInfo;
		try {
			ivInfo = individualView.getMemberInfo(memberName);
		} finally {
			ivReadLock.unlock();
		}
		if (ivInfo != null && !ivInfo.isStopped()) {
			if (logger.isLoggable(_306_LEVEL)) {
				logger.log(_306_LEVEL, _306, memberName);
			}
			// Cloning leaves the instance held by the current view untouched, and the changed copy
			// is what updateMemberInfo installs.
			ivInfo = ivInfo.getClone();
			ivInfo.setState(MemberState.FAILED);
			updateMemberInfo(ivInfo, false);
		}
		// Only the leader edits the synchronized view here. A non-leader that sees the assigned
		// leader fail reports the absence instead.
		if (getLeader().isLeader()) {
			svReadLock.lock();
			MemberInfo svInfo;
			try {
				svInfo = synchronizedView.getMemberInfo(memberName);
			} finally {
				svReadLock.unlock();
			}
			if (svInfo != null && !svInfo.getState().equals(MemberState.STOPPED)) {
				svInfo = svInfo.getClone();
				svInfo.setState(MemberState.FAILED);
				updateMemberInfo(svInfo, true);
			}
		} else if (getLeader().isLeaderAssigned() && getLeader().getCurrentLeaderName().equals(memberName)) {
			/* cancel Leader election if current Leader failed */
			getLeader().leaderAbsenceDetected();
		}
	}

    public Map<String, SocketID> getCurrentInfos() {
	    svReadLock.lock();
		Map<String, SocketID> result = new HashMap<>();
		try {
			for (MemberInfo info : synchronizedView.getAllMemberInfos()) {
				result.put(info.getName(), info.getAddress());
			}
			return result;
		} finally {
			svReadLock.unlock();
		}
	}

	public View getCurrentView() {
		svReadLock.lock();
		try {
			return synchronizedView.clone();
		} finally {
			svReadLock.unlock();
		}
	}

	public View getCurrentIndividualView() {
		ivReadLock.lock();
		try {
			return individualView.clone();
		} finally {
			ivReadLock.unlock();
		}
	}

	public MemberInfo getMemberByName(String memberName) {
		svReadLock.lock();
		try {
			return synchronizedView.getMemberInfo(memberName);
		} finally {
			svReadLock.unlock();
		}
	}

	public SortedSet<MemberInfo> getAllMembers() {
		/* Ensure consistency by referring synchronizedView. */
		svReadLock.lock();
    	try {
    		return synchronizedView.getAllMemberInfos();
		} finally {
			svReadLock.unlock();
		}
	}

	public SortedSet<MemberInfo> getAllMembersFromIndividualView() {
		/* Reduce dependency with Leader election by referring individualView. */
		ivReadLock.lock();
		try {
			return individualView.getAllMemberInfos();
		} finally {
			ivReadLock.unlock();
		}
	}

	public MemberInfo getMemberByNameFromIndividualView(String memberName) {
		/* Reduce dependency with Leader election by referring individualView. */
		ivReadLock.lock();
		try {
			return individualView.getMemberInfo(memberName);
		} finally {
			ivReadLock.unlock();
		}
	}

	/**
	 * The check runs under the read lock first. If the view lacks this info, the method swaps to
	 * the write lock, checks again and publishes a new View whose map replaces any entry with the
	 * same name. The read lock is taken again before the write lock is released, so the outer
	 * finally always has a read lock to release.
	 */
	public void updateMemberInfo(MemberInfo info, boolean toSynchronizedView) {
		Lock readLock = toSynchronizedView ? svReadLock : ivReadLock;
		Lock writeLock = toSynchronizedView ? svWriteLock : ivWriteLock;

		long lastCheckedTime = toSynchronizedView ? lastCheckedTimeForSynchronized : lastCheckedTimeForIndividual;
		long now = System.currentTimeMillis();
		// This changes the caller's own info object, stamping it with the current time.
		info.setLastAvailableTime(now);

		boolean needDump = false;

		readLock.lock(); // acquiring read lock
		View view = toSynchronizedView ? synchronizedView : individualView;
		try {
			if (!view.hasMemberInfo(info)) {

				// The read lock has to be released before the write lock is requested, because
				// holding it would deadlock.
				readLock.unlock(); // from read lock
				writeLock.lock(); // acquiring write lock

				// Another writer may have replaced the view between the unlock and the lock, so
				// the field is read again before the second check.
				view = toSynchronizedView ? synchronizedView : individualView;
				try {
					if (!view.hasMemberInfo(info)) {
						if (logger.isLoggable(_300_LEVEL)) {
							logger.log(_300_LEVEL, _300, info, toSynchronizedView ? _300_1_MSG : _300_2_MSG);
						}
						Map<String, MemberInfo> currentMembers;
						// Pruning runs at most once per ten detection timeouts. For example, with
						// a 1000 ms timeout it runs only when more than 10000 ms have passed since
						// the last check.
						if ((now - lastCheckedTime) > (base.getConfig().getDetectionTimeout() * 10L)) {
							if (lastCheckedTime != 0) {
								// Prunes stopped members other than this node from the current
								// view's member map before that map is copied below.
								cleanupView(view);
							}
							if (toSynchronizedView) {
								lastCheckedTimeForSynchronized = now;
							} else {
								lastCheckedTimeForIndividual = now;
							}
						}
						currentMembers = new HashMap<>(view.getMemberInfos());

						MemberInfo prev = currentMembers.put(info.getName(), info);
						if (toSynchronizedView && logger.isLoggable(_310_LEVEL)) {
							logger.log(_310_LEVEL, _310, info.getName(), (prev == null ? MemberState.UNKNOWN : prev.getState()), info.getState());
						}
						if (prev != null && logger.isLoggable(_308_LEVEL)) {
							logger.log(_308_LEVEL, _308, prev.dumpAll(), info.dumpAll());
						}
						// Each accepted update raises the sequence by one, for example from 4 to
						// 5.
						View tempView = new View(view.getSequence() + 1, now, currentMembers);
						if (toSynchronizedView) {
							// Events are built from tempView before it is published, so listeners
							// see the view that contains the change.
							generateEvents(prev, info, tempView);
							synchronizedView = tempView;
						} else {
							individualView = tempView;
						}
						needDump = true;
					}
				} finally {
					// Downgrade step: the read lock is taken before the write lock is released.
					readLock.lock(); // acquiring read lock
					writeLock.unlock(); // from write lock
				}
				// The sync is scheduled whenever the recheck branch was entered, even if another
				// thread had already installed the info.
				if (toSynchronizedView) {
					getLeader().scheduleSyncView();
				}
			}
		} catch (Throwable t) {
			// Any Throwable is printed and swallowed, and the finally block still releases the
			// read lock.
			t.printStackTrace();
		} finally {
			readLock.unlock(); // from read lock
		}
		// Called after all locks are released, because dumpView takes both read locks itself.
		if (needDump) {
			dumpView();
		}
		// Runs on every synchronized-view call, whether or not the view changed.
		if (toSynchronizedView) {
			base.viewChanged();
		}
	}

	/**
	 * Works out three groups by member name: added (only in newView), removed (only in the current
	 * view) and updated (in both). It applies them one at a time to a working map and takes a
	 * snapshot after each step, so every event carries the view as of that step. All of this runs
	 * under the write lock, so readers never see a half-applied view, and the result keeps
	 * newView's sequence.
	 */
	public void applyLeaderView(View newView) {
		if (logger.isLoggable(_301_LEVEL)) {
			logger.log(_301_LEVEL, _301, newView);
		}

        /* End process */
        if (newView.getMemberInfo(myName) != null && newView.getMemberInfo(myName).isStopped()) {
            if (logger.isLoggable(_307_LEVEL)) {
                logger.log(_307_LEVEL, _307);
            }
            base.getLeader().confirmStopping();
        }

		// compute differences and generate events
		svWriteLock.lock();
		try {
			Map<String, MemberInfo> to = new HashMap<>(newView.getMemberInfos());

			for (MemberInfo info : synchronizedView.getMemberInfos().values()) {
				to.remove(info.getName());
			}
			Collection<MemberInfo> added = to.values();

			Map<String, MemberInfo> from = new HashMap<>(synchronizedView.getMemberInfos());
			for (MemberInfo info : newView.getMemberInfos().values()) {
				from.remove(info.getName());
			}
			Collection<MemberInfo> removed = from.values();

			// Every member present in both views lands here, even unchanged ones. generateEvents
			// emits nothing for an equal pair unless it detects a restart.
			Collection<MemberInfo> updated = new HashSet<>();
			for (MemberInfo info : newView.getMemberInfos().values()) {
				if (synchronizedView.getMemberInfos().containsKey(info.getName())) {
					updated.add(info);
				}
			}

			Map<String, MemberInfo> currentMembers = new HashMap<>(synchronizedView.getMemberInfos());

			// newly added
			for (MemberInfo diff : added) {
				currentMembers.put(diff.getName(), diff);
				View viewSnapshot = new View(newView.getSequence(), System.currentTimeMillis(),
						Collections.unmodifiableMap(new HashMap<>(currentMembers)));
				generateEvents(null, diff, viewSnapshot);
			}

			// newly removed
			for (MemberInfo diff : removed) {
				currentMembers.remove(diff.getName());
				// A removed member already STOPPED or FAILED produces no event. Any other removed
				// member gets a synthesized FAILED or STOPPED state, depending on the config.
				if (diff.getState() == MemberState.STOPPED || diff.getState() == MemberState.FAILED) {
					continue;
				} else {
					MemberInfo next = diff.getClone();
					next.setState(base.getConfig().getFailureOnDisappearance() ? MemberState.FAILED : MemberState.STOPPED);
					next.setLastAvailableTime(System.currentTimeMillis());
					View viewSnapshot = new View(newView.getSequence(), System.currentTimeMillis(),
							Collections.unmodifiableMap(new HashMap<>(currentMembers)));
					generateEvents(diff, next, viewSnapshot);
				}
			}

			// (state updated)
			for (MemberInfo diff : updated) {
				MemberInfo previous = currentMembers.put(diff.getName(), diff);
				View viewSnapshot = new View(newView.getSequence(), System.currentTimeMillis(),
						Collections.unmodifiableMap(new HashMap<>(currentMembers)));
				generateEvents(previous, diff, viewSnapshot);
			}

            // replace the synchronized view
            synchronizedView = new View(newView.getSequence(), System.currentTimeMillis(), currentMembers);
		} finally {
			svWriteLock.unlock();
		}
		dumpView();
	}

	/**
	 * Runs its checks in order: a restart emits a global rejoin Join; subgroup differences emit
	 * per-group Join or Leave; a state change goes to notifyLocally. A plain Update is sent only
	 * when none of these applied. For example, prev null and next ALIVE with groups {a} gives a
	 * Join filtered to a, then a global Join.
	 */
	public void generateEvents(MemberInfo prev, MemberInfo next, View snapshot) {
		if (isRejoined(prev, next)) {
			eventOccurred(new Join(snapshot, next, true), null);
		}
		if (hasSubGroupChange(prev, next)) {
			generateSubGroupEvent(prev, next, snapshot);
		}
		if (hasMemberStateChange(prev, next)) {
			notifyLocally(snapshot, prev, next);
		} else if (prev != null && !prev.equals(next) && !isRejoined(prev, next) && !hasSubGroupChange(prev, next)) {
			eventOccurred(new Update(snapshot, next, prev), null);
		}
	}

	/**
	 * A restart means the same name was ALIVE before and after but with a different start time.
	 */
	private boolean isRejoined(MemberInfo prev, MemberInfo next) {
		return prev != null && prev.getState().equals(MemberState.ALIVE) && next.getState().equals(MemberState.ALIVE)
				&& prev.getStartedTime() != next.getStartedTime();
	}

	private boolean hasMemberStateChange(MemberInfo prev, MemberInfo next) {
		return (prev == null && next != null) || (prev != null && next == null) || (prev != null && !prev.getState().equals(next.getState()));
	}

	private boolean hasSubGroupChange(MemberInfo prev, MemberInfo next) {
		return (prev == null && next != null) || (prev != null && next == null) || (prev != null && !next.getSubGroups().equals(prev.getSubGroups()));
	}

	/**
	 * Compares subgroup sets in both directions. If the changed member is this node, it emits an
	 * event for every running member of that group, so local listeners learn the group's whole
	 * membership. Otherwise only the changed member is reported.
	 */
	private void generateSubGroupEvent(MemberInfo prev, MemberInfo next, View snapshot) {
		Set<String> prevSubGroups = prev != null ? prev.getSubGroups() : new HashSet<>();
		Set<String> nextSubGroups = next != null ? next.getSubGroups() : new HashSet<>();

		if (next != null) {
			Set<String> subGroupAdded = SetUtil.setDifference(nextSubGroups, prevSubGroups);
			for (String add : subGroupAdded) {
				if (next.isSameMember(getMyInfo())) {
					// generate join events for every running member of the sub group just joined
					for (MemberInfo info: snapshot.getAllMemberInfos()) {
						if (info.isBelongingToSubGroup(add) && info.isRunning()) {
							eventOccurred(new Join(snapshot, info, false), add);
						}
					}
				} else {
					eventOccurred(new Join(snapshot, next, false), add);
				}
			}
		}
		if (prev != null) {
			Set<String> subGroupRemoved = SetUtil.setDifference(prevSubGroups, nextSubGroups);
			for (String remove : subGroupRemoved) {
				if (prev.isSameMember(getMyInfo())) {
					for (MemberInfo info: snapshot.getAllMemberInfos()) {
						if (info.isBelongingToSubGroup(remove) && info.isRunning()) {
							eventOccurred(new Leave(snapshot, info), remove);
						}
					}
				} else {
					eventOccurred(new Leave(snapshot, prev), remove);
				}
			}
		}
	}

	/**
	 * Emits a Join filtered to the subgroup for each member that base reports as currently alive
	 * in it.
	 */
	public void generateJoiningSubGroupEventForCurrentMembers(View currentView, String subGroup) {
		Set<MemberInfo> currentMembersInSubGroup = base.getCurrentAliveMembers(subGroup);
		currentMembersInSubGroup.forEach(memberInfo -> eventOccurred(new Join(currentView, memberInfo, false), subGroup));
	}

	/**
	 * Promotes the individual view to the synchronized view by treating it as if the leader had
	 * sent it.
	 */
	public void upgradeIndividualView() {
		if (logger.isLoggable(_302_LEVEL)) {
			logger.log(_302_LEVEL, _302);
		}
		View clonedView;
		ivReadLock.lock();
		try {
			/* Need to clone in order to avoid the difference caused by applyLeaderView method. */
			clonedView = individualView.clone();
		} finally {
			ivReadLock.unlock();
		}
		applyLeaderView(clonedView);
	}

	/**
	 * For ALIVE, the per-subgroup Join is sent only when prev exists, because a brand-new member's
	 * group joins already come from generateSubGroupEvent. STOPPED and FAILED are dropped when the
	 * member was last seen before this node started. Any other state emits nothing.
	 */
	public void notifyLocally(View viewSnapshot, MemberInfo prev, MemberInfo info) {
		switch (info.getState()) {
			case ALIVE: {
				Event join = new Join(viewSnapshot, info);
				eventOccurred(join);
				if (prev != null) {
					info.getSubGroups().forEach(group -> eventOccurred(join, group));
				}
				break;
			}
			case STOPPED: {
				if (info.getLastAvailableTime() < base.getMyInfo().getStartedTime()) {
					return; // not notify to new one
				}
				Event leave = new Leave(viewSnapshot, info);
				eventOccurred(leave);
				info.getSubGroups().forEach(group -> eventOccurred(leave, group));
				break;
			}
			case FAILED: {
				if (info.getLastAvailableTime() < base.getMyInfo().getStartedTime()) {
					return; // not notify to new one
				}
				Event failure = new Fail(viewSnapshot, info);
				eventOccurred(failure);
				info.getSubGroups().forEach(group -> eventOccurred(failure, group));
			}
		}
	}

	private void eventOccurred(Event event) {
		eventOccurred(event, null);
	}
	
	/**
	 * A null filter marks an event for all listeners, while a name limits it to that subgroup.
	 */
	private void eventOccurred(Event event, String subGroupFilter) {
		if (subGroupFilter == null) {
			if (logger.isLoggable(_303_LEVEL)) {
				logger.log(_303_LEVEL, _303, event);
			}
		} else {
			if (logger.isLoggable(_304_LEVEL)) {
				logger.log(_304_LEVEL, _304, event, subGroupFilter);
			}
		}
		if (logger.isLoggable(_309_LEVEL)) {
			logger.log(_309_LEVEL, _309, event, event.getCurrentView());
		}
		getEventHandler().eventOccurred(event, subGroupFilter);
	}
	
	/**
	 * Takes the synchronized-view read lock before the individual one, and does so only when this
	 * log level is enabled.
	 */
	private void dumpView() {
		if (logger.isLoggable(_305_LEVEL)) {
			svReadLock.lock();
			ivReadLock.lock();
			try {
				logger.log(_305_LEVEL, _305, getLeader().getCurrentLeaderName(), synchronizedView, individualView);
			} finally {
				ivReadLock.unlock();
				svReadLock.unlock();
			}
		}
	}

	/**
	 * Uses removeIf on the values of the map the view returns, keeping this node even if it is
	 * stopped.
	 */
	private void cleanupView(View view) {
		view.getMemberInfos().values().removeIf(
				info -> !info.getName().equals(myName) && info.isStopped()
		);
	}
}
