/*
 * Fetches one page of contacts from the web services in the background and adds every phone number
 * of each contact to a list adapter. The constructor makes the progress bar indeterminate and
 * hides it. onPreExecute shows the bar and hides the load-more button. doInBackground gets a token
 * and requests the page. onPostExecute fills the adapter, hides the bar and shows the button again
 * only when a full page came back. An AsyncTask runs only once, so each page needs a new instance.
 */
package com.normevex.softphone.asynctask;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.normevex.softphone.App;
import com.normevex.softphone.params.Contact;
import com.normevex.softphone.params.PhoneNumber;
import com.normevex.softphone.view.ContactPhonesArrayAdapter;
import com.normevex.ws.NormeVexWebServices;

import java.util.List;

public class LoadContactPhonesPage extends AsyncTask<Void, Void, List<Contact>> {

	private final Activity activity;
	private final NormeVexWebServices service;
	private final ContactPhonesArrayAdapter listAdapter;
	private final Button loadMorePagesButton;
	private final ProgressBar loadingBar;
	private final String searchFilter;
	private final int entriesPerPage;
	private final int pageToLoad;

	public LoadContactPhonesPage(Activity activity,
			NormeVexWebServices service, ContactPhonesArrayAdapter listAdapter,
			Button loadMorePagesButton, ProgressBar progressBar,
			String searchFilter, int pageToLoad, int entriesPerPage) {
		
		this.activity = activity;
		this.service = service;
		this.listAdapter = listAdapter;
		this.searchFilter = searchFilter;
		this.pageToLoad = pageToLoad;
		this.entriesPerPage = entriesPerPage;
		this.loadMorePagesButton = loadMorePagesButton;
		this.loadingBar = progressBar;
		loadingBar.setIndeterminate(true);
		loadingBar.setVisibility(View.GONE);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		loadingBar.setVisibility(View.VISIBLE);
		
		loadMorePagesButton.setVisibility(View.GONE);
	}

	@Override
	protected List<Contact> doInBackground(Void... params) {
		String token = App.getInstance().getWebServicesToken(activity);
		return service.getContacts(token, searchFilter, pageToLoad,
				entriesPerPage);
	}

	@Override
	protected void onPostExecute(List<Contact> result) {
		super.onPostExecute(result);
		
		// A page shorter than entriesPerPage is treated as the last one: with 20 per page, 20
		// results show the button, while 12 or 0 hide it.
		if (result.isEmpty() || (result.size() < entriesPerPage))
			loadMorePagesButton.setVisibility(View.GONE);
		else
			loadMorePagesButton.setVisibility(View.VISIBLE);
		
		// The adapter holds phone numbers rather than contacts, so a contact with three numbers
		// adds three rows.
		for (Contact item : result) {
			for (PhoneNumber phoneNumber : item.getAllPhones()) 
				listAdapter.add(phoneNumber);
		}
		
		listAdapter.notifyDataSetChanged();

		loadingBar.setVisibility(View.GONE);
	}
	
	

}
