/*
 * Receives the login result broadcast and turns its status code into feedback on the given
 * activity. The optional callback runs first with the raw code, whatever it is. Each known failure
 * code then shows its matching message dialog, and the no-network code shows the dedicated
 * connectivity dialog.
 */
package com.normevex.softphone.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.normevex.softphone.R;
import com.normevex.softphone.params.ConnectionStatus;
import com.normevex.softphone.services.ConnectionService;
import com.normevex.softphone.utils.Function;
import com.normevex.softphone.utils.Utility;

public class LoginResponse extends BroadcastReceiver {
	
	/**
	 * Every dialog is shown on this activity, which the receiver holds for its whole lifetime.
	 */
	private final Activity activity;
	private final Function executeBefore;
	
	public LoginResponse(Activity activity, Function executeBefore) {
		this.activity = activity;
		this.executeBefore = executeBefore;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Defaults to the success code, so a broadcast without the extra shows no dialog.
		int response = intent.getIntExtra(ConnectionService.RESPONSE_PARAM, ConnectionStatus.LOGIN_OK);
		executeIfDefined(response, executeBefore);
		
		// Codes are those put by ConnectionService and XmppService; LOGIN_OK gets no dialog.
		switch(response){
			// Any code not listed here falls through the switch and shows nothing.
			case ConnectionStatus.LOGIN_ERROR:
				Utility.showMessageDialog(activity, R.string.login_error);
				break;
			case ConnectionStatus.NO_LICENSE:
				Utility.showMessageDialog(activity, R.string.noLicense);
				break;
			case ConnectionStatus.NO_SIP_ACCOUNTS:
				Utility.showMessageDialog(activity, R.string.noSipAccounts);
				break;
			case ConnectionStatus.XMPP_LOGIN_ERROR:
				Utility.showMessageDialog(activity, R.string.xmppLoginError);
				break;
			case ConnectionStatus.NO_INTERNET_CONNECTION:
				Utility.showNoInternetConnectionDialog(activity);
				break;
			case ConnectionStatus.CAPTIVE_PORTAL_DETECTED:
				Utility.showMessageDialog(activity, R.string.captivePortalDetected);
				break;
		}
	}
	
	/**
	 * A null callback is skipped; otherwise it gets the code before any dialog is shown.
	 */
	private void executeIfDefined(int operationResult, Function function){
		if(function != null){
			function.doSomething(operationResult);
		}
	}

}
