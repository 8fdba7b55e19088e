package jeus.scf.net;

/**
 * The listener interface notified when the failure of a member is detected.
 * The name of the failed member is passed into this listener.
 */
public interface FailureDetectionListener {
	/**
	 * Only the member's name is passed, not its address or connection.
	 */
	void onFailure(String name);
}
