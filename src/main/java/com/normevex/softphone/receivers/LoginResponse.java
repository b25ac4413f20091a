package com.normevex.softphone.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.normevex.softphone.R;
import com.normevex.softphone.services.ConnectionService;
import com.normevex.softphone.utils.Function;
import com.normevex.softphone.utils.Utility;

/**
 * Shows the dialog for a login result sent by ConnectionService. The optional callback runs first,
 * with the raw code, for every result.
 */
public class LoginResponse extends BroadcastReceiver {
	
	private final Activity activity;
	private final Function executeBefore;
	
	public LoginResponse(Activity activity, Function executeBefore) {
		this.activity = activity;
		this.executeBefore = executeBefore;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Defaults to 3, the success code, so a broadcast without the extra shows no dialog.
		int response = intent.getIntExtra(ConnectionService.RESPONSE_PARAM, 3);
		executeIfDefined(response, executeBefore);
		
		// Codes match those put by ConnectionService: 1 PBX login failed, 2 no license, 4 no SIP
		// account, 6 no network. 3 is success and gets no dialog.
		switch(response){
			case 1:
				Utility.showMessageDialog(activity, R.string.login_error);
				break;
			case 2:
				Utility.showMessageDialog(activity, R.string.noLicense);
				break;
			case 4:
				Utility.showMessageDialog(activity, R.string.noSipAccounts);
				break;
			case 5:
				Utility.showMessageDialog(activity, R.string.xmppLoginError);
				break;
			case 6:
				Utility.showNoInternetConnectionDialog(activity);
				break;
			case 7:
				Utility.showMessageDialog(activity, R.string.captivePortalDetected);
				break;
		}
	}
	
	private void executeIfDefined(int operationResult, Function function){
		if(function != null){
			function.doSomething(operationResult);
		}
	}

}
