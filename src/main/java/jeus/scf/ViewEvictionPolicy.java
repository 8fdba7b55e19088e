/*
 * A single check that decides, from a member's info, whether eviction is needed.
 */
package jeus.scf;

public interface ViewEvictionPolicy {
	boolean needEviction(MemberInfo info);
}
