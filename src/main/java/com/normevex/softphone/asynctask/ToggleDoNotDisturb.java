package com.normevex.softphone.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.normevex.softphone.params.XmppUser;
import com.normevex.softphone.services.XmppService;
import com.normevex.softphone.utils.Function;
import com.normevex.softphone.utils.Logger;
import com.normevex.softphone.utils.Utility;

/**
 * Sets the XMPP presence and, for OrchestraNG, places a SIP call with a feature code; the
 * callbacks are chosen by the result on the UI thread.
 * Async task that takes care of changing the DoNotDisturb status, taking into account if the Orchestra version is OrchestraNG or previous versions.
 * When Orchestra is NG, we add "extra" logic to notify/de-notify the server we have now chosen Do Not Disturb 
 */
public class ToggleDoNotDisturb extends AsyncTask<Void, Void, Boolean> {

	private final static String LOG_PREFIX = "ToggleDoNotDisturb";
	private final Context 	context;
	private final boolean 	dndEnabled;
	private final boolean	isOrchestraNG;
	private final Function	doNotDisturbProperlySet;
	private final Function	doNotDisturbSetError;
	
	public ToggleDoNotDisturb(Context context, boolean dndEnabled, boolean isOrchestraNG, Function doNotDisturbSet, Function doNotDisturbNotSet){
		this.context 					= context;
		this.dndEnabled					= dndEnabled;
		this.isOrchestraNG				= isOrchestraNG;
		this.doNotDisturbProperlySet	= doNotDisturbSet;
		this.doNotDisturbSetError		= doNotDisturbNotSet;
	}
	
	@Override
	protected Boolean doInBackground(Void... arg0) {
		// Starts true, so the non-NG path always reports success: the presence change itself is
		// never checked here.
		Boolean success = true;
			
		if (dndEnabled){
			// User wants DND enabled
			XmppService.setXmppPresence(XmppUser.PresenceStatus.DO_NOT_DISTURB.ordinal());
			if (isOrchestraNG){
				try{
					// "*85" and "#85" are sent only for OrchestraNG; a thrown exception turns the
					// result false, while the presence set above is kept.
					Utility.makeSIPcall("*85", false);
				}catch (Exception ex){
					Logger.error(LOG_PREFIX, "can't notify ONG that DND is ON");
					success = false;
				}
			}
		}
		else{
			// User wants DND disabled
			XmppService.setXmppPresence(XmppUser.PresenceStatus.AVAILABLE.ordinal());
			if (isOrchestraNG){
				try{
					Utility.makeSIPcall("#85", false);
				}catch (Exception ex){
					Logger.error(LOG_PREFIX, "can't notify ONG that DND is OFF");
					success = false;
				}
			}
		}
		
		
		
		return success;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		
		// Either callback may be null, in which case that outcome is silently ignored.
		if (result){
			if (doNotDisturbProperlySet != null){
				doNotDisturbProperlySet.doSomething();
			}
		}
		else{
			if (doNotDisturbSetError != null){
				doNotDisturbSetError.doSomething();
			}
		}
	}
}
