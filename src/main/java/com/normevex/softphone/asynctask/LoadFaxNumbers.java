/*
 * Asks the PBX for the user's fax numbers in the background, fills the sender spinner with them
 * and then calls the given function. Without a web services instance the list stays empty.
 */
package com.normevex.softphone.asynctask;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.normevex.softphone.App;
import com.normevex.softphone.utils.Function;
import com.normevex.ws.NormeVexWebServices;

import java.util.ArrayList;
import java.util.List;

public class LoadFaxNumbers extends AsyncTask<Void, Void, List<String>> {

	private final Activity context;
	private final Spinner spinner;
	private final Function onLoaded;

	public LoadFaxNumbers(Activity context, Spinner spinner, Function onLoaded) {
		this.context = context;
		this.spinner = spinner;
		this.onLoaded = onLoaded;
	}

	@Override
	protected List<String> doInBackground(Void... params) {
		NormeVexWebServices webServices = App.getInstance().getWebServicesInstance();
		if (webServices == null) {
			return new ArrayList<String>();
		}
		String token = App.getInstance().getWebServicesToken(context);
		return webServices.getFaxNumbers(token);
	}

	@Override
	protected void onPostExecute(List<String> result) {
		super.onPostExecute(result);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, result);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		onLoaded.doSomething();
	}
}
