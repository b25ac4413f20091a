/*
 * Tracks device tilt during a video call and turns it into a camera rotation on the NGN session
 * whose id was set with setSessionID. Only readings close to the four upright or sideways
 * positions are used. When the rotation changes it is applied to the session, and, if
 * setSendDeviceInfo is on, an INFO message with the new screen orientation is sent once per change
 * of configuration orientation.
 */
package com.normevex.softphone.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

import org.doubango.ngn.sip.NgnAVSession;

public class VideoOrientationListener extends OrientationEventListener {
	private static final String LOG_PREFIX= "VideoOrientationListener";
	/**
	 * Both start at 0, so a first rotation or orientation equal to 0 is not treated as a change.
	 */
	private int lastRotation;
	private int lastOrientation;
	private boolean sendDeviceInfo;
	private long sessionID;
	private final Context context;
	
	public VideoOrientationListener(Context context) {
		super(context, SensorManager.SENSOR_DELAY_NORMAL);
		this.context = context;
		this.sessionID= -1;
		this.sendDeviceInfo= false;
	}
	
	public final void setSessionID(final long id){
		sessionID= id;
	}
	
	public final void setSendDeviceInfo(final boolean enabled){
		sendDeviceInfo= enabled;
	}
	
	@Override
	public void onOrientationChanged(int orientation) {
		// Keeps readings of 346 and above, below 15, or strictly inside 75–105, 165–195 and
		// 255–285; e.g. 80 passes and 60 is dropped.
		if(orientation >345 || orientation< 15 || (orientation > 75 && orientation < 105) ||
				(orientation> 165 && orientation< 195) || (orientation> 255 && orientation< 285)){
			final NgnAVSession session = NgnAVSession.getSession(sessionID);
			if(session == null)
				Logger.debug(LOG_PREFIX, "null session while detecting orientation");
			else {
				final int newRotation= session.compensCamRotation(true);
				// The session is updated only when the rotation changes, so steady readings cause
				// no calls.
				if(newRotation!= lastRotation){
					Logger.debug(LOG_PREFIX, "setRotation=" + newRotation);
					lastRotation= newRotation;
					session.setRotation(newRotation);
					if(sendDeviceInfo){
						final Configuration config = context.getResources().getConfiguration();
						// Sent only when the configuration orientation changes; other values send
						// nothing.
						if (config.orientation != lastOrientation) {
							lastOrientation = config.orientation;
			  
							switch (lastOrientation) {
							case Configuration.ORIENTATION_PORTRAIT:
								session.sendInfo("orientation:portrait\r\nlang:fr-FR\r\n", "doubango/device-info");
								break;
							case Configuration.ORIENTATION_LANDSCAPE:
								session.sendInfo("orientation:landscape\r\nlang:fr-FR\r\n", "doubango/device-info");
								break;
							}
						}
					}
				}
			}
		}
	}
}
