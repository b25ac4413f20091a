package com.normevex.softphone;

import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.normevex.softphone.asynctask.MakeCallbackCall;
import com.normevex.softphone.config.AccountConfig;
import com.normevex.softphone.config.SipAccountConfig;
import com.normevex.softphone.utils.CustomEditText;
import com.normevex.softphone.utils.Logger;
import com.normevex.softphone.utils.Utility;

import org.doubango.ngn.NgnEngine;

/**
 * Activity to dial phone numbers. Depending on the account call type the
 * number is called through the SIP protocol or through a callback
 */
public class DialPadActivity extends BaseSipActivity {
	/**
	 * This intent action and extra are used by ContactDetailsActivity to dial a number picked from
	 * a contact.
	 */
	public static final String RECALL_ACTION = "com.normevex.softphone.recall";
	public static final String RECALL_NUMBER = "recallNumber";
	private TextView voipStatusView;

	private CustomEditText dialedNumber;
	private ImageButton call;
	private boolean useVideo = false;
	private ToneGenerator toneGenerator;
	protected static final String LOG_PREFIX = "DialPadActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialpad_buttons);

		voipStatusView = (TextView) findViewById(R.id.voipStatus);
		dialedNumber = (CustomEditText) findViewById(R.id.dialedNumber);

		registerUIlisteners();

		// The launching intent goes through the same path as later intents, so a call intent also
		// dials on first start; a screen made again (e.g. rotated) does not dial it twice.
		if (getIntent() != null && savedInstanceState == null)
			onNewIntent(getIntent());
	}

	private void setAppTitle() {

		// Set the title with the username (if defined)
		SipAccountConfig account = App.getInstance().getSipAccountConfig(this);

		if (account.isDefined()) {
			setTitle(getString(R.string.dialpad_menu) + " ("
					+ account.getPrivateId() + ")");
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// A tone generator is made on each resume and released in onPause, so it exists only while
		// the dial pad is in front.
		toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);

		App.getInstance().updateLastOpenedActivity(this);

		setAppTitle();

		// The shown state is updated here because changes may have happened while the activity was
		// paused.
		if (NgnEngine.getInstance().getSipService().isRegistered()) {
			onSipRegistered();
		} else {
			onSipUnregistered();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		toneGenerator.release();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (intent != null) {
			String action = intent.getAction();

			if (action != null) {

				// Received a privileged call (from android) or from other
				// application
				if (action.equals("android.intent.action.CALL_PRIVILEGED")
						|| action.equals(Intent.ACTION_CALL)) {

					Uri data = intent.getData();

					// VoIP number
					if (data != null && "tel".equals(data.getScheme())) {
						String number = PhoneNumberUtils.getNumberFromIntent(
								intent, this);

						if (number != null) {
							// Digits, "+", "*" and "#" are kept, e.g. "+39 06-123" becomes
							// "+3906123".
							dialedNumber.setText(number.replaceAll("[^0-9+*#]+", ""));
							// A call intent dials at once, with the same checks as a tap on the
							// call button.
							onCallButtonClick();
						}
					}

				}
				// Called through the contact details
				else if (action.equals(RECALL_ACTION)) {

					String number = intent.getStringExtra(RECALL_NUMBER);

					if (number != null) {
						// The number from contact details gets the same cleanup before dialing.
						dialedNumber.setText(number.replaceAll("[^0-9+*#]+", ""));
						onCallButtonClick();
					}
				}

			}

		}
	}

	@Override
	protected void onSipUnregistered() {
		voipStatusView.setText(getString(R.string.sipUnregistered));
		voipStatusView.setTextColor(Color.RED);
	}

	@Override
	protected void onSipRegistering() {
		voipStatusView.setText(getString(R.string.sipRegistering));
		voipStatusView.setTextColor(Color.DKGRAY);
	}

	@Override
	protected void onSipRegistered() {
		voipStatusView.setText(getString(R.string.sipRegistered));
		voipStatusView.setTextColor(Color.parseColor("#009900"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		return true;
	}

	private void onVideoToggleButtonClick(ImageButton videoToggle) {

		Toast message;

		// Deactivate video
		if (useVideo) {
			useVideo = false;
			videoToggle
					.setBackgroundResource(R.drawable.btn_default_normal_holo_dark);
			message = Toast.makeText(DialPadActivity.this,
					R.string.videoDisabled, Toast.LENGTH_SHORT);
		}
		// Enable video
		else {
			useVideo = true;
			videoToggle
					.setBackgroundResource(R.drawable.btn_default_pressed_holo_dark);
			message = Toast.makeText(DialPadActivity.this,
					R.string.videoEnabled, Toast.LENGTH_SHORT);
		}

		message.show();
	}

	private void makeCall(String dialedNumber) {

		try {
			long sessionId = Utility.makeSIPcall(dialedNumber, useVideo);

			Intent callActivityIntent = new Intent(this, CallActivity.class);
			callActivityIntent.putExtra(SESSION_ID, sessionId);

			// Open CallActivity
			startActivity(callActivityIntent);

			// The number is cleared only after the call screen has started. If anything throws, it
			// stays so the user can try again.
			this.dialedNumber.setText("");
		} catch (Exception e) {
			Logger.error(LOG_PREFIX, e.getLocalizedMessage(), e);
		}

	}

	private void setDialerTextButton(int id, String num, String text) {
		View buttonView = findViewById(id);
		((TextView) buttonView.findViewById(R.id.dialpadButtonNumber))
				.setText(num);
		((TextView) buttonView.findViewById(R.id.dialpadButtonText))
				.setText(text);
	}

	/**
	 * Set the click listeners for the buttons
	 */
	private void registerUIlisteners() {
		call = (ImageButton) findViewById(R.id.dialPadCallButton);
		final ImageButton delete = (ImageButton) findViewById(R.id.dialPadDeleteButton);
		final ImageButton toggleVideo = (ImageButton) findViewById(R.id.dialPadVideoToggle);
		// A null key listener stops the soft keyboard from typing, so the number is changed only
		// by the dial pad buttons.
		dialedNumber.setKeyListener(null);

		setDialerTextButton(R.id.view_dialer_buttons_1, "1", "");
		setDialerTextButton(R.id.view_dialer_buttons_2, "2", "ABC");
		setDialerTextButton(R.id.view_dialer_buttons_3, "3", "DEF");
		setDialerTextButton(R.id.view_dialer_buttons_4, "4", "GHI");
		setDialerTextButton(R.id.view_dialer_buttons_5, "5", "JKL");
		setDialerTextButton(R.id.view_dialer_buttons_6, "6", "MNO");
		setDialerTextButton(R.id.view_dialer_buttons_7, "7", "PQRS");
		setDialerTextButton(R.id.view_dialer_buttons_8, "8", "TUV");
		setDialerTextButton(R.id.view_dialer_buttons_9, "9", "WXYZ");
		// Only the label shows "+" on 0. A tap appends "0", and there is no long-press handler to
		// add "+".
		setDialerTextButton(R.id.view_dialer_buttons_0, "0", "+");
		setDialerTextButton(R.id.view_dialer_buttons_asterisk, "*", "");
		setDialerTextButton(R.id.view_dialer_buttons_hash, "#", "");

		registerDialPadOnButtonClickListener(R.id.view_dialer_buttons_1, 1);
		registerDialPadOnButtonClickListener(R.id.view_dialer_buttons_2, 2);
		registerDialPadOnButtonClickListener(R.id.view_dialer_buttons_3, 3);
		registerDialPadOnButtonClickListener(R.id.view_dialer_buttons_4, 4);
		registerDialPadOnButtonClickListener(R.id.view_dialer_buttons_5, 5);
		registerDialPadOnButtonClickListener(R.id.view_dialer_buttons_6, 6);
		registerDialPadOnButtonClickListener(R.id.view_dialer_buttons_7, 7);
		registerDialPadOnButtonClickListener(R.id.view_dialer_buttons_8, 8);
		registerDialPadOnButtonClickListener(R.id.view_dialer_buttons_9, 9);
		registerDialPadOnButtonClickListener(R.id.view_dialer_buttons_0, 0);
		// Codes 10 and 11 are both used as the tone index and as the marker for "*" and "#" in the
		// click handler.
		registerDialPadOnButtonClickListener(R.id.view_dialer_buttons_asterisk,
				10);
		registerDialPadOnButtonClickListener(R.id.view_dialer_buttons_hash, 11);

		call.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				App.getInstance().hapticVibration(DialPadActivity.this);
				onCallButtonClick();
			}
		});

		delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				App.getInstance().hapticVibration(DialPadActivity.this);
				// The true and false arguments are passed as given to the custom field's
				// deleteCharacter, for a tap and a long press.
				dialedNumber.deleteCharacter(true);
			}
		});

		delete.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				dialedNumber.deleteCharacter(false);
				// Returning true uses up the long press, so the normal click does not fire as
				// well.
				return true;
			}

		});

		toggleVideo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				App.getInstance().hapticVibration(DialPadActivity.this);
				onVideoToggleButtonClick(toggleVideo);
			}
		});
	}

	/**
	 * Set listener to digit keys
	 * 
	 * @param id
	 *            the id of the view
	 * @param digit
	 *            0-9, 10=*, 11=#
	 */
	private void registerDialPadOnButtonClickListener(int id, final int digit) {
		findViewById(id).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				App.getInstance().hapticVibration(DialPadActivity.this);

				if (App.getInstance().getSystemConfig(DialPadActivity.this)
						.isDialPadTones()) {
					// The digit code is used directly as the ToneGenerator tone type and plays for
					// the DTMF tone duration.
					toneGenerator.startTone(digit, App.DTMF_TONE_DURATION);
				}

				String strDigit = Integer.toString(digit);

				if (digit == 10) {
					strDigit = "*";
				} else if (digit == 11) {
					strDigit = "#";
				}

				dialedNumber.appendToEndAndScroll(strDigit);
			}
		});

	}

	/**
	 * Check the number to call and call it through SIP or a callback
	 */
	private void onCallButtonClick() {

		// Check if the phone number is void
		if (dialedNumber.getText().toString().isEmpty()) {
			// An empty number shows a message and nothing is dialed.
			Utility.showMessageDialog(this, R.string.noNumberToCall);
		}
		// Number defined
		else {
			AccountConfig accountConfig = App.getInstance().getAccountConfig(
					this);

			// Make the call through the SIP account (using the VoIP phone)
			if (accountConfig.isVoIPCallType()) {

				// VoIP account is not ready
				if (!NgnEngine.getInstance().getSipService().isRegistered()) {

					Utility.showMessageDialog(this, R.string.notRegistered);

				}
				// No Internet connection is available
				else if (!App.getInstance().isNetworkAvailable()) {
					Utility.showMessageDialog(this, R.string.noInternetConnection);
				} 
				// All things are ok, call the number
				else {
					makeCall(dialedNumber.getText().toString());
				}

			}
			// Make a callback
			else {

				// If no phone number is set, warn the user
				if (accountConfig.getMyPhoneNumber() == null
						|| accountConfig.getMyPhoneNumber().isEmpty()) {
					Utility.showMessageDialog(this,
							R.string.callbackNotConfigured);
				}
				// Callback is supported
				else if (accountConfig.getPbxVersionIndex() != 0) {
					new MakeCallbackCall(this,
							dialedNumber.getText().toString(),
							accountConfig.getMyPhoneNumber()).execute();
				}
				// This PBX version doesn't support callback
				else {
					Utility.showMessageDialog(this,
							R.string.callbackNotSupported);
				}

			}

		}
	}

}
