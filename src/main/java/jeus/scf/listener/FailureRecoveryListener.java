/*
 * Component-aware listener that receives a Fail event when a member fails.
 */
package jeus.scf.listener;

import jeus.scf.event.Fail;

public interface FailureRecoveryListener extends ComponentAwareListener {
	void memberFailed(Fail failureEvent);
}
