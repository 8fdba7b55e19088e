/*
 * Listener that also exposes a component name through getComponentName.
 */
package jeus.scf.listener;

public interface ComponentAwareListener extends Listener {
	String getComponentName();
}
