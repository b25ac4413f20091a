/* Stand-in for Doubango's registration event. */
package org.doubango.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

public class NgnRegistrationEventArgs extends NgnEventArgs {
	public static final String ACTION_REGISTRATION_EVENT = "org.doubango.ngn.events.NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT";
	/**
	 * Only the event type travels; Doubango's registration event also carries a session id, SIP
	 * code and phrase.
	 */
	private final NgnRegistrationEventTypes eventType;

	public NgnRegistrationEventArgs(NgnRegistrationEventTypes eventType) {
		this.eventType = eventType;
	}

	public NgnRegistrationEventTypes getEventType() {
		return eventType;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(eventType == null ? null : eventType.name());
	}

	public static final Parcelable.Creator<NgnRegistrationEventArgs> CREATOR = new Parcelable.Creator<NgnRegistrationEventArgs>() {
		public NgnRegistrationEventArgs createFromParcel(Parcel in) {
			String name = in.readString();
			return new NgnRegistrationEventArgs(name == null ? null : NgnRegistrationEventTypes.valueOf(name));
		}

		public NgnRegistrationEventArgs[] newArray(int size) {
			return new NgnRegistrationEventArgs[size];
		}
	};
}
