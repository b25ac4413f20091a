/*
 * Loads one page of contacts matching a search filter from the web services and appends them to a
 * contact list adapter. The progress bar is made indeterminate and hidden at construction, shown
 * while the request runs, and hidden again after the rows are added. The load-more button is
 * hidden during the load. Page number and page size are fixed per instance, and an AsyncTask runs
 * only once, so each page takes a new task.
 */
package com.normevex.softphone.asynctask;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.normevex.softphone.App;
import com.normevex.softphone.params.Contact;
import com.normevex.softphone.view.ContactListArrayAdapter;
import com.normevex.ws.NormeVexWebServices;

import java.util.List;

public class LoadContactsPage extends AsyncTask<Void, Void, List<Contact>> {

	private final Activity activity;
	private final NormeVexWebServices service;
	private final ContactListArrayAdapter listAdapter;
	private final Button loadMorePagesButton;
	private final ProgressBar loadingBar;
	private final String searchFilter;
	private final int entriesPerPage;
	private final int pageToLoad;

	public LoadContactsPage(Activity activity, NormeVexWebServices service,
			ContactListArrayAdapter listAdapter, Button loadMorePagesButton,
			ProgressBar progressBar, String searchFilter, int pageToLoad,
			int entriesPerPage) {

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

		// Fewer results than entriesPerPage mean there is no further page: with 25 per page, 25
		// results show the load-more button, while 7 or 0 hide it.
		if (result.isEmpty() || (result.size() < entriesPerPage))
			loadMorePagesButton.setVisibility(View.GONE);
		else
			loadMorePagesButton.setVisibility(View.VISIBLE);

		for (Contact item : result)
			listAdapter.add(item);

		listAdapter.notifyDataSetChanged();

		loadingBar.setVisibility(View.GONE);
	}

}
