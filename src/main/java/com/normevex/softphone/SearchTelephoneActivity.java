/*
 * Lets the user pick one phone number from the PBX directory and hands it back to the activity
 * that opened this screen. It reuses the contact search layout and the same flow: debounced search
 * while typing, paged loading through LoadContactPhonesPage with a load-more footer, a reload of
 * the current filter on every resume, and a cleared list with any pending search dropped on pause.
 * Tapping a row puts the contact name and number into a result intent with RESULT_OK and closes
 * the screen.
 */
package com.normevex.softphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.normevex.softphone.asynctask.LoadContactPhonesPage;
import com.normevex.softphone.config.AccountConfig;
import com.normevex.softphone.params.PhoneNumber;
import com.normevex.softphone.view.ContactPhonesArrayAdapter;
import com.normevex.ws.NormeVexWebServices;
import com.normevex.ws.NormeVexWebServicesFactory;

import java.util.Timer;
import java.util.TimerTask;

public class SearchTelephoneActivity extends SherlockActivity implements TextWatcher {
	
    /**
     * Extra keys under which onReturnResult stores the picked contact name and phone number.
     */
    public static final String RESULT_NAME = "name";
    public static final String RESULT_PHONE = "phone";
	/**
	 * Request code passed by start; Android returns it with the result to the opening activity's
	 * onActivityResult.
	 */
	public static final int SEARCH_TELEPHONE = 8912;
	
	private TextView searchFilter;
	private ImageButton clearSearchFilter;
	private ListView contactsList;
	private Button loadMorePagesButton;
	private ContactPhonesArrayAdapter listAdapter;
	private NormeVexWebServices service;
	private ProgressBar searchProgress;
	private int currentPage;
	private Timer timer;
	private LoadContactPhonesPage loadPhonesTask;
	
	/**
	 * Takes an Activity because startActivityForResult belongs to Activity, and the result is
	 * delivered back to that same activity.
	 */
	public static void start(Activity context) {
		Intent startIntent = new Intent(context, SearchTelephoneActivity.class);
		context.startActivityForResult(startIntent, SEARCH_TELEPHONE);
    }
	
	@Override
	public void onCreate( Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_contacts);
		
		searchFilter = (TextView) findViewById(R.id.contactsSearchFilter);
		searchFilter.addTextChangedListener(this);
		clearSearchFilter = (ImageButton) findViewById(R.id.clearContactsSearchFilter);
		clearSearchFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchFilter.setText("");
			}
		});
		
		contactsList = (ListView) findViewById(R.id.contactsSearchResults);
		contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			    // user clicked on a phone number
			    // return it to the calling activity
			    App.getInstance().hapticVibration(SearchTelephoneActivity.this);
				// Only a footer is added, never a header, so the row position indexes the adapter
				// directly.
				onReturnResult(listAdapter.getItem(position));
			}
		});
		
		loadMorePagesButton = new Button(this);
		loadMorePagesButton.setText(getString(R.string.loadMoreContacts));
		loadMorePagesButton.setVisibility(View.GONE);
		loadMorePagesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			    // load new page of contacts
			    App.getInstance().hapticVibration(SearchTelephoneActivity.this);
				// Appends the next page: e.g. after page 1, one tap requests page 2 and keeps the
				// rows already shown.
				currentPage++;
				loadContactsPage(false);
			}
		});
		contactsList.addFooterView(loadMorePagesButton);
		
		listAdapter = new ContactPhonesArrayAdapter(this);
		contactsList.setAdapter(listAdapter);
		
		this.searchProgress = (ProgressBar) findViewById(R.id.loadingContactsProgress);
		
		this.timer = new Timer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		AccountConfig account = App.getInstance().getAccountConfig(this);
		// The stored index picks a Version constant by declaration order, so it must lie within
		// Version.values().
		NormeVexWebServicesFactory.Version pbxVersion = NormeVexWebServicesFactory.Version.values()[account.getPbxVersionIndex()];
		service = NormeVexWebServicesFactory.get(
				getApplicationContext(),
				pbxVersion,
				account.getPbxAddress());
		
		currentPage = 1;
		
		loadContactsPage(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		loadMorePagesButton.setVisibility(View.GONE);
		listAdapter.clear();
		// A pending search is dropped; the resume searches the filter again.
		timer.cancel();
	}
	
	private void loadContactsPage(boolean clearExisting) {
		String search = searchFilter.getText().toString();
		if (clearExisting) {
			listAdapter.clear();
			// A page still loading for the cleared list adds nothing to it.
			if (loadPhonesTask != null)
				loadPhonesTask.cancel(false);
		}
		loadMorePagesButton.setVisibility(View.GONE);
	    // An empty filter sends no request, so clearing the search leaves an empty list.
	    if (!search.isEmpty()) {
			loadPhonesTask = new LoadContactPhonesPage(this, service, listAdapter, loadMorePagesButton, searchProgress,
			        search, currentPage, App.ENTRIES_PER_PAGE);
			loadPhonesTask.execute();
	    }
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (timer != null) {
			// Dropping the task scheduled by the previous change means only the last change within
			// the delay starts a load.
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the Timer's own thread, and the reload touches views, so it is
				// posted to the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						currentPage = 1;
						loadContactsPage(true);
					}
				});
			}
		}, App.SEARCH_DELAY_IN_MILLIS);
	}
	
	/**
	 * Backing out without tapping a row never reaches here, so the caller then gets Android's
	 * default cancelled result with no extras.
	 */
	private void onReturnResult(PhoneNumber phoneNumber) {
		Intent result = new Intent();
        result.putExtra(RESULT_NAME, phoneNumber.getContactName());
        result.putExtra(RESULT_PHONE, phoneNumber.getPhoneNumber());
        setResult(Activity.RESULT_OK, result);
        finish();
    }

}
