/* Stand-in for Doubango's media plug-in event (never sent: the stand-in has no media). */
package org.doubango.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

public class NgnMediaPluginEventArgs extends NgnEventArgs {
	public static final String ACTION_MEDIA_PLUGIN_EVENT = "org.doubango.ngn.events.NgnMediaPluginEventArgs.ACTION_MEDIA_PLUGIN_EVENT";
	private final NgnMediaPluginEventTypes eventType;

	public NgnMediaPluginEventArgs(NgnMediaPluginEventTypes eventType) {
		this.eventType = eventType;
	}

	public NgnMediaPluginEventTypes getEventType() {
		return eventType;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(eventType.name());
	}

	public static final Parcelable.Creator<NgnMediaPluginEventArgs> CREATOR = new Parcelable.Creator<NgnMediaPluginEventArgs>() {
		public NgnMediaPluginEventArgs createFromParcel(Parcel in) {
			return new NgnMediaPluginEventArgs(NgnMediaPluginEventTypes.valueOf(in.readString()));
		}

		public NgnMediaPluginEventArgs[] newArray(int size) {
			return new NgnMediaPluginEventArgs[size];
		}
	};
}
