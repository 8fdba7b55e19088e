/*
 * Dispatches incoming user messages and membership events to registered listeners. Message
 * listeners are found by the message's component, and membership listeners by subgroup, using the
 * default group when no filter is given. Each delivery runs on the listener's own executor when it
 * has one, otherwise on the executor given at construction. The exception is ordered message
 * listeners, which run on the calling thread. Listeners marked to disable loopback are skipped
 * whenever the message's sender or the event's member is this node.
 */
package jeus.scf.event;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import jeus.scf.MemberInfo;
import jeus.scf.SCFBase;
import jeus.scf.SCFContext;
import jeus.scf.UserMessage;
import jeus.scf.listener.FinegrainedMembershipListener;
import jeus.scf.listener.Listener;
import jeus.scf.listener.MembershipListener;
import jeus.scf.listener.MessageListener;
import jeus.scf.listener.annotations.AnnotationUtility;
import jeus.util.collections.SetUtil;

public class EventHandler {

    private final SCFBase base;
    private final Executor executor;

    public EventHandler(SCFBase base, Executor executor) {
        this.base = base;
        this.executor = executor;
    }

    /**
     * Returns without delivering anything when no listeners are registered for the component.
     */
    public void handleUserMessage(UserMessage message) {
        String component = message.getComponent();
        Set<MessageListener> listeners = base.getMessageListeners(component);
        if (listeners == null) {
            return;
        }
        for (MessageListener listener : listeners) {
            if (AnnotationUtility.hasDisableLoopbackAnnotation(listener) && message.getSender().isSameMember(base.getMyInfo())) {
                continue;
            }
            // Ordered listeners run inline, so each finishes before the next listener, or the next
            // message on this thread, is handled.
            if (AnnotationUtility.hasOrderedAnnotation(listener)) {
                listener.onMessage(message);
                continue;
            }
            getActualExecutor(listener).execute(() -> listener.onMessage(message));
        }
    }

    private Executor getActualExecutor(Listener listener) {
        if (listener.getCustomExecutor() != null) {
            return listener.getCustomExecutor();
        } else {
            return executor;
        }
    }

    /**
     * subGroupFilter applies only to Join, Leave and Fail; an update picks its subgroups from the
     * member's sets before and after the change.
     */
    public void eventOccurred(Event event, String subGroupFilter) {
        // Leader changes reach no listener here.
        if (event instanceof LeaderChange) {
            return;
        }

        if (event instanceof Update) {
            Set<String> prevSubGroup = ((Update) event).getPrevious().getSubGroups();
            Set<String> nextSubGroup = event.getConcerned().getSubGroups();

            // An update that drops subgroups is reported as a Leave to those subgroups' listeners,
            // and one that adds subgroups as a Join to theirs, skipping update handling. For
            // example, {A,B} to {B,C} notifies A's listeners of a Leave and C's of a Join.
            Set<String> leftFrom = SetUtil.setDifference(prevSubGroup, nextSubGroup);
            Set<String> joinedTo = SetUtil.setDifference(nextSubGroup, prevSubGroup);
            if (leftFrom.size() > 0) {
                // A set, so a listener registered under several dropped subgroups is notified only
                // once.
                Set<MembershipListener> listeners = new HashSet<>();
                for (String left : leftFrom) {
                    listeners.addAll(base.getMembershipListeners(left));
                }
                for (MembershipListener listener : listeners) {
                    if (AnnotationUtility.hasDisableLoopbackAnnotation(listener) && event.getConcerned().isSameMember(base.getMyInfo())) {
                        continue;
                    }
                    // The view is read when the task runs, not taken from the incoming event.
                    getActualExecutor(listener).execute(
                            () -> listener.memberLeft(new Leave(base.getViewManager().getCurrentView(), event.getConcerned())));
                }
                // If subgroups were only dropped, the update ends here; otherwise the join branch
                // below also runs.
                if (joinedTo.isEmpty()) {
                    return;
                }
            }

            if (joinedTo.size() > 0) {
                Set<MembershipListener> listeners = new HashSet<>();
                for (String join : joinedTo) {
                    listeners.addAll(base.getMembershipListeners(join));
                }
                for (MembershipListener listener : listeners) {
                    if (AnnotationUtility.hasDisableLoopbackAnnotation(listener) && event.getConcerned().isSameMember(base.getMyInfo())) {
                        continue;
                    }
                    getActualExecutor(listener).execute(
                            () -> listener.memberJoined(new Join(base.getViewManager().getCurrentView(), event.getConcerned())));
                }
                // Any change of subgroups suppresses the memberUpdated notification.
                return;
            }

            // no subgroup difference occurs.
            Set<MembershipListener> listeners = new HashSet<>(base.getMembershipListeners(SCFContext.DEFAULT_GROUP_NAME));
            // Listeners of the default group and of every current subgroup of the member hear the
            // update.
            MemberInfo info = event.getConcerned();
            for (String subGroup : info.getSubGroups()) {
                listeners.addAll(base.getMembershipListeners(subGroup));
            }

            // only fine-grained listeners are notified of updates
            for (MembershipListener listener : listeners) {
                if (AnnotationUtility.hasDisableLoopbackAnnotation(listener) && event.getConcerned().isSameMember(base.getMyInfo())) {
                    continue;
                }
                // Plain membership listeners have no update callback, so they are passed over.
                if (!(listener instanceof FinegrainedMembershipListener)) {
                    continue;
                }
                getActualExecutor(listener).execute(() -> ((FinegrainedMembershipListener) listener).memberUpdated((Update) event));
            }

        } else {
            Set<MembershipListener> listeners =
                    new HashSet<>(base.getMembershipListeners(subGroupFilter == null ? SCFContext.DEFAULT_GROUP_NAME : subGroupFilter));
            for (MembershipListener listener : listeners) {
                if (AnnotationUtility.hasDisableLoopbackAnnotation(listener) && event.getConcerned().isSameMember(base.getMyInfo())) {
                    continue;
                }
                // The type is tested inside the task; an event that is none of Join, Leave or Fail
                // reaches no callback.
                getActualExecutor(listener).execute(() -> {
                    if (event instanceof Join) {
                        listener.memberJoined((Join) event);
                    } else if (event instanceof Leave) {
                        listener.memberLeft((Leave) event);
                    } else if (event instanceof Fail) {
                        listener.memberFailed((Fail) event);
                    }
                });
            }
        }

    }

}
