/*
 * Sends a user bug report built from the app version, the device info and a supplied log. A
 * non-cancelable progress dialog stays up until BugReportServer answers through its callback. On
 * success a confirmation is shown and the button is disabled; on failure only an error message
 * appears. It is not an AsyncTask, and since execute shows a dialog it must be called on the UI
 * thread.
 */
package com.normevex.softphone.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Button;

import com.normevex.softphone.App;
import com.normevex.softphone.R;
import com.normevex.softphone.utils.BugReportServer;
import com.normevex.softphone.utils.Utility;

public class SendUserBugReport {
	
	private final Activity context;
	private final Button button;
	private final ProgressDialog progress;
	
	private final String log;
	
	public SendUserBugReport(Activity context, Button button, String log) {
		this.context = context;
		this.button = button;
		this.progress = new ProgressDialog(context);
		// A null log becomes empty so the report never contains the text "null".
		this.log = ifNullThenEmpty(log);
	}

	public void execute() {
        progress.setMessage(context.getString(R.string.sendingReport));
        progress.setCancelable(false);
        progress.show();
        
        BugReportServer.sendReport(true, getBugReportContent(), new BugReportServer.Callback() {
			@Override
			public void onReportSuccessfullySent() {
				progress.dismiss();
				
				Utility.showMessageDialog(context, R.string.reportSent);
				
				button.setEnabled(false);
			}

			@Override
			public void onReportError() {
				progress.dismiss();
				
				Utility.showMessageDialog(context, R.string.reportNotSent);
			}
		});
	}
	
	private String getBugReportContent() {
		StringBuilder sb = new StringBuilder();
		sb.append("IP Communicator").append(" version: ").append(App.getVersion(context))
				.append("\n\nDEVICE INFO:\n")
				.append(Utility.getDeviceInfo()).append("\n\nLOG:\n")
				.append(this.log);

		return sb.toString();
	}
	
	private String ifNullThenEmpty(String test) {
		return test == null ? "" : test;
	}
	
}
