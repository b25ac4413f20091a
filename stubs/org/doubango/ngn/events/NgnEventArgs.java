/* Stand-in for Doubango's event arguments: the parcelable carried in the engine's broadcasts. */
package org.doubango.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class NgnEventArgs implements Parcelable {
	public static final String EXTRA_EMBEDDED = "EXTRA_EMBEDDED";

	public int describeContents() {
		return 0;
	}
}
