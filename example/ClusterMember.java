import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import jeus.net.SocketID;
import jeus.net.impl.NodeInfo;
import jeus.scf.MemberInfo;
import jeus.scf.SCFBase;
import jeus.scf.SCFConfig;
import jeus.scf.UserMessage;
import jeus.scf.event.Fail;
import jeus.scf.event.Join;
import jeus.scf.event.Leave;
import jeus.scf.listener.MembershipListener;
import jeus.scf.listener.MessageListener;
import jeus.scf.net.virtual.mesh.SocketIDProvider;

/**
 * One member of the group "example": java -cp target/classes example/ClusterMember.java NAME PORT TRANSPORT [PORTS]
 * Each line typed is sent to the group as a "chat" message; a line "@name text" goes to that member only.
 */
public class ClusterMember {
	public static void main(String[] args) throws Exception {
		// Arguments by position: args[0] is the instance name, args[1] the TCP port, args[2] the
		// transport type, and the optional args[3] a comma-separated list of peer ports; fewer
		// than three arguments throw ArrayIndexOutOfBoundsException here.
		String transport = args[2];
		SCFConfig config = new SCFConfig();
		config.setGroupName("example");
		config.setInstanceName(args[0]);
		config.setInterfaceAddress("127.0.0.1");
		config.setTcpPort(Integer.parseInt(args[1]));
		config.setTransportType(transport);
		// A multicast time-to-live of 0 keeps multicast packets on this host, which matches the
		// loopback interface address set above.
		config.setMulticastTimeToLive(0);
		if (args.length > 3) {
			Set<SocketID> addresses = new HashSet<SocketID>();
			for (String port : args[3].split(",")) {
				addresses.add(new NodeInfo("127.0.0.1", Integer.parseInt(port.trim()), SCFBase.VIRTUAL_ID, false));
			}
			// MESH receives the whole set through a SocketIDProvider, TREE takes a single address
			// as its root (with one port given, that port), and any other transport ignores
			// args[3].
			if (transport.equals("MESH")) {
				config.setTransportSpecificConfig((SocketIDProvider) () -> addresses);
			} else if (transport.equals("TREE")) {
				config.setTransportSpecificConfig(addresses.iterator().next());
			}
		}

		SCFBase base = new SCFBase(config);
		// The listener is registered before start, so events raised while the member starts can
		// already reach it.
		base.registerListener(new Printer(base));
		base.start();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			// "@b hi there" is split at the first space into recipient "b" and payload "hi there";
			// a line such as "@b" with no space falls through and is broadcast as text.
			if (line.startsWith("@") && line.contains(" ")) {
				int space = line.indexOf(' ');
				base.sendMessage("chat", line.substring(1, space), line.substring(space + 1).getBytes(StandardCharsets.UTF_8));
			} else {
				base.sendMessage("chat", line.getBytes(StandardCharsets.UTF_8));
			}
		}
		// System.exit ends the process even if other non-daemon threads are still alive after
		// stop.
		base.stop();
		System.exit(0);
	}

	static class Printer implements MembershipListener, MessageListener {
		private final SCFBase base;

		Printer(SCFBase base) {
			this.base = base;
		}

		/**
		 * The same component name that main sends with, so the member's "chat" messages reach this
		 * listener.
		 */
		public String getComponentName() {
			return "chat";
		}

		public void onMessage(UserMessage message) {
			System.out.println("message from " + message.getSender().getName() + ": " + new String(message.getMessage(), StandardCharsets.UTF_8));
		}

		public void memberJoined(Join event) {
			printGroup("joined: " + event.getConcerned().getName());
		}

		public void memberLeft(Leave event) {
			printGroup("left: " + event.getConcerned().getName());
		}

		public void memberFailed(Fail event) {
			printGroup("failed: " + event.getConcerned().getName());
		}

		private void printGroup(String event) {
			// The leader can be null, which is printed as "none" rather than dereferenced.
			MemberInfo leader = base.getCurrentGroupLeader();
			System.out.println(event + " (leader: " + (leader == null ? "none" : leader.getName()) + ", alive: " + base.getCurrentAliveMemberNames() + ")");
		}
	}
}
