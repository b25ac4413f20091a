package com.normevex.softphone.receivers;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.normevex.softphone.params.XmppUser;
import com.normevex.softphone.services.XmppService;

/**
 * Listens to the phone's own call state so the XMPP presence shows do-not-disturb while a GSM call
 * is active.
 */
public class GSMCallReceiver extends PhoneStateListener {
	
	/** True from off-hook until the next idle: only the end of such a call restores the presence. */
	private boolean inCall = false;
	
	@Override
	public void onCallStateChanged(int state, String incomingNumber){
		switch (state){
		    case TelephonyManager.CALL_STATE_OFFHOOK://off hook
		    	inCall = true;
		    	XmppService.setXmppPresence(XmppUser.PresenceStatus.DO_NOT_DISTURB.ordinal());
		    	break;
		    case TelephonyManager.CALL_STATE_IDLE: //Device call state: No activity
		    	// Back to idle after the call, so the presence set before the call is restored; an
		    	// idle without a call (a missed one, or the first state) changes nothing.
		    	if (inCall) {
		    		inCall = false;
		    		XmppService.setPreviousPresence();
		    	}
		    	break;
		    default:
		    	break;
		}
	}
	
}
