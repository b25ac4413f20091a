/* Stand-in for Doubango's invite event: the session whose call state changed. */
package org.doubango.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

public class NgnInviteEventArgs extends NgnEventArgs {
	public static final String ACTION_INVITE_EVENT = "org.doubango.ngn.events.NgnInviteEventArgs.ACTION_INVITE_EVENT";
	/**
	 * Only the session id travels; Doubango's invite event also carries an event type, media type
	 * and phrase.
	 */
	private final long sessionId;

	public NgnInviteEventArgs(long sessionId) {
		this.sessionId = sessionId;
	}

	public long getSessionId() {
		return sessionId;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(sessionId);
	}

	public static final Parcelable.Creator<NgnInviteEventArgs> CREATOR = new Parcelable.Creator<NgnInviteEventArgs>() {
		public NgnInviteEventArgs createFromParcel(Parcel in) {
			return new NgnInviteEventArgs(in.readLong());
		}

		public NgnInviteEventArgs[] newArray(int size) {
			return new NgnInviteEventArgs[size];
		}
	};
}
