/*
 * Member kinds; MemberInfo sorts SPR first and serializes each kind by its ordinal.
 */
package jeus.scf;

public enum MemberType {
	SPR,
	NML,
	OSV,
	UNK
}
