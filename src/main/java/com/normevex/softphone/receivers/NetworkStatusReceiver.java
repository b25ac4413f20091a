/*
 * Each connectivity broadcast queues a connectivity-change request on ConnectionService. The
 * broadcast is ignored when the App singleton does not exist yet or a shutdown has been requested.
 */
package com.normevex.softphone.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.normevex.softphone.App;
import com.normevex.softphone.services.ConnectionService;

/**
 * Forwards network changes to the ConnectionService.
 */
public class NetworkStatusReceiver extends BroadcastReceiver {
	
	private static final String LOG_PREFIX = "NetworkStatus";

	@Override
	public void onReceive(Context context, Intent intent) {
		App app = App.getInstance();
		if(app == null || app.isShutdownRequested()){
			return;
		}
		ConnectionService.onConnectivityChange();
	}
}
