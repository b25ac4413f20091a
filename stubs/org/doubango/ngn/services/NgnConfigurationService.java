/* Stand-in for Doubango's configuration service: entries kept in SharedPreferences. */
package org.doubango.ngn.services;

import android.content.Context;
import android.content.SharedPreferences;

public class NgnConfigurationService implements INgnConfigurationService {
	private final SharedPreferences preferences;
	private final SharedPreferences.Editor editor;

	public NgnConfigurationService(Context context) {
		preferences = context.getSharedPreferences("org.doubango.ngn.configuration", Context.MODE_PRIVATE);
		editor = preferences.edit();
	}

	public boolean putString(String entry, String value) {
		editor.putString(entry, value);
		return true;
	}

	public boolean putInt(String entry, int value) {
		editor.putInt(entry, value);
		return true;
	}

	public boolean putBoolean(String entry, boolean value) {
		editor.putBoolean(entry, value);
		return true;
	}

	public String getString(String entry, String defaultValue) {
		return preferences.getString(entry, defaultValue);
	}

	public int getInt(String entry, int defaultValue) {
		return preferences.getInt(entry, defaultValue);
	}

	public boolean getBoolean(String entry, boolean defaultValue) {
		return preferences.getBoolean(entry, defaultValue);
	}

	public boolean commit() {
		return editor.commit();
	}
}
