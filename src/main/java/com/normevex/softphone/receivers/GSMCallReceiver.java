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
	
	@Override
	public void onCallStateChanged(int state, String incomingNumber){
		switch (state){
		    case TelephonyManager.CALL_STATE_OFFHOOK://off hook
		    	XmppService.setXmppPresence(XmppUser.PresenceStatus.DO_NOT_DISTURB.ordinal());
		    	break;
		    case TelephonyManager.CALL_STATE_IDLE: //Device call state: No activity
		    	// Back to idle after the call, so the presence set before the call is restored.
		    	XmppService.setPreviousPresence();
		    	break;
		    default:
		    	break;
		}
	}
	
}
