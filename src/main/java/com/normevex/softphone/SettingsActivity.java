/*
 * Shows and edits the main account settings (username, password, PBX address, SIP and XMPP
 * registration flags, PBX version, own number and default call type), which are held in the
 * AccountConfig that App hands out. The form is filled from that config on create and resume. It
 * is written back on pause and before the SIP, XMPP or network-test screens open, so each of those
 * screens reads stored values. Every save also clears the cached web-services token and writes
 * fixed network options into the NGN configuration service. The save button checks the required
 * fields, then runs an asynchronous network test and starts service connection only when the
 * network is available; its progress dialog closes on no network or in onLoginResultReceived. A
 * confirmed reset clears all three account configs, blanks the form and stops all services.
 */
package com.normevex.softphone;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.normevex.softphone.config.AccountConfig;
import com.normevex.softphone.network.AsyncNetworkStatusTest;
import com.normevex.softphone.network.ConnectivityManager;
import com.normevex.softphone.services.ConnectionService;
import com.normevex.softphone.utils.CheckBoxPreference;
import com.normevex.softphone.utils.Utility;
import com.normevex.ws.LoginResponse;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.utils.NgnConfigurationEntry;

public class SettingsActivity extends BaseActivity {

	private EditText username, password, pbxAddress, myPhoneNumber;
	private CheckBoxPreference registerSip, registerXmpp;
	private Button sipSettingsButton, xmppSettingsButton, saveConfigButton, resetCredentialsButton,
			networkTestButton, systemSettingsButton;
	private Spinner pbxVersion, defaultCallType;

	/**
	 * Shown by onSaveButtonClick and dismissed either in its no-network branch or in
	 * onLoginResultReceived.
	 */
	private ProgressDialog progress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		username = (EditText) findViewById(R.id.loginUsername);
		password = (EditText) findViewById(R.id.loginPassword);
		pbxAddress = (EditText) findViewById(R.id.loginPBXaddress);
		registerSip = (CheckBoxPreference) findViewById(R.id.sipCheck);
		registerXmpp = (CheckBoxPreference) findViewById(R.id.xmppCheck);
		registerSip.setTitle(getString(R.string.sipCheck));
		registerSip.setDescription(getString(R.string.sipCheckDescription));
		registerXmpp.setTitle(getString(R.string.xmppCheck));
		registerXmpp.setDescription(getString(R.string.xmppCheckDescription));
		sipSettingsButton = (Button) findViewById(R.id.sipSettingsButton);
		xmppSettingsButton = (Button) findViewById(R.id.xmppSettingsButton);
		resetCredentialsButton = (Button) findViewById(R.id.resetCredentialsButton);
		saveConfigButton = (Button) findViewById(R.id.saveConfigurationButton);
		pbxVersion = (Spinner) findViewById(R.id.pbxVersionSpinner);
		networkTestButton = (Button) findViewById(R.id.networkTestButton);
		systemSettingsButton = (Button) findViewById(R.id.systemSettingsButton);
		myPhoneNumber = (EditText) findViewById(R.id.myNumber);
		defaultCallType = (Spinner) findViewById(R.id.callTypeSpinner);

		progress = new ProgressDialog(this);
		// The listeners only run after a click, so registering them before the form is filled is
		// harmless.
		registerUIlisteners();
		// onResume runs right after onCreate and loads again, so the form is filled twice on first
		// start.
		loadSettings();
	}

	private void registerUIlisteners() {
		sipSettingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App.getInstance().hapticVibration(SettingsActivity.this);
				// One non-empty field is enough to open the screen. Saving first lets the next
				// screen read the current values from the stored config.
				if (userHasProvidedAccountDetails()) {
					saveSettings();
					Intent intent = new Intent(SettingsActivity.this, SipSettingsActivity.class);
					startActivity(intent);
				}
			}
		});
		xmppSettingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App.getInstance().hapticVibration(SettingsActivity.this);
				// Same guard and save as the SIP button.
				if (userHasProvidedAccountDetails()) {
					saveSettings();
					Intent intent = new Intent(SettingsActivity.this, JabberSettingsActivity.class);
					startActivity(intent);
				}
			}
		});
		networkTestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App.getInstance().hapticVibration(SettingsActivity.this);
				// Same guard and save as the SIP button.
				if (userHasProvidedAccountDetails()) {
					saveSettings();
					Intent intent = new Intent(SettingsActivity.this, NetworkTestActivity.class);
					startActivity(intent);
				}
			}
		});
		resetCredentialsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App.getInstance().hapticVibration(SettingsActivity.this);
				onResetCredentialsButtonClick(v);
			}
		});
		saveConfigButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App.getInstance().hapticVibration(SettingsActivity.this);
				onSaveButtonClick(v);
			}
		});
		// There is no field check or explicit save here; onPause still saves the form when the new
		// screen covers this one.
		systemSettingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App.getInstance().hapticVibration(SettingsActivity.this);
				Intent intent = new Intent(SettingsActivity.this, MultimediaSettingsActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Spinners are restored by position, so the stored indexes depend on the order of the spinner
	 * entries.
	 */
	private void loadSettings() {
		AccountConfig account = App.getInstance().getAccountConfig(this);
		username.setText(account.getUsername());
		password.setText(account.getPassword());
		pbxAddress.setText(account.getPbxAddress());
		registerSip.setChecked(account.isRegisterSip());
		registerXmpp.setChecked(account.isRegisterXmpp());
		pbxVersion.setSelection(account.getPbxVersionIndex());
		myPhoneNumber.setText(account.getMyPhoneNumber());
		defaultCallType.setSelection(account.getDefaultCallTypeIndex());
	}

	private void saveSettings() {
		AccountConfig account = App.getInstance().getAccountConfig(this);
		// Username, address and number are trimmed, but the password is stored as typed.
		account.setUsername(username.getText().toString().trim());
		account.setPassword(password.getText().toString());
		account.setPbxAddress(getPBXurl());
		account.setRegisterSip(registerSip.isChecked());
		account.setRegisterXmpp(registerXmpp.isChecked());
		account.setPbxVersionIndex(pbxVersion.getSelectedItemPosition());
		account.setMyPhoneNumber(myPhoneNumber.getText().toString().trim());
		account.setDefaultCallTypeIndex(defaultCallType.getSelectedItemPosition());
		account.save(this);
		// Saved credentials log in anew: the cached token may belong to the account before.
		App.getInstance().setWebServicesToken(new LoginResponse(false, "", 0));
		
		// These network options are written on every save whatever the form holds: IPv4, UDP, 3G
		// and Wi-Fi on, early IMS off. commit then persists them.
		INgnConfigurationService config = NgnEngine.getInstance().getConfigurationService();
		config.putString(NgnConfigurationEntry.NETWORK_IP_VERSION, "ipv4");
		config.putBoolean(NgnConfigurationEntry.NETWORK_USE_3G, true);
		config.putBoolean(NgnConfigurationEntry.NETWORK_USE_WIFI, true);
		config.putString(NgnConfigurationEntry.NETWORK_TRANSPORT, "udp");
		config.putBoolean(NgnConfigurationEntry.NETWORK_USE_EARLY_IMS, false);
		config.commit();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause keeps edits without the save button, and it also clears the token
		// each time.
		saveSettings();
	}

	@Override
	protected void onResume() {
		super.onResume();
		App.getInstance().updateLastOpenedActivity(this);
		// Reloads from the stored config each time the screen comes back to the foreground.
		loadSettings();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu and item handlers call super and always report the event as handled.
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		return true;
	}

	/**
	 * Checks username, password and address in that order and reports only the first empty one, by
	 * focusing it and showing a toast. Username and address count as empty when they hold only
	 * whitespace; the password is not trimmed, so a password of spaces passes.
	 */
	private boolean checkUserInput() {
		boolean res = false; // becomes true if no field is empty
		Toast message = null;
		EditText toFocus = null;
		if (username.getText().toString().trim().length() == 0) {
			message = Toast.makeText(this, R.string.insert_username, Toast.LENGTH_SHORT);
			toFocus = username;
		} else if (password.getText().length() == 0) {
			message = Toast.makeText(this, R.string.insert_password, Toast.LENGTH_SHORT);
			toFocus = password;
		} else if (pbxAddress.getText().toString().trim().length() == 0) {
			message = Toast.makeText(this, R.string.insert_domain, Toast.LENGTH_SHORT);
			toFocus = pbxAddress;
		}
		if (message != null) {
			toFocus.requestFocus();
			message.show();
		} else {
			res = true;
		}
		return res;
	}

	private String getPBXurl() {
		String pbxURL = pbxAddress.getText().toString().trim();
		if (pbxURL.startsWith("http://"))
			pbxURL = pbxURL.replace("http://", "");
		else if (pbxURL.startsWith("https://"))
			pbxURL = pbxURL.replace("https://", "");
		return pbxURL;
	}

	/**
	 * Looser than checkUserInput: any one non-empty field passes. When all three are empty, it
	 * shows a dialog and returns false.
	 */
	private boolean userHasProvidedAccountDetails() {
		boolean res = false; // becomes true if at least 1 field is filled
		if (username.getText().toString().trim().length() > 0 || password.getText().length() > 0
				|| pbxAddress.getText().toString().trim().length() > 0)
			res = true;
		if (!res)
			Utility.showMessageDialog(this, R.string.advancedSettingsRequirements);
		return res;
	}

	/**
	 * The reset runs only on the positive answer; the negative button just closes the prompt.
	 */
	private void onResetCredentialsButtonClick(View view) {
		// make a prompt pop up asking for confirmation
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getString(R.string.reset));
		alert.setMessage(getString(R.string.resetInfo));
		alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int whichButton) {
				resetSettingsAndShutdownAllServices();
			}
		});
		alert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int whichButton) {
				// Canceled.
			}
		});
		alert.show();
	}

	/**
	 * The form is blanked as well, because onPause saves the form into the config and would
	 * otherwise write the old values back. Services are stopped last.
	 */
	private void resetSettingsAndShutdownAllServices() {
		App.getInstance().getAccountConfig(this).reset(this);
		App.getInstance().getSipAccountConfig(this).reset(this);
		App.getInstance().getXmppAccountConfig(this).reset(this);
		username.setText("");
		password.setText("");
		pbxAddress.setText("");
		registerSip.setChecked(false);
		registerXmpp.setChecked(false);
		myPhoneNumber.setText("");
		defaultCallType.setSelection(0);
		App.getInstance().stopAllServices(this);
	}

	private void onSaveButtonClick(View view) {
		// On a failed check, checkUserInput has already shown a toast, and nothing is saved or
		// tested.
		if (checkUserInput()) {
			progress.setTitle(R.string.loading);
			progress.setMessage(getString(R.string.loading_message));
			progress.show();
			// Saving before the network test stores the config before any connection is started.
			saveSettings();
			new AsyncNetworkStatusTest(new AsyncNetworkStatusTest.Callback() {
				@Override
				public void onResult(ConnectivityManager.NetworkStatus result) {
					// The result is stored in App first, and availability is then read back from
					// App.
					App.getInstance().setNetworkStatus(result);
					// On success the dialog stays open until onLoginResultReceived dismisses it.
					if (App.getInstance().isNetworkAvailable())
						ConnectionService.connectServices();
					else {
						progress.dismiss();
						Utility.showNoInternetConnectionDialog(SettingsActivity.this);
					}
				}
			}).execute();
		}
	}

	@Override
	protected void onLoginResultReceived(int code) {
		super.onLoginResultReceived(code);
		progress.dismiss();
	}
}
