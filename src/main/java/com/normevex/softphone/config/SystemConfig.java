/*
 * Holds two UI preferences, haptic feedback and dial pad tones, read from the app's default
 * SharedPreferences. Both default to true when unset. Setter changes stay in memory until save
 * commits both keys together.
 */
package com.normevex.softphone.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SystemConfig {
	
	private static final String KEY_HAPTIC_FEEDBACK = "hapticFeedback";
	private static final String KEY_DIALPAD_TONES = "dialPadTones";
	
	private boolean hapticFeedback;
	private boolean dialPadTones;
	
	public SystemConfig(Context context){
		reload(context);
	}
	
	public final void reload(Context context){
		SharedPreferences settings;
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		// A default of true means both features are on until the user turns them off and saves.
		hapticFeedback = settings.getBoolean(KEY_HAPTIC_FEEDBACK, true);
		dialPadTones = settings.getBoolean(KEY_DIALPAD_TONES, true);
	}

	public final boolean isHapticFeedback() {
		return hapticFeedback;
	}


	public final void setHapticFeedback(boolean hapticFeedback) {
		this.hapticFeedback = hapticFeedback;
	}

	public final boolean isDialPadTones() {
		return dialPadTones;
	}

	public final void setDialPadTones(boolean enabled) {
		this.dialPadTones = enabled;
	}

	public final boolean save(Context context){
		SharedPreferences settings;
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = settings.edit();
		
		edit.putBoolean(KEY_HAPTIC_FEEDBACK, hapticFeedback);
		edit.putBoolean(KEY_DIALPAD_TONES, dialPadTones);
		return edit.commit();
	}
	
	/**
	 * Only haptic feedback is restored to its default. dialPadTones keeps its current value and is
	 * saved as it is.
	 */
	public final boolean reset(Context context){
		hapticFeedback = true;
		return save(context);
	}
	

}
