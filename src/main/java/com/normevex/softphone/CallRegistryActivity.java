/*
 * Shows the account's call history page by page from the PBX web service, and tapping an entry
 * opens the dial pad with that number for recall. onResume builds the service client from the
 * account configuration, resets the page counter and starts a load. Each LoadCallRegistryPage task
 * advances the counter in the background, fetches one page and appends it on the UI thread. A
 * footer button loads the next page and is shown only after a full page; onPause and the refresh
 * item clear the list so loading starts again from page one.
 */
package com.normevex.softphone;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.normevex.softphone.config.AccountConfig;
import com.normevex.softphone.params.CallRegistryItem;
import com.normevex.softphone.view.CallRegistryItemsArrayAdapter;
import com.normevex.ws.NormeVexWebServices;
import com.normevex.ws.NormeVexWebServicesFactory;
import com.normevex.ws.NormeVexWebServicesFactory.Version;

import java.util.List;

public class CallRegistryActivity extends BaseActivity {
	private ListView callRegistry;
	private ProgressBar progress;
	private Button loadMorePagesButton;
	private ArrayAdapter<CallRegistryItem> listAdapter;
	/**
	 * Last page requested; it is reset to 0 before a fresh load and incremented before each fetch.
	 */
	private int currentPage;
	private NormeVexWebServices service;
	private String webServiceUsername;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_registry);

		callRegistry = (ListView) this.findViewById(R.id.callRegistryListView);
		callRegistry.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
			{
				App.getInstance().hapticVibration(CallRegistryActivity.this);
				CallRegistryItem item = (CallRegistryItem) callRegistry.getItemAtPosition(position);
				Intent recallIntent = new Intent(CallRegistryActivity.this, DialPadActivity.class);
				recallIntent.setAction(DialPadActivity.RECALL_ACTION);
				// The tapped entry's number reaches DialPadActivity through the recall action and
				// its number extra.
				recallIntent.putExtra(DialPadActivity.RECALL_NUMBER, item.getNumber());
				startActivity(recallIntent);
			}
		});

		loadMorePagesButton = new Button(this);
		loadMorePagesButton.setText(getString(R.string.loadMore));
		loadMorePagesButton.setVisibility(View.GONE);

		loadMorePagesButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				App.getInstance().hapticVibration(CallRegistryActivity.this);
				new LoadCallRegistryPage().execute();
			}
		});
		// The footer is added before setAdapter, which ListView requires on older Android
		// versions.
		callRegistry.addFooterView(loadMorePagesButton);
		listAdapter = new CallRegistryItemsArrayAdapter(this);
		callRegistry.setAdapter(listAdapter);

		progress = (ProgressBar) this.findViewById(R.id.loadingCallsProgress);

	}

	@Override
	protected void onResume() {
		super.onResume();
		App.getInstance().updateLastOpenedActivity(this);

		AccountConfig account = App.getInstance().getAccountConfig(this);
		// The stored index selects a Version by enum declaration order; an index out of range
		// throws here.
		Version pbxVersion = Version.values()[account.getPbxVersionIndex()];
		service = NormeVexWebServicesFactory.get(getApplicationContext(), pbxVersion, account.getPbxAddress());
		
		webServiceUsername = account.getUsername();
		currentPage = 0;
		// Every resume reloads from the first page, because onPause has already cleared the
		// adapter.
		new LoadCallRegistryPage().execute();

	}

	@Override
	protected void onPause() {
		super.onPause();
		loadMorePagesButton.setVisibility(View.GONE);
		// Clearing here keeps the next resume from appending a second copy of the entries.
		listAdapter.clear();
	}

	private class LoadCallRegistryPage extends AsyncTask<Void, Void, List<CallRegistryItem>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The footer button is hidden while a fetch runs, so it cannot start another load at
			// the same time.
			progress.setVisibility(View.VISIBLE);
			loadMorePagesButton.setVisibility(View.GONE);
		}

		@Override
		protected List<CallRegistryItem> doInBackground(Void... arg0) {
			// Example: after onResume sets 0, the first fetch asks for page 1 and the next footer
			// click asks for page 2.
			currentPage++;
			String token = App.getInstance().getWebServicesToken(CallRegistryActivity.this);
			// Pages hold ENTRIES_PER_PAGE entries; the same size is checked in onPostExecute.
			return service.getCalls(token, webServiceUsername, currentPage, App.ENTRIES_PER_PAGE);
		}

		@Override
		protected void onPostExecute(List<CallRegistryItem> result) {
			super.onPostExecute(result);

			// Call notifications are cleared once a page has arrived.
			App.getInstance().clearAllCallNotifications(CallRegistryActivity.this);
			
			// A full page suggests there may be more, so the button is shown; a shorter or
			// empty page hides it. A null result would throw here.
			if(!result.isEmpty() && result.size() >= App.ENTRIES_PER_PAGE){
				loadMorePagesButton.setVisibility(View.VISIBLE);
			}
			else{
				loadMorePagesButton.setVisibility(View.GONE);
			}

			// Entries are appended, so earlier pages stay in the list below the new ones.
			for(CallRegistryItem item : result) {
				listAdapter.add(item);
			}

			listAdapter.notifyDataSetChanged();
			progress.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.call_registry, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		
		if (item.getItemId() == R.id.action_refresh_call_registry) {

			// Same reset as onResume, but the service client built there is reused.
			currentPage = 0;
			loadMorePagesButton.setVisibility(View.GONE);
			listAdapter.clear();
			new LoadCallRegistryPage().execute();
		}
		return true;
	}
	

}
