/*
 * Initialises ACRA crash reporting for the passed Application on a background thread, then sends
 * reports through the app's automatic report sender.
 */
package com.normevex.softphone.asynctask;

import android.app.Application;
import android.os.AsyncTask;

import com.normevex.softphone.utils.AcraAutomaticCrashReportSender;

import org.acra.ACRA;

public class InitializeAcra extends AsyncTask<Application, Void, Void> {

	@Override
	protected Void doInBackground(Application... bgParams) {
		// Only the first argument is read, so execute must be given the Application.
		ACRA.init(bgParams[0]);

		// Setup the ACRA sender
		@SuppressWarnings("rawtypes")
		AcraAutomaticCrashReportSender sender = new AcraAutomaticCrashReportSender();
		ACRA.getErrorReporter().setReportSender(sender);
		
		return null;
	}

}
