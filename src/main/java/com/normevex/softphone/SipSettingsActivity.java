/*
 * Edits the SIP override values (private id, password, realm, host and port) stored in the
 * SipAccountConfig that App provides. The fields are loaded on every resume and saved on every
 * pause, after which App connects the configured services, so leaving the screen applies the
 * changes. The action bar's up arrow navigates to SettingsActivity. A confirmed reset runs
 * ResetSipConfiguration in the background, shows its progress, and on success reloads the form
 * from the config.
 */
package com.normevex.softphone;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.normevex.softphone.asynctask.ResetSipConfiguration;
import com.normevex.softphone.config.SipAccountConfig;
import com.normevex.softphone.utils.Function;
import com.normevex.softphone.utils.Utility;

public class SipSettingsActivity extends SherlockActivity {

	private EditText sipPrivateId, sipPassword, sipRealm, sipHost, sipPort;
	private Button resetConfiguration;

	private ProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sip_settings);

		progress = new ProgressDialog(this);
		// registerUIlisteners also looks up the fields, and it must run before onResume calls
		// loadSettings on them.
		registerUIlisteners();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Every pause both saves and reconnects, including when the up arrow leaves the screen.
		saveAndApplySettings();
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadSettings();
		// Enables the up arrow that the android.R.id.home case handles.
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean status;

		App.getInstance().hapticVibration(this);

		switch (item.getItemId()) {

			case android.R.id.home:
				// Navigates up to the settings screen; that screen's onResume then reloads its own
				// form.
				NavUtils.navigateUpTo(this, new Intent(this, SettingsActivity.class));
				status = true;
				break;

			default:
				status = super.onOptionsItemSelected(item);

		}

		return status;

	}

	private void registerUIlisteners() {
		sipPrivateId = (EditText) findViewById(R.id.overrideSipPrivateID);
		sipPassword = (EditText) findViewById(R.id.overrideSipPassword);
		sipRealm = (EditText) findViewById(R.id.overrideSipRealm);
		sipHost = (EditText) findViewById(R.id.overrideSipHost);
		sipPort = (EditText) findViewById(R.id.overrideSipPort);
		resetConfiguration = (Button) findViewById(R.id.resetSipConfiguration);
		resetConfiguration.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App.getInstance().hapticVibration(SipSettingsActivity.this);
				onResetConfiguration();
			}
		});
	}

	private void loadSettings() {
		SipAccountConfig sip = App.getInstance().getSipAccountConfig(this);
		sipPrivateId.setText(sip.getPrivateId());
		sipPassword.setText(sip.getPassword());
		sipRealm.setText(sip.getRealm());
		sipHost.setText(sip.getHost());
		// The int port is shown as decimal text and is parsed back by getSipPort.
		sipPort.setText(Integer.toString(sip.getPort()));
	}

	private void saveSettings() {
		SipAccountConfig sip = App.getInstance().getSipAccountConfig(this);
		sip.setPrivateId(sipPrivateId.getText().toString().trim());
		sip.setPassword(sipPassword.getText().toString());
		sip.setRealm(sipRealm.getText().toString().trim());
		sip.setHost(sipHost.getText().toString().trim());
		sip.setPort(getSipPort());
		// The in-memory config is updated either way, but save is called only when isDefined
		// returns true.
		if (sip.isDefined())
			sip.save(this);
	}

	/**
	 * Text that is not a base-10 int, including empty text, falls back to DEFAULT_SIP_PORT. For
	 * example, "5070" gives 5070, while "50a" gives the default.
	 */
	private int getSipPort() {
		String port = sipPort.getText().toString().trim();
		int res = SipAccountConfig.DEFAULT_SIP_PORT;
		try {
			res = Integer.parseInt(port, 10);
		} catch(Exception e) {
			// ignore...
		}
		return res;
	}

	private void saveAndApplySettings() {
		saveSettings();
		App.getInstance().connectConfiguredServices(this);
	}

	private void onResetConfiguration() {
		// make a prompt pop up asking for confirmation
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getString(R.string.resetConfiguration));
		alert.setMessage(getString(R.string.resetSipConfigurationMessage));
		// Only the positive answer starts the background reset; the negative button does nothing.
		alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int whichButton) {
				progress.setTitle(R.string.loading);
				progress.setMessage(getString(R.string.loading_message));
				progress.show();
				new ResetSipConfiguration(new Function() {
					@Override
					public void doSomething(Object... params) {
						// The dialog is dismissed first whatever the outcome. The task passes its
						// Boolean outcome as the first parameter.
						progress.dismiss();
						Boolean result = (Boolean) params[0];
						if (result == Boolean.FALSE)
							Utility.showMessageDialog(SipSettingsActivity.this, R.string.errorWhileFetchingSipConfiguration);
						else {
							// On success the form is refilled from the config, so the restored
							// values show before the confirmation dialog.
							loadSettings();
							Utility.showMessageDialog(SipSettingsActivity.this, R.string.sipConfigurationRestored);
						}
					}
				}).execute();
			}
		});
		alert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int whichButton) {
				// Canceled.
			}
		});
		alert.show();
	}

}
