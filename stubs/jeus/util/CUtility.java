/*
 * Stand-in for the host server's jeus.util.CUtility: only the process id of this JVM.
 */
package jeus.util;

import java.lang.management.ManagementFactory;

public class CUtility {
	public static final long thisProcessPID = Long.parseLong(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
}
