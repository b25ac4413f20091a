/*
 * Searches the PBX contact directory through the web service as the user types and lists the
 * results page by page. A Timer debounces typing: after App.SEARCH_DELAY_IN_MILLIS with no change
 * it goes back to page 1 and reloads on the UI thread. The footer button instead moves to the next
 * page and appends its results. Each load runs in a LoadContactsPage task, and the latest task is
 * kept so that a fresh search can cancel it. onResume rebuilds the web service client and reruns
 * the search, while onPause empties the list.
 */
package com.normevex.softphone;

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

import com.normevex.softphone.asynctask.LoadContactsPage;
import com.normevex.softphone.config.AccountConfig;
import com.normevex.softphone.params.Contact;
import com.normevex.softphone.view.ContactListArrayAdapter;
import com.normevex.ws.NormeVexWebServices;
import com.normevex.ws.NormeVexWebServicesFactory;

import java.util.Timer;
import java.util.TimerTask;

public class SearchContactsActivity extends BaseActivity implements TextWatcher {

    private TextView searchFilter;
    private ImageButton clearSearchFilter;
    private ListView contactsList;
    private Button loadMorePagesButton;
    
    private ContactListArrayAdapter listAdapter;

    private NormeVexWebServices service;
    private ProgressBar searchProgress;
    
    /**
     * Page number sent with each request; it is reset to 1 for every fresh search and raised only
     * by the load-more button.
     */
    private int currentPage;
    
    /**
     * Replaced on each text change, because a cancelled java.util.Timer cannot schedule further
     * tasks.
     */
    private Timer timer;
    /**
     * The most recent page request, kept so that a fresh search can cancel it.
     */
    private LoadContactsPage loadContactsTask;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_contacts);
        
        searchFilter = (TextView) findViewById(R.id.contactsSearchFilter);
        searchFilter.addTextChangedListener(this);
        clearSearchFilter = (ImageButton) findViewById(R.id.clearContactsSearchFilter);
        clearSearchFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged, so after the delay the list is emptied
                // and no request is made for the empty filter.
                searchFilter.setText("");
            }
        });
        
        contactsList = (ListView) findViewById(R.id.contactsSearchResults);
        
        contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // user clicked on a contact
                // open the activity with the same data of selected contact
                App.getInstance().hapticVibration(SearchContactsActivity.this);
                // The contact reaches ContactDetailsActivity through App's shared state, not
                // through intent extras.
                Contact selectedContact = (Contact) contactsList.getItemAtPosition(position);
                App.getInstance().setContactToView(selectedContact);
                Intent detailsIntent = new Intent(SearchContactsActivity.this, ContactDetailsActivity.class);
                startActivity(detailsIntent);
            }
        });
        
        // Built in code and added as a list footer so it sits below the last result; it starts
        // hidden, and every load hides it again before requesting.
        loadMorePagesButton = new Button(this);
        loadMorePagesButton.setText(getString(R.string.loadMoreContacts));
        loadMorePagesButton.setVisibility(View.GONE);
        loadMorePagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // load new page of contacts
                App.getInstance().hapticVibration(SearchContactsActivity.this);
                // Appends the next page: e.g. after page 1, one tap requests page 2 with
                // clearExisting false, so the rows of page 1 stay.
                currentPage++;
                loadContactsPage(false);
            }
        });
        contactsList.addFooterView(loadMorePagesButton);
        
        listAdapter = new ContactListArrayAdapter(this);
        contactsList.setAdapter(listAdapter);
        
        this.searchProgress = (ProgressBar) findViewById(R.id.loadingContactsProgress);
        
        this.timer = new Timer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        App.getInstance().updateLastOpenedActivity(this);
        
        AccountConfig account = App.getInstance().getAccountConfig(this);
        // The stored index picks a Version constant by declaration order, so it must lie within
        // Version.values().
        NormeVexWebServicesFactory.Version pbxVersion = NormeVexWebServicesFactory.Version.values()[account.getPbxVersionIndex()];
        service = NormeVexWebServicesFactory
                .get(getApplicationContext(), pbxVersion, account.getPbxAddress());
        
        // onResume loads at once, without the debounce delay, using whatever text the filter
        // already holds.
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
    
    /**
     * With clearExisting true it starts a new result set; with false it appends the current page.
     * An empty filter sends no request and leaves the list as it is, which is empty if it was just
     * cleared.
     */
    private void loadContactsPage(boolean clearExisting) {
        
        String search = searchFilter.getText().toString();
        
        if (clearExisting) {
            listAdapter.clear();
            // A page still loading for the cleared list adds nothing to it.
            if (loadContactsTask != null)
                loadContactsTask.cancel(false);
        }

        loadMorePagesButton.setVisibility(View.GONE);
        
        if (!search.isEmpty()) {
            loadContactsTask = new LoadContactsPage(this, 
                                                                 service, 
                                                                 listAdapter, 
                                                                 loadMorePagesButton, 
                                                                 searchProgress,
                                                                 search, 
                                                                 currentPage,
                                                                 App.ENTRIES_PER_PAGE);
            loadContactsTask.execute();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // we are not interested on this event
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // we are not interested on this event
    }

    @Override
    public void afterTextChanged(Editable s) {
        
        if (timer != null) {
            // Dropping the task scheduled by the previous change means only the last change within
            // the delay starts a load; e.g. three letters typed quickly give one request.
            timer.cancel();
        }
        
        timer = new Timer();
        
        timer.schedule(new TimerTask() {
            
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, and the reload touches views and the
                // adapter, so it is posted to the UI thread.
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

}
