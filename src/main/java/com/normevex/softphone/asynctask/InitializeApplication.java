/*
 * Runs start-up work off the UI thread. It initialises Smack with the application context, allows
 * the PLAIN SASL mechanism and starts the NgnEngine singleton. It then enables the network status
 * receiver and GSM call receiver, stores the current connectivity status in App, and finally
 * connects the configured services. Connecting comes last, so it happens only after the engine is
 * started and the network status has been recorded.
 */
package com.normevex.softphone.asynctask;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

import com.normevex.softphone.App;
import com.normevex.softphone.network.ConnectivityManager;
import com.normevex.softphone.receivers.NetworkStatusReceiver;
import com.normevex.softphone.utils.Utility;

import org.doubango.ngn.NgnEngine;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackAndroid;

public class InitializeApplication extends AsyncTask<Application, Void, Void> {

	@Override
	protected Void doInBackground(Application... bgParams) {
		Context context = bgParams[0].getApplicationContext();

		// Initiate SmackAndroid static properties
		SmackAndroid.init(context);
		SASLAuthentication.supportSASLMechanism("PLAIN", 0);

		NgnEngine engine = NgnEngine.getInstance();

		engine.start();

		// Enable network status receiver
		Utility.enableReceiver(context, NetworkStatusReceiver.class);
		// Enable GSM call receiver
		App.getInstance().setGSMCallReceiverEnabled(true);
		// Initialize connectivity manager and set current status
		App.getInstance().setNetworkStatus(
				new ConnectivityManager(context).getConnectivityStatus());
		// Start configured services
		App.getInstance().connectConfiguredServices(context);

		return null;
	}

}
