/*
 * Reacts to SIP invite broadcasts from the doubango engine by looking up the audio/video session
 * named in the event and acting on its state. An incoming session is handled in one of two ways.
 * With do-not-disturb on, it is hung up at once and a missed-call notification is posted that
 * offers to call back. Otherwise the ring tone starts and IncomingCallActivity opens. Once the
 * call is answered or early media arrives, the ring tone is stopped. Events with no args, or whose
 * session can no longer be found, are logged and dropped.
 */
package com.normevex.softphone.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.normevex.softphone.App;
import com.normevex.softphone.BaseSipActivity;
import com.normevex.softphone.DialPadActivity;
import com.normevex.softphone.IncomingCallActivity;
import com.normevex.softphone.R;
import com.normevex.softphone.utils.Logger;
import com.normevex.softphone.utils.Utility;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.events.NgnInviteEventArgs;
import org.doubango.ngn.sip.NgnAVSession;

public class IncomingCallReceiver extends BroadcastReceiver {
	
	private static final String LOG_PREFIX = "IncomingCallReceiver";

	@Override
    public void onReceive(Context context, Intent intent){
		
		if(NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(intent.getAction())){
			
			NgnInviteEventArgs args = intent.getParcelableExtra(NgnInviteEventArgs.EXTRA_EMBEDDED);
			if(args == null){
				Logger.error(LOG_PREFIX, "invite event args is null, return");
				return;
			}
			
			// The session id carried by the event is looked up in the engine's sessions, and a
			// session that no longer exists yields null.
			NgnAVSession session = NgnAVSession.getSession(args.getSessionId());
			if(session == null){
				Logger.info(LOG_PREFIX, "null session with id = " + args.getSessionId() + ", return");
                return;
			}
			
			switch(session.getState()){
				case INCOMING:
					// Incoming call: ring, or reject it when do-not-disturb is active
					Logger.info(LOG_PREFIX, "call from " + session.getRemotePartyUri());
					handleIncomingCall(context, session);
					break;
					
				case INCALL:
				case EARLY_MEDIA:
					// Stop the Ring Tone
					NgnEngine.getInstance().getSoundService().stopRingTone();
					break;
				
				default:
					break;
			}
		}
	}

	
	
	private void handleIncomingCall(Context context, NgnAVSession session) {
		if(App.getInstance().isDoNotDisturbActive(context)){
			Intent recallIntent = new Intent(context, DialPadActivity.class);
			recallIntent.setAction(DialPadActivity.RECALL_ACTION);
			// The caller number is taken from the remote party URI, so tapping the notification
			// opens DialPadActivity ready to call back.
			recallIntent.putExtra(DialPadActivity.RECALL_NUMBER, Utility.getNumberFromSipUri(session.getRemotePartyUri()));
			session.hangUpCall();
			int notId = Utility.sendNotification(session.getRemotePartyDisplayName(), context.getString(R.string.missedCall), context, 
					DialPadActivity.class, recallIntent, R.drawable.icon_call, false);
			
			// The notification id is kept by App alongside the other call notifications.
			App.getInstance().addCallNotification(notId);
		}
		else{
			NgnEngine.getInstance().getSoundService().startRingTone();
			// Start the Activity that handles the incoming calls, ringing, etc.
			Intent intent = new Intent(context, IncomingCallActivity.class);
			intent.putExtra(BaseSipActivity.SESSION_ID, session.getId());
			// NEW_TASK is required because a receiver's context is not an Activity, and Android
			// only starts an activity from such a context in a new task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
}
