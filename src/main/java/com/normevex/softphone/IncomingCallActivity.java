/*
 * Shows an incoming call with accept and reject buttons for the session that getSession returns.
 * Accepting answers the session and opens CallActivity with the session ID. Rejecting stops the
 * ringtone and hangs up, and closing the screen is left to onSipTerminated. When the session ends,
 * remoteHangUp decides whether the call counts as missed: it is set on every resume and cleared
 * only by a local reject.
 */
package com.normevex.softphone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.normevex.softphone.utils.Logger;
import com.normevex.softphone.utils.Utility;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.sip.NgnAVSession;

public class IncomingCallActivity extends BaseSipActivity {
	protected static final String LOG_PREFIX = "IncomingCallActivity";

	
	private Button acceptButton;
	private Button rejectButton;
	private TextView callerNameView;
	private boolean remoteHangUp;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.incoming_call);
		acceptButton = (Button) findViewById(R.id.incomingCallbuttonAcceptCall);
		rejectButton = (Button) findViewById(R.id.incomingCallbuttonHangUpCall);
		callerNameView = (TextView) findViewById(R.id.incomingCallcallerName);
		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				App.getInstance().hapticVibration(IncomingCallActivity.this);
				onAcceptCallClick();
			}
		});
		rejectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				App.getInstance().hapticVibration(IncomingCallActivity.this);
				onRejectCallClick();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		NgnAVSession session = getSession();
		// With no session there is nothing to answer, so the ringtone is stopped and the screen
		// closed.
		if(session == null){
			NgnEngine.getInstance().getSoundService().stopRingTone();
			finish();
		}
		// Reset on each resume so that any termination not caused by the reject button is treated
		// as the caller giving up.
		remoteHangUp = true;
		callerNameView.setText(getSipRemotePartyDisplayName());
		Utility.showActivityEvenIfTheScreenIsLocked(this);
	}

	/**
	 * Back is swallowed, so the screen can only be left by answering, rejecting or termination.
	 */
	@Override
	public void onBackPressed() {
		//NOP
	}

	private void onAcceptCallClick() {
		NgnAVSession session = getSession();
		if (session == null) {
			Logger.error(LOG_PREFIX, "null session while answering a phone call");
			NgnEngine.getInstance().getSoundService().stopRingTone();
			finish();
		} else {
			session.acceptCall();
			Intent callIntent = new Intent(IncomingCallActivity.this, CallActivity.class);
			// CallActivity receives the session by its ID under the SESSION_ID extra.
			callIntent.putExtra(SESSION_ID, session.getId());
			startActivity(callIntent);
		}
		finish();
	}

	private void onRejectCallClick() {
		NgnAVSession session = getSession();
		if (session == null) {
			Logger.error(LOG_PREFIX, "null session while hanging up a phone call");
			NgnEngine.getInstance().getSoundService().stopRingTone();
			finish();
		} else {
			NgnEngine.getInstance().getSoundService().stopRingTone();
			// Cleared before hangUpCall so that the termination this triggers does not raise a
			// missed-call notification.
			remoteHangUp = false;
			session.hangUpCall();
		}
	}

	@Override
	protected void onSipTerminated(final NgnAVSession session) {
		NgnEngine.getInstance().getSoundService().stopRingTone();
		if (session == null) {
			finish();
		} else {
			// Only a remote hang-up posts a missed-call notification, whose intent opens
			// DialPadActivity with the recall action and number. If the number taken from the SIP
			// URI is empty, an error is logged and nothing is posted.
			if (remoteHangUp) {
				String recallNumber = Utility.getNumberFromSipUri(session.getRemotePartyUri());
				if (recallNumber.isEmpty()) {
					Logger.error(LOG_PREFIX, "Number to recall is not defined!");
				} else {
					Intent recallIntent = new Intent(getApplicationContext(), DialPadActivity.class);
					recallIntent.setAction(DialPadActivity.RECALL_ACTION);
					recallIntent.putExtra(DialPadActivity.RECALL_NUMBER, recallNumber);
					int notificationID = Utility.sendNotification(session.getRemotePartyDisplayName(), 
							getString(R.string.missedCall),
							this,
							DialPadActivity.class,
							recallIntent,
							R.drawable.icon_call,
							false);
					App.getInstance().addCallNotification(notificationID);
				}
			}
			finish();
		}
	}
}
