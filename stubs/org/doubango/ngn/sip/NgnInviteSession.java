/* Stand-in for Doubango's invite session: its call state. */
package org.doubango.ngn.sip;

public abstract class NgnInviteSession {
	public enum InviteState {
		NONE, INCOMING, INPROGRESS, REMOTE_RINGING, EARLY_MEDIA, INCALL, TERMINATING, TERMINATED
	}

	protected InviteState state = InviteState.NONE;

	public InviteState getState() {
		return state;
	}
}
