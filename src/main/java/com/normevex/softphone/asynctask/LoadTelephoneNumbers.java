/*
 * Looks up the phone extensions of an XMPP user through the web services while a non-cancelable
 * progress dialog is shown. The JID's local part is sent as the username. An empty result only
 * shows a toast. Otherwise a dialog titled with the user's display name lists the numbers, and a
 * tap vibrates and opens the dial pad with the chosen number.
 */
package com.normevex.softphone.asynctask;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.normevex.softphone.App;
import com.normevex.softphone.DialPadActivity;
import com.normevex.softphone.R;
import com.normevex.softphone.params.XmppUser;

import java.util.List;

public class LoadTelephoneNumbers extends AsyncTask<Void, Void, List<String>> {
	
	private final Activity context;
	private final ProgressDialog progress;
	
	private final XmppUser user;
	
	public LoadTelephoneNumbers(Activity context, XmppUser user) {
		this.context = context;
		this.user = user;
		progress = new ProgressDialog(context);
	}

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        
        progress.setTitle(context.getString(R.string.loading));
        progress.setMessage(context.getString(R.string.searchingTelNumbers));
        progress.setCancelable(false);
        progress.show();
    }
	
	@Override
	protected List<String> doInBackground(Void... params) {
		String token = App.getInstance().getWebServicesToken(context);
		return App.getInstance().getWebServicesInstance()
				.getExtensionsByUser(token, getUsernameFromJabberID(user.getUsername()));
	}
	
    @Override
    protected void onPostExecute(List<String> result) {
		super.onPostExecute(result);
		
		progress.dismiss();
    	
    	if (result.isEmpty())
    		Toast.makeText(context, context.getString(R.string.noTelNumbers), Toast.LENGTH_SHORT).show();
    	else {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(user.getDisplayName());
			// The array is final so the click listener can index it with the tapped position.
			final CharSequence[] items = result.toArray(new CharSequence[0]);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					App.getInstance().hapticVibration(context);
					
					callNumber(items[item].toString());
				}
			});
			AlertDialog dlg = builder.create();
			dlg.show();
    	}
    }
	
	/**
	 * Keeps the part before the first '@', so "user1@host" gives "user1"; a string without '@' is
	 * returned unchanged.
	 */
	private String getUsernameFromJabberID(String jid) {
		String username = jid;
		
		if (jid.contains("@"))
			username = jid.split("@")[0];
		
		return username;
	}

	private void callNumber(String tel) {
		// The recall action and the recallNumber extra carry the chosen number to DialPadActivity.
		Intent intent = new Intent(context, DialPadActivity.class);
		intent.setAction(DialPadActivity.RECALL_ACTION);
		intent.putExtra(DialPadActivity.RECALL_NUMBER, tel);
		context.startActivity(intent);
	}
	
}
