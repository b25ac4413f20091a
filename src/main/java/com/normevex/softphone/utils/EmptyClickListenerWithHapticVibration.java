/*
 * A dialog button listener that only triggers the app's haptic vibration with the given context,
 * whichever button was pressed.
 */
package com.normevex.softphone.utils;

import android.content.Context;
import android.content.DialogInterface;

import com.normevex.softphone.App;

public class EmptyClickListenerWithHapticVibration implements DialogInterface.OnClickListener {
	private final Context context;

	public EmptyClickListenerWithHapticVibration(Context context) {
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		App.getInstance().hapticVibration(this.context);
	}
}
