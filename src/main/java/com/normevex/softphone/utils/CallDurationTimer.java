/*
 * Once a second, puts the time since the start of the call session with the stored id into a text
 * view, as minutes and seconds. start schedules this task on its own Timer and sets the scheduled
 * flag. run looks up the session on the timer thread and posts the text change to the activity's
 * UI thread. cancel stops both the task and its timer.
 */
package com.normevex.softphone.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.doubango.ngn.sip.NgnAVSession;

public class CallDurationTimer extends TimerTask {

	@SuppressLint("SimpleDateFormat")
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss", Locale.ITALY);

	private final Timer scheduler;

	private final Activity context;
	private final TextView view;

	private long sessionID;
	private boolean scheduled;


	public CallDurationTimer(Activity context, TextView view) {
		this.context = context;
		this.view = view;
		this.scheduler = new Timer();
	}

	public final void start(long sessionID) {
		if (!this.scheduled) {
			this.sessionID = sessionID;
			this.scheduled = true;
			// Runs at once, then every 1000 ms; the scheduled flag makes a second start call do
			// nothing.
			this.scheduler.schedule(this, 0, 1000);
		}
	}

	@Override
	public final boolean cancel() {
		this.scheduled = false;
		// The timer's thread ends with the task; each screen resume makes a new timer.
		this.scheduler.cancel();
		return super.cancel();
	}

	@Override
	public void run() {
		NgnAVSession session = NgnAVSession.getSession(this.sessionID);
		if (session != null) {
			synchronized (this.view) {
				// Elapsed milliseconds held as a Date, so 75000 ms formats as 01:15.
				final Date date = new Date(new Date().getTime() - session.getStartTime());
				this.context.runOnUiThread(
						new Runnable() {

							@Override
							public void run() {
								try {
									view.setText(timeFormat.format(date));
								} catch (Exception e) {
								}
							}
						});
			}
		}
	}
}
