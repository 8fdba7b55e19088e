/*
 * Reads SCF settings once, at class load, from system properties: the group id, plus two switches
 * that pick a dummy transport or a tree-type virtual multicast transport. Both switches are false
 * unless set.
 */
package jeus.scf;

import jeus.util.properties.JeusBootstrapProperties;
import jeus.util.properties.JeusBootstrapPropertyValues;

public class SCFProperties extends JeusBootstrapProperties {
	public static final String GROUP_ID_FOR_SCF = JeusBootstrapPropertyValues.getSystemProperty("jeus.scf.group-id");

	public static final boolean USE_DUMMY_TRANSPORT = getBooleanSystemProperty("scf.use-dummy-transport", false);

	public static final boolean USE_TREE_VIRTUAL_MULTICAST_TRANSPORT = getBooleanSystemProperty("scf.net.virtual.use-tree-type", false);
}
