/*
 * Shows the saved automation items in a list; tapping one places a call to the item's number,
 * sends its DTMF digits and, if the item says so, hangs up. The items are loaded from
 * AutomationConfig in onResume and emptied in onPause, so the adapter, the context menu and the
 * click handler share the config of the current foreground period. Adding an item goes through a
 * dialog that receives that same config and adapter.
 */
package com.normevex.softphone;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.normevex.softphone.asynctask.MakeCallAndSendDTMF;
import com.normevex.softphone.config.AutomationConfig;
import com.normevex.softphone.contextmenu.AutomationItemsContextMenu;
import com.normevex.softphone.dialogs.AutomationItemDialog;
import com.normevex.softphone.params.AutomationItem;
import com.normevex.softphone.utils.Utility;
import com.normevex.softphone.view.AutomationItemsArrayAdapter;

import org.doubango.ngn.NgnEngine;

public class AutomationActivity extends BaseActivity {
	
	private ProgressBar progress;
	private AutomationItemsArrayAdapter listAdapter;
	private ListView automationItemsList;
	private AutomationConfig automationConfig;
	private AutomationItemsContextMenu contextMenu;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.automation);
		
		progress = (ProgressBar) findViewById(R.id.automationProgress);
		
		automationItemsList = (ListView) findViewById(R.id.automationItemsList);
		automationItemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				App.getInstance().hapticVibration(AutomationActivity.this);
				// The list position indexes straight into the config's items, which relies on the
				// adapter holding them in the same order, as onResume adds them.
				onAutomationItemClick(automationConfig.getItems().get(position));
			}
		});
		
		listAdapter = new AutomationItemsArrayAdapter(this);
		automationItemsList.setAdapter(listAdapter);
		// The config field is still null here; onResume hands the menu the loaded config through
		// updateConfig.
		contextMenu = new AutomationItemsContextMenu(this, automationConfig, listAdapter);
		contextMenu.applyTo(automationItemsList);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		App.getInstance().updateLastOpenedActivity(this);
		
		// Read afresh on every resume; the clearing in onPause keeps the adapter from holding each
		// item twice after a pause and resume.
		automationConfig = new AutomationConfig(this);
		for(AutomationItem item : automationConfig.getItems()) {
			listAdapter.add(item);
		}
		contextMenu.updateConfig(automationConfig);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		listAdapter.clear();
		automationConfig.getItems().clear();
		automationConfig = null;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
	    MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.automation, menu);
	    
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		
		if(item.getItemId() == R.id.action_add_automation) {
			onAddNewAutomation();
		}
		
		return true;
	}
	
	private void onAddNewAutomation() {
		new AutomationItemDialog(this, automationConfig, listAdapter, false, null).show();
	}
	
	private void onAutomationItemClick(AutomationItem automationItem) {
		// Checks SIP registration before network reachability, so an unregistered client reports
		// that first even when the network is also down.
		if(!NgnEngine.getInstance().getSipService().isRegistered()) {
			Utility.showMessageDialog(this, R.string.notRegistered);
		} else if(!App.getInstance().isNetworkAvailable()) {
			Utility.showMessageDialog(this, R.string.noInternetConnection);
		} else {
			MakeCallAndSendDTMF call = new MakeCallAndSendDTMF(automationItem.getNumberToCall(), 
					automationItem.getDtmfDigits(), automationItem.isHangUpCall(), progress);
			
			call.execute();
		}
	}
}
