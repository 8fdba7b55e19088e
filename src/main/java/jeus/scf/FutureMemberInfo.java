/*
 * A MemberInfo future whose innerCancel always returns false, plus a volatile suppressed flag that
 * can be set but never cleared.
 */
package jeus.scf;

import jeus.util.handler.AbstractFutureImpl;

public class FutureMemberInfo extends AbstractFutureImpl<MemberInfo> {
	private volatile boolean suppressed = false;
	
	@Override
	protected boolean innerCancel() {
		return false;
	}
	
	public boolean isSuppressed() {
		return suppressed;
	}
	
	public void setSuppressed() {
		suppressed = true;
	}
}
