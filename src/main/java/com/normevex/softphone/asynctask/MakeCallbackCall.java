/*
 * Asks the web services to place a callback call linking numberToCall and numberToConnect, while a
 * non-cancelable progress dialog is shown. doInBackground gets a token and calls makeCall.
 * onPostExecute dismisses the dialog and shows an error toast when the service returned false or
 * the request failed.
 */
package com.normevex.softphone.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.normevex.softphone.App;
import com.normevex.softphone.R;

public class MakeCallbackCall extends AsyncTask<Void, Void, Boolean> {
	
	private final Activity context;
	private final ProgressDialog progress;
	
	private final String numberToCall;
	private final String numberToConnect;
	
	public MakeCallbackCall(Activity context, String numberToCall, String numberToConnect) {
		this.context = context;
		this.numberToCall = numberToCall;
		this.numberToConnect = numberToConnect;
		progress = new ProgressDialog(context);
	}

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        
        // Exceptions from showing the dialog are ignored, so the request still runs.
        try {
	        progress.setTitle(context.getString(R.string.loading));
	        progress.setMessage(context.getString(R.string.callbackProgress));
	        progress.setCancelable(false);
	        progress.show();
        } catch (Exception ignore) { }
    }
	
	@Override
	protected Boolean doInBackground(Void... params) {
		Boolean result;
		
		try {
			String token = App.getInstance().getWebServicesToken(context);
			result = App.getInstance().getWebServicesInstance().makeCall(token, numberToCall, numberToConnect);
		} catch (Exception ignore) {
			result = false;
		}
		
		return result;
	}
	
    @Override
    protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		
		// Dismiss errors are ignored so that the toast below can still appear.
		try {
			progress.dismiss();
		} catch (Exception ignore) { }
    	
    	if (!result)
    		Toast.makeText(context, context.getString(R.string.callbackError), Toast.LENGTH_LONG).show();
    }
    
}
