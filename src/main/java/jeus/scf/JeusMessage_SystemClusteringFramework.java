/*
 * Holds the clustering framework's log messages as static field triples: an int id, a Level and a
 * text with numbered placeholders such as {0}. The static initializer hands the class to
 * ErrorMsgManager.init once, when the class is first initialized. The numbers fall into topic
 * ranges, judging by the texts: framework setup and registration, sending and receiving, the
 * hybrid, virtual, dummy and tree transports, leader election, and membership views.
 */
package jeus.scf;

import java.util.logging.Level;

import jeus.util.logging.message.ErrorMsgManager;
import jeus.util.message.JeusMessage;

public class JeusMessage_SystemClusteringFramework extends JeusMessage {
	public static final String moduleName = "SCF";

	/**
	 * The int ids are neither final nor assigned in this class, so each stays 0 unless code
	 * outside this class sets it. The matching _LEVEL and _MSG fields are final constants.
	 */
	public static int _1;
	public static final Level _1_LEVEL = Level.INFO;
	public static final String _1_MSG = "System Clustering Framework has been successfully initialized.";

	public static int _2;
	public static final Level _2_LEVEL = Level.CONFIG;
	/**
	 * {0} and {1} mark the first and second argument slots, so the member name and the target must
	 * be supplied in that order.
	 */
	public static final String _2_MSG = "{0} has been registered to {1}.";

	public static int _3;
	public static final Level _3_LEVEL = Level.CONFIG;
	public static final String _3_MSG = "{0} has been deregistered from {1}.";

	public static int _4;
	public static final Level _4_LEVEL = Level.FINE;
	public static final String _4_MSG = "{0} is implementing {1}.";

	/**
	 * Messages 100 to 102 cover sending, broadcasting and receiving at FINER, a finer level than
	 * the CONFIG and INFO used for setup and registration.
	 */
	public static int _100;
	public static final Level _100_LEVEL = Level.FINER;
	public static final String _100_MSG = "Trying to broadcast {0}.";

	public static int _101;
	public static final Level _101_LEVEL = Level.FINER;
	public static final String _101_MSG = "Trying to send {0} to [{1}].";

	public static int _102;
	public static final Level _102_LEVEL = Level.FINER;
	public static final String _102_MSG = "Received {0} from [{1}].";

	/**
	 * Messages 110 to 113 belong to the hybrid multicast transport. 112 and 113 pair a member
	 * becoming suspicious of failure, at WARNING, with it recovering, at INFO.
	 */
	public static int _110;
	public static final Level _110_LEVEL = Level.INFO;
	public static final String _110_MSG = "Hybrid Multicast Transport has been successfully initialized.";

	public static int _111;
	public static final Level _111_LEVEL = Level.WARNING;
	public static final String _111_MSG = "An exception occurred during processing multicast packet.";

	public static int _112;
	public static final Level _112_LEVEL = Level.WARNING;
	public static final String _112_MSG = "Member [{0}] is suspicious about failure.";

	public static int _113;
	public static final Level _113_LEVEL = Level.INFO;
	public static final String _113_MSG = "Member [{0}] is not suspicious anymore.";

	/**
	 * Messages 120 to 128 belong to the virtual multicast transport. Routine sends in 123 log at
	 * FINEST, while the failures in 124, 127 and 128 log at WARNING or SEVERE.
	 */
	public static int _120;
	public static final Level _120_LEVEL = Level.INFO;
	public static final String _120_MSG = "Virtual Multicast Transport has been successfully initialized.";

	public static int _121;
	public static final Level _121_LEVEL = Level.INFO;
	public static final String _121_MSG = "SCF Connection from {0} has been allowed. Handler is {1}.";

	public static int _122;
	public static final Level _122_LEVEL = Level.INFO;
	public static final String _122_MSG = "SCF Connection to {0} has been accepted. Handler is {1}.";

	public static int _123;
	public static final Level _123_LEVEL = Level.FINEST;
	public static final String _123_MSG = "Sending {0} to {1}.";

	public static int _124;
	public static final Level _124_LEVEL = Level.WARNING;
	public static final String _124_MSG = "An exception occurred during sending {0} to [{1}].";

	public static int _125;
	public static final Level _125_LEVEL = Level.CONFIG;
	public static final String _125_MSG = "Connected with member which has a different group id [{0}]. This connection would be discarded.";

	public static int _126;
	public static final Level _126_LEVEL = Level.INFO;
	/**
	 * The placeholder comes after a line break, so the address list is printed starting on its own
	 * line.
	 */
	public static final String _126_MSG = "Addresses of whole group for virtual multicast.\n{0}";

	public static int _127;
	public static final Level _127_LEVEL = Level.SEVERE;
	public static final String _127_MSG = "An exception occurred on Connector thread.";

	public static int _128;
	public static final Level _128_LEVEL = Level.WARNING;
	public static final String _128_MSG = "Connection to {0} doesn't exist. {1} would be discarded.";

	/**
	 * Message 130 only announces that the dummy transport has started.
	 */
	public static int _130;
	public static final Level _130_LEVEL = Level.INFO;
	public static final String _130_MSG = "Dummy Transport has been successfully initialized.";

	/**
	 * Messages 140 to 146 belong to the tree structured virtual transport, and 140 reports the
	 * underlying transport impl. in {0}. Message 143 has the same text as 123 but its own id.
	 */
	public static int _140;
	public static final Level _140_LEVEL = Level.INFO;
	public static final String _140_MSG = "Tree Structured Virtual Transport has been successfully initialized. Transport impl. is {0}.";

	public static int _141;
	public static final Level _141_LEVEL = Level.INFO;
	public static final String _141_MSG = "SCF Connection to root member [{0}] has been accepted. Handler is {1}.";

	public static int _142;
	public static final Level _142_LEVEL = Level.INFO;
	public static final String _142_MSG = "SCF Connection from leaf member [{0}] has been allowed. Handler is {1}.";

	public static int _143;
	public static final Level _143_LEVEL = Level.FINEST;
	public static final String _143_MSG = "Sending {0} to {1}.";

	public static int _144;
	public static final Level _144_LEVEL = Level.FINEST;
	public static final String _144_MSG = "Broadcasting {0}.";

	public static int _145;
	public static final Level _145_LEVEL = Level.FINEST;
	public static final String _145_MSG = "Routing {0} to {1}.";

	public static int _146;
	public static final Level _146_LEVEL = Level.INFO;
	public static final String _146_MSG = "Failed to connect to root.";

	/**
	 * Messages 200 to 212 cover leader election. 210 and 211 report accepted and refused changes
	 * of election state, and 211 fills {0}, {1} and {2} with the target state, the expected
	 * previous state and the actual previous state.
	 */
	public static int _200;
	public static final Level _200_LEVEL = Level.FINE;
	public static final String _200_MSG = "Member [{0}] has been elected as a new leader.";

	public static int _210;
	public static final Level _210_LEVEL = Level.INFO;
	public static final String _210_MSG = "Leader election state has been changed from '{0}' to '{1}'.";

	public static int _211;
	public static final Level _211_LEVEL = Level.FINE;
	public static final String _211_MSG = "Unable to change Leader election state to '{0}' 'cause previous state was not '{1}' but '{2}'.";

	public static int _212;
	public static final Level _212_LEVEL = Level.WARNING;
	public static final String _212_MSG = "Failed to send a leader query.";

	/**
	 * Messages 300 to 310 cover the membership view: leader updates, local notifications, dumps,
	 * failures, stopping and member state changes.
	 */
	public static int _300;
	public static final Level _300_LEVEL = Level.FINE;
	public static final String _300_MSG = "Updating {0} to {1}.";
	/**
	 * These two texts have no id or level of their own, and their wording fits the {0} and {1}
	 * slots of message 300.
	 */
	public static final String _300_1_MSG = "synchronized view";
	public static final String _300_2_MSG = "individual view";

	public static int _301;
	public static final Level _301_LEVEL = Level.FINER;
	public static final String _301_MSG = "Applying a new view from leader.\n{0}";

	public static int _302;
	public static final Level _302_LEVEL = Level.FINER;
	public static final String _302_MSG = "Upgrading individual view to synchronized view 'cause this instance has been a new leader.";

	public static int _303;
	public static final Level _303_LEVEL = Level.FINER;
	public static final String _303_MSG = "Notifying {0} locally.";

	public static int _304;
	public static final Level _304_LEVEL = Level.FINER;
	public static final String _304_MSG = "Notifying {0} locally for subGroup {1}.";

	public static int _305;
	public static final Level _305_LEVEL = Level.FINE;
	/**
	 * Prints the leader, then the synchronized view, then the individual view, each starting after
	 * a line break.
	 */
	public static final String _305_MSG = "Dump current view\n Current Leader: [{0}]\n Synchronized View\n{1}\n Individual View\n{2}";

	public static int _306;
	public static final Level _306_LEVEL = Level.WARNING;
	public static final String _306_MSG = "Failure of [{0}] has been detected.";

	public static int _307;
	public static final Level _307_LEVEL = Level.FINE;
	public static final String _307_MSG = "Leader has been noticed about my stopping. Ready to stop now.";

	public static int _308;
	public static final Level _308_LEVEL = Level.FINER;
	public static final String _308_MSG = "Dump member information change.\n Previous : {0}\n  Current : {1}";

	public static int _309;
	public static final Level _309_LEVEL = Level.FINER;
	public static final String _309_MSG = "Current View for Event {0}\n{1}";

	public static int _310;
	public static final Level _310_LEVEL = Level.INFO;
	public static final String _310_MSG = "State of member [{0}] changed. {1} -> {2}";

	static {
		// Initialization runs before the first read of any id or level field. The final String
		// fields and moduleName are compile-time constants, so reading them alone does not trigger
		// initialization.
		ErrorMsgManager.init(JeusMessage_SystemClusteringFramework.class);
	}
}
