/*
 * Member lifecycle states, each deciding which next states it accepts; MemberInfo.setState asks
 * isTransitableTo and throws otherwise. For example, UNKNOWN and STOPPED accept only ALIVE, while
 * FAILED also accepts FAILED again.
 */
package jeus.scf;

public enum MemberState {
	UNKNOWN {
		@Override
		boolean isTransitableTo(MemberState next) {
			return next == ALIVE;
		}
	},
	ALIVE {
		@Override
		boolean isTransitableTo(MemberState next) {
			return next != UNKNOWN;
		}
	},
	READY {
		@Override
		boolean isTransitableTo(MemberState next) {
			return (next == FAILED || next == STOPPED || next == ALIVE);
		}
	},
	FAILED {
		@Override
		boolean isTransitableTo(MemberState next) {
			return (next == ALIVE || next == READY || next == FAILED);
		}
	},
	STOPPED {
		@Override
		boolean isTransitableTo(MemberState next) {
			return next == ALIVE;
		}
	};
	
	abstract boolean isTransitableTo(MemberState next);
}
