/*
 * Edits the XMPP account settings held in App's XmppAccountConfig. Each onResume copies the config
 * into the fields and sliders, and each onPause writes them back, saving the config only if it is
 * defined. The pause then logs XmppService out and asks App to reconnect the configured services,
 * so every exit from this screen restarts the connection. Priority is either one absolute slider
 * or five per-presence sliders, and the priorityByStatus checkbox enables one side while disabling
 * the other. This class listens to all six sliders and turns each change into its label text.
 */
package com.normevex.softphone;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.normevex.softphone.config.XmppAccountConfig;
import com.normevex.softphone.params.XmppUser;
import com.normevex.softphone.services.XmppService;
import com.normevex.softphone.utils.CheckBoxPreference;

public class JabberSettingsActivity extends SherlockActivity implements SeekBar.OnSeekBarChangeListener{

	private EditText xmppAccount;
	private EditText xmppPassword;
	private EditText xmppResource;
	private EditText xmppServer;
	private EditText xmppPort;
	private CheckBoxPreference loadAvatars;
	private TextView priorityLabel;
	private SeekBar priority;
	private TextView availablePriorityLabel;
	private SeekBar availablePriority;
	private TextView chatPriorityLabel;
	private SeekBar chatPriority;
	private TextView awayPriorityLabel;
	private SeekBar awayPriority;
	private TextView extendedAwayPriorityLabel;
	private SeekBar extendedAwayPriority;
	private TextView doNotDisturbPriorityLabel;
	private SeekBar doNotDisturbPriority;
	private CheckBoxPreference priorityByStatus;

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jabber_settings);
		// Binds the views as well as the listeners; it must run before loadSettings, which
		// onResume calls after onCreate.
		registerUIlisteners();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on pause means that leaving by any route, including Up or Back, applies the
		// edits.
		saveAndApplySettings();
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadSettings();
		// Enables the home item, which onOptionsItemSelected maps to navigating up to
		// SettingsActivity.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Vibrates for every item, including those passed on to the superclass.
		App.getInstance().hapticVibration(this);
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpTo(this, new Intent(this, SettingsActivity.class));
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private void registerUIlisteners() {
		xmppAccount = (EditText) findViewById(R.id.overrideXmppAccount);
		xmppPassword = (EditText) findViewById(R.id.overrideXmppPassword);
		xmppResource = (EditText) findViewById(R.id.xmppResource);
		xmppServer = (EditText) findViewById(R.id.xmppHostAddress);
		xmppPort = (EditText) findViewById(R.id.xmppHostPort);
		
		loadAvatars = (CheckBoxPreference) findViewById(R.id.loadAvatars);
		loadAvatars.setTitle(getString(R.string.loadAvatars));
		loadAvatars.setDescription(getString(R.string.loadAvatarsDescription));
		priorityLabel = (TextView) findViewById(R.id.priorityTextView);
		priority = (SeekBar) findViewById(R.id.priorityLevel);
		// This activity is the listener for every slider, so onProgressChanged must tell the six
		// apart by identity.
		priority.setOnSeekBarChangeListener(this);
		availablePriorityLabel = (TextView) findViewById(R.id.priorityAvailableTextView);
		availablePriority = (SeekBar) findViewById(R.id.availablePriorityLevel);
		availablePriority.setOnSeekBarChangeListener(this);
		chatPriorityLabel = (TextView) findViewById(R.id.priorityChatTextView);
		chatPriority = (SeekBar) findViewById(R.id.chatPriorityLevel);
		chatPriority.setOnSeekBarChangeListener(this);
		awayPriorityLabel = (TextView) findViewById(R.id.priorityAwayTextView);
		awayPriority = (SeekBar) findViewById(R.id.awayPriorityLevel);
		awayPriority.setOnSeekBarChangeListener(this);
		extendedAwayPriorityLabel = (TextView) findViewById(R.id.priorityExtendedAwayTextView);
		extendedAwayPriority = (SeekBar) findViewById(R.id.extendedAwayPriorityLevel);
		extendedAwayPriority.setOnSeekBarChangeListener(this);
		doNotDisturbPriorityLabel = (TextView) findViewById(R.id.priorityDoNotDisturbTextView);
		doNotDisturbPriority = (SeekBar) findViewById(R.id.doNotDisturbPriorityLevel);
		doNotDisturbPriority.setOnSeekBarChangeListener(this);
		priorityByStatus = (CheckBoxPreference) findViewById(R.id.priorityByStatus);
		priorityByStatus.setTitle(getString(R.string.setXmppPriorityByStatus));
		priorityByStatus.setDescription(getString(R.string.setXmppPriorityByStatusDescription));
	
		// Toggles which priority sliders are enabled, using the checkbox state read at click time;
		// the state is not saved until onPause.
		priorityByStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPriorityByStatusClick(priorityByStatus.isChecked());
			}
		});
	}

	private void loadSettings() {
		XmppAccountConfig xmppConfig = App.getInstance().getXmppAccountConfig(this);
		xmppAccount.setText(xmppConfig.getAccount());
		xmppPassword.setText(xmppConfig.getPassword());
		xmppResource.setText(xmppConfig.getResourceName());
		
		loadAvatars.setChecked(xmppConfig.isLoadAvatars());
		// setProgress fires onProgressChanged only when the value changes, so the labels are set
		// once more below for values equal to the slider's start.
		priority.setProgress(xmppConfig.getAbsolutePriority());
		priorityByStatus.setChecked(xmppConfig.isUsePriorityByStatus());
		availablePriority.setProgress(xmppConfig.getPriorityByStatus(XmppUser.PresenceStatus.AVAILABLE));
		chatPriority.setProgress(xmppConfig.getPriorityByStatus(XmppUser.PresenceStatus.CHAT));
		awayPriority.setProgress(xmppConfig.getPriorityByStatus(XmppUser.PresenceStatus.AWAY));
		extendedAwayPriority.setProgress(xmppConfig.getPriorityByStatus(XmppUser.PresenceStatus.EXTENDED_AWAY));
		doNotDisturbPriority.setProgress(xmppConfig.getPriorityByStatus(XmppUser.PresenceStatus.DO_NOT_DISTURB));
		for (SeekBar slider : new SeekBar[] { priority, availablePriority, chatPriority, awayPriority, extendedAwayPriority, doNotDisturbPriority }) {
			onProgressChanged(slider, slider.getProgress(), false);
		}
		// Applies the stored flag to the sliders' enabled state, since no click has happened yet.
		onPriorityByStatusClick(xmppConfig.isUsePriorityByStatus());
		xmppServer.setText(xmppConfig.getServer());
		// A port of 0 or below, which is what getXmppPort returns for blank input, is shown as an
		// empty field rather than as 0.
		if (xmppConfig.getPort() > 0) {
			xmppPort.setText(Integer.toString(xmppConfig.getPort()));
		} else {
			xmppPort.setText("");
		}
	}
	
	private int getXmppPort() {
		// Blank or non-numeric text yields 0. For example, " 5222 " is trimmed and gives 5222,
		// while "abc" gives 0, which loadSettings then shows as blank.
		String stringPort = xmppPort.getText().toString().trim();
		
		int port = 0;
		try {
			port = Integer.parseInt(stringPort, 10);
		} catch(Exception e){
		}
		return port;
	}

	private void saveSettings() {
		XmppAccountConfig xmppConfig = App.getInstance().getXmppAccountConfig(this);
		// Account and server are trimmed; the password and resource name are stored exactly as
		// typed.
		xmppConfig.setAccount(xmppAccount.getText().toString().trim());
		xmppConfig.setPassword(xmppPassword.getText().toString());
		xmppConfig.setResourceName(xmppResource.getText().toString());
		
		xmppConfig.setLoadAvatars(loadAvatars.isChecked());
		xmppConfig.setAbsolutePriority(priority.getProgress());
		xmppConfig.setUsePriorityByStatus(priorityByStatus.isChecked());
		xmppConfig.setAvailablePriority(availablePriority.getProgress());
		xmppConfig.setChatPriority(chatPriority.getProgress());
		xmppConfig.setAwayPriority(awayPriority.getProgress());
		xmppConfig.setExtendedAwayPriority(extendedAwayPriority.getProgress());
		xmppConfig.setDoNotDisturbPriority(doNotDisturbPriority.getProgress());
		xmppConfig.setServer(xmppServer.getText().toString().trim());
		xmppConfig.setPort(getXmppPort());

		// An undefined config is not saved, but the logout and reconnect in saveAndApplySettings
		// still run.
		if (xmppConfig.isDefined()) {
			xmppConfig.save(this);
		}
	}

	private void saveAndApplySettings() {
		saveSettings();
		// Logout comes before reconnect, so the services start again from the config as it now
		// stands.
		XmppService.logout();
		App.getInstance().connectConfiguredServices(this);
	}
	
	private void onPriorityByStatusClick(boolean priorityByStatusChecked) {
		// The absolute slider and the five status sliders are always in opposite enabled states.
		priority.setEnabled(!priorityByStatusChecked);
		availablePriority.setEnabled(priorityByStatusChecked);
		chatPriority.setEnabled(priorityByStatusChecked);
		awayPriority.setEnabled(priorityByStatusChecked);
		extendedAwayPriority.setEnabled(priorityByStatusChecked);
		doNotDisturbPriority.setEnabled(priorityByStatusChecked);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Each label becomes its localized name plus the value in parentheses; for example,
		// progress 5 on awayPriority gives the away string followed by " (5)".
		if (seekBar == priority) {
			priorityLabel.setText(getString(R.string.setXmppPriority) + " (" + progress + ")");
		} else if (seekBar == availablePriority) {
			availablePriorityLabel.setText(getString(R.string.available) + " (" + progress + ")");
		} else if (seekBar == chatPriority) {
			chatPriorityLabel.setText(getString(R.string.freeToChat) + " (" + progress + ")");
		} else if (seekBar == awayPriority) {
			awayPriorityLabel.setText(getString(R.string.away) + " (" + progress + ")");
		} else if (seekBar == extendedAwayPriority) {
			extendedAwayPriorityLabel.setText(getString(R.string.extendedAway) + " (" + progress + ")");
		} else if (seekBar == doNotDisturbPriority) {
			doNotDisturbPriorityLabel.setText(getString(R.string.dnd) + " (" + progress + ")");
		}
	}

	/**
	 * Touch start and stop need no handling, since the labels update in onProgressChanged.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
