/*
 * Reloads the SIP account settings from the web services and saves them locally, reporting the
 * outcome to an optional callback on the UI thread. It uses the App singleton and the application
 * context captured at construction, so no Activity is required. The result is false when no token
 * is available or the server returns no SIP account for the configured username.
 */
package com.normevex.softphone.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.normevex.softphone.App;
import com.normevex.softphone.AppInitializer;
import com.normevex.softphone.config.AccountConfig;
import com.normevex.softphone.config.SipAccountConfig;
import com.normevex.softphone.utils.Function;
import com.normevex.ws.NormeVexWebServices;

import java.util.List;

public class ResetSipConfiguration extends AsyncTask<Void, Void, Boolean> {

	private final Function onComplete;	

	private final App app;
	private final Context context;
	
	public ResetSipConfiguration(Function onComplete) {
		this.onComplete = onComplete;
		
		this.app = App.getInstance();
		this.context = AppInitializer.getContext();
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		NormeVexWebServices ws = this.app.getWebServicesInstance();
		String token = this.app.getWebServicesToken(context);
		AccountConfig config = this.app.getAccountConfig(context);

		Boolean result = true;
		
		if (token == null || token.isEmpty()) 
			// Server authentication fails!
			result = false;
		else {
			List<SipAccountConfig> accounts = ws.getSipAccount(token, config.getUsername());
			
			if (accounts == null || accounts.isEmpty()) 
				// SIP configuration not accessible!
				result = false;
			else {
				// When the server returns several accounts, only the first is saved.
				SipAccountConfig sipConfig = accounts.get(0);
				sipConfig.save(this.context);
			}
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		
		// A null onComplete is allowed; the result is then dropped.
		if (this.onComplete != null) 
			this.onComplete.doSomething(result);
	}

}
