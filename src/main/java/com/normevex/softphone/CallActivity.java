/*
 * Runs the in-call screen for one SIP audio or video session, which it gets from the base
 * activity's getSession(). onCreate finds the views and wires the call buttons and the dial-pad
 * keys. onResume acquires the proximity wake lock, starts the proximity sensor, creates the tone
 * generator and the duration timer, and, if the session is already in call, attaches to it and
 * starts timing and video. onPause releases the generator, sensor, timer, orientation listener and
 * wake lock again. Toggle buttons keep their on/off state as which of two shared Drawable
 * instances is their background, and onResume reads that state back when it restores audio
 * routing.
 */
package com.normevex.softphone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.InputType;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.normevex.softphone.utils.CallDurationTimer;
import com.normevex.softphone.utils.CustomEditText;
import com.normevex.softphone.utils.Logger;
import com.normevex.softphone.utils.ProximitySensor;
import com.normevex.softphone.utils.ProximitySensorListener;
import com.normevex.softphone.utils.VideoOrientationListener;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.sip.NgnInviteSession;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.doubango.ngn.utils.NgnUriUtils;

public class CallActivity extends BaseSipActivity implements ProximitySensorListener {
	protected static final String LOG_PREFIX = "CallActivity" ;

	private RelativeLayout videoLayout;
	private Button showMoreButton;
	private Button muteButton;
	private Button speakerButton;
	private Button transferButton;
	private Button hangUpButton;
	private Button holdButton;
	private Button openDtmfPadButton;
	private Button hideButton;
	private CustomEditText callerName;
	private TextView callStatus;
	private FrameLayout buttonsLayout;
	private RelativeLayout callViewLayout;
	
	private ToneGenerator toneGenerator;
	private CallDurationTimer callTimer;
	/**
	 * Wake lock level used when the reflective lookup in onCreate fails; otherwise onCreate
	 * replaces it with the platform's PROXIMITY_SCREEN_OFF_WAKE_LOCK value.
	 */
	private int wakeField = 32;
	private PowerManager.WakeLock screenTurnOnAndOffWakeLock;
	private PowerManager powerManager;
	private ProximitySensor proximitySensor;

	/**
	 * Shared background instances that toggleButtonBackground and onResume compare against by
	 * reference, so a button counts as selected only when its background is this exact selected
	 * object.
	 */
	private Drawable unselected;
	private Drawable selected;

	/*Video Handling*/
	private VideoOrientationListener videoOrientationListener;
	private FrameLayout localVideoPreview;
	private FrameLayout remoteVideoPreview;
	/*End of Video Handling*/


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The constant is read by reflection so the code still runs where the field is absent or
		// inaccessible; any failure is swallowed and wakeField keeps its initial value.
		try { wakeField = PowerManager.class.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null); }
		catch(Throwable ignored) {}

		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// Created once here, acquired only in onResume and released in onPause, so it is held only
		// while this screen is in the foreground; it is tagged with the activity's class name.
		screenTurnOnAndOffWakeLock = powerManager.newWakeLock(wakeField, getLocalClassName());

		setContentView(R.layout.call);

		callViewLayout = (RelativeLayout) this.findViewById(R.id.callViewLayout);
		buttonsLayout = (FrameLayout) this.findViewById(R.id.callButtonsView);
		videoLayout = (RelativeLayout) this.findViewById(R.id.videoLayout);

		showMoreButton = (Button) this.findViewById(R.id.buttonShowMore);
		muteButton = (Button) this.findViewById(R.id.muteButton);
		openDtmfPadButton = (Button) this.findViewById(R.id.openDtmfPadButton);
		speakerButton = (Button) this.findViewById(R.id.speakerButton);
		transferButton = (Button) this.findViewById(R.id.transferCallButton);
		holdButton = (Button) this.findViewById(R.id.holdButton);
		hideButton = (Button) this.findViewById(R.id.hideButton);

		callerName = (CustomEditText) this.findViewById(R.id.callerName);
		callStatus = (TextView) this.findViewById(R.id.callStatus);
		hangUpButton = (Button) this.findViewById(R.id.buttonHangUpCall);

		// Loaded once so that every toggle button shares the same two Drawable objects, which the
		// identity comparisons depend on.
		unselected = getResources().getDrawable(R.drawable.btn_default_normal_holo_dark);
		selected = getResources().getDrawable(R.drawable.btn_default_pressed_holo_dark);

		registerUIlisteners();
		
		videoOrientationListener = new VideoOrientationListener(this);

		videoLayout = (RelativeLayout) this.findViewById(R.id.videoLayout);
		localVideoPreview = (FrameLayout) videoLayout.findViewById(R.id.view_call_incall_video_FrameLayout_local_video);
		remoteVideoPreview = (FrameLayout) videoLayout.findViewById(R.id.view_call_incall_video_FrameLayout_remote_video);
		

		// While this screen is shown, the hardware volume keys adjust the voice-call stream rather
		// than the ringer or media stream.
		this.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		// This activity is the listener, so near and far readings arrive at onProximitySensorNear
		// and onProximitySensorFar, which dim and restore the window.
		proximitySensor = new ProximitySensor(this, this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The isHeld guard keeps the lock acquired only once across repeated resumes, which
		// matches the single release in onPause.
		if(!screenTurnOnAndOffWakeLock.isHeld()){
			screenTurnOnAndOffWakeLock.acquire();
		}

		callerName.setText(getSipRemotePartyDisplayName());
		proximitySensor.start();

		// A new generator is made on every resume because onPause releases it; the tones play at
		// the top volume.
		toneGenerator = new ToneGenerator(AudioManager.STREAM_RING, ToneGenerator.MAX_VOLUME);
		callTimer = new CallDurationTimer(this, callStatus);

		// The orientation listener is enabled only for video calls on devices that can detect
		// orientation; the configured flag decides whether device info is sent, and the session id
		// ties the listener to this call.
		if(isVideoCall()) {
			if(videoOrientationListener.canDetectOrientation()) {
				boolean sendDeviceInfo = NgnEngine.getInstance().getConfigurationService().getBoolean(NgnConfigurationEntry.GENERAL_SEND_DEVICE_INFO, false);
				videoOrientationListener.setSendDeviceInfo(sendDeviceInfo);
				videoOrientationListener.setSessionID(getSession().getId());
				videoOrientationListener.enable();
			}
		}
		
		NgnAVSession session = getSession();
		if(session == null){
			// Session was null - stop ringing and close this screen
			Handler handler = new Handler();
			// The Runnable goes to a Handler on the main thread, so stopRingTone and finish run
			// there about 1000 ms after onResume returns.
			handler.postDelayed(new Runnable(){
				public void run() {
					NgnEngine.getInstance().getSoundService().stopRingTone();
					finish();
				}
			}, 1000);
		}
		else if(session.getState() == NgnInviteSession.InviteState.INCALL){
			session.setContext(this);
			// The speaker keeps the state that its button shows.
			session.setSpeakerphoneOn(speakerButton.getBackground() == selected);
			// The timer was recreated above and is keyed by session id, so it restarts on each
			// resume and is cancelled in onPause.
			callTimer.start(getSession().getId());
			if(isVideoCall()) {
				// For video, the buttons are collapsed to reveal the video layout before the
				// remote and local previews are loaded into their frames.
				onHideButtonClick();
				loadRemoteVideoPreview();
				loadLocalVideoPreview();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the new ToneGenerator made in onResume, so each resume and pause cycle
		// creates and frees exactly one generator.
		toneGenerator.release();
		proximitySensor.stop();

		callTimer.cancel();

		/*Video Handling*/
		if(videoOrientationListener.canDetectOrientation()) {
			videoOrientationListener.disable();
		}

		if(screenTurnOnAndOffWakeLock.isHeld()){
			screenTurnOnAndOffWakeLock.release();
		}
	}

	@Override
	public void onBackPressed() {
		//do nothing on back pressed
	}

	private void registerUIlisteners(){
		hangUpButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				App.getInstance().hapticVibration(CallActivity.this);
				// The toggle here only gives visual feedback; its result is not used because the
				// activity finishes right after.
				toggleButtonBackground(hangUpButton);
				onHangUpButtonClick();
			}
		});

		muteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				App.getInstance().hapticVibration(CallActivity.this);
				// The new selected state becomes the mute flag: selected means the microphone is
				// muted.
				boolean isSelected = toggleButtonBackground(muteButton);
				onMuteButtonClick(isSelected);
			}
		});

		openDtmfPadButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				App.getInstance().hapticVibration(CallActivity.this);
				openDtmfButtonClick();
			}
		});

		speakerButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				App.getInstance().hapticVibration(CallActivity.this);
				// Selected means the speakerphone is on, and onResume reads the same background to
				// restore this after a pause.
				boolean speakerOn = toggleButtonBackground(speakerButton);
				onSpeakerButtonClick(speakerOn);
			}
		});

		transferButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				App.getInstance().hapticVibration(CallActivity.this);
				onTransferButtonClick();
			}
		});

		holdButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				App.getInstance().hapticVibration(CallActivity.this);
				// Selected means the call is held; an unselected button resumes it.
				boolean isSelected = toggleButtonBackground(holdButton);
				onHoldButtonClick(isSelected);
			}
		});

		hideButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				App.getInstance().hapticVibration(CallActivity.this);
				onHideButtonClick();
			}
		});

		showMoreButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				App.getInstance().hapticVibration(CallActivity.this);
				onShowMoreButtonClick();
			}
		});

		
		// Reverses openDtmfButtonClick: the main button table comes back and the pad and this
		// button are hidden.
		findViewById(R.id.buttonHideDtmf).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				findViewById(R.id.callButtonsTable).setVisibility(View.VISIBLE);
				findViewById(R.id.dtmf_numbers).setVisibility(View.GONE);
				findViewById(R.id.buttonHideDtmf).setVisibility(View.GONE);
			}
		});

		// Each dial-pad key is an included layout with a digit label and a letters label; the
		// labels are set here and the click code is registered below.
		setDialerTextButton(R.id.dtmf_button_1, "1", "");
		setDialerTextButton(R.id.dtmf_button_2, "2", "ABC");
		setDialerTextButton(R.id.dtmf_button_3, "3", "DEF");
		setDialerTextButton(R.id.dtmf_button_4, "4", "GHI");
		setDialerTextButton(R.id.dtmf_button_5, "5", "JKL");
		setDialerTextButton(R.id.dtmf_button_6, "6", "MNO");
		setDialerTextButton(R.id.dtmf_button_7, "7", "PQRS");
		setDialerTextButton(R.id.dtmf_button_8, "8", "TUV");
		setDialerTextButton(R.id.dtmf_button_9, "9", "WXYZ");
		setDialerTextButton(R.id.dtmf_button_0, "0", "+");
		setDialerTextButton(R.id.dtmf_button_asterisk, "*", "");
		setDialerTextButton(R.id.dtmf_button_hash, "#", "");

		registerDtmfDigitClickListener(R.id.dtmf_button_1, 1);
		registerDtmfDigitClickListener(R.id.dtmf_button_2, 2);
		registerDtmfDigitClickListener(R.id.dtmf_button_3, 3);
		registerDtmfDigitClickListener(R.id.dtmf_button_4, 4);
		registerDtmfDigitClickListener(R.id.dtmf_button_5, 5);
		registerDtmfDigitClickListener(R.id.dtmf_button_6, 6);
		registerDtmfDigitClickListener(R.id.dtmf_button_7, 7);
		registerDtmfDigitClickListener(R.id.dtmf_button_8, 8);
		registerDtmfDigitClickListener(R.id.dtmf_button_9, 9);
		registerDtmfDigitClickListener(R.id.dtmf_button_0, 0);
		// Codes 10 and 11 stand for * and #; onSendDTMF turns them into symbols for display but
		// passes the integer code to the session.
		registerDtmfDigitClickListener(R.id.dtmf_button_asterisk, 10);
		registerDtmfDigitClickListener(R.id.dtmf_button_hash, 11);
	}

	private void setDialerTextButton(int id, String num, String text){
		View view = findViewById(id);
		TextView buttonTextView = (TextView) view.findViewById(R.id.dialpadButtonNumber);
		buttonTextView.setText(num);

		buttonTextView = (TextView) view.findViewById(R.id.dialpadButtonText);
		buttonTextView.setText(text);
	}

	/**
	 * The digit is captured per listener, so each key always sends the code it was registered
	 * with.
	 */
	private void registerDtmfDigitClickListener(int viewId, final int digit){
		findViewById(viewId).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				App.getInstance().hapticVibration(CallActivity.this);
				onSendDTMF(digit);
			}
		});
	}

	/**
	 * Example: code 11 appends "#" to the name field and calls sendDTMF(11); if sending fails or
	 * there is no session, a toast shows the numeric code, such as "DTMF (11) error".
	 */
	private void onSendDTMF(int digit){
		NgnAVSession avSession = getSession();
		String strDigit = Integer.toString(digit);
		if(digit == 10){
			strDigit = "*";
		}
		else if(digit == 11){
			strDigit = "#";
		}
		// The symbol is shown before sending, so it appears even when the tone cannot be sent.
		callerName.appendToEndAndScroll(strDigit);
		if (avSession != null) {
			if (!avSession.sendDTMF(digit)) {
				Toast.makeText(CallActivity.this, "DTMF (" + digit + ") error", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, "DTMF ("+digit+") error", Toast.LENGTH_SHORT).show();
		}

	}
	
	private void onHangUpButtonClick() {
		//stop ringing sound
		NgnEngine.getInstance().getSoundService().stopRingBackTone();

		// The session is hung up when present and only logged when absent; in both cases the
		// button is hidden and the screen closes.
		NgnAVSession avSession = getSession();
		if (avSession != null) {
			avSession.hangUpCall();
		} else {
			Logger.error(LOG_PREFIX, "error on hang up! Invalid session id");
		}
		hangUpButton.setVisibility(View.GONE);
		finish();
	}

	/**
	 * Toggles the button background between selected / unselected, simulating the behavior
	 * of a checkbox.
	 * @param button The button that we're toggling. Must be of Button class type.
	 * @return true if the button is now in the "selected" state, false if it's now in the "unselected"
	 * state.
	 */
	private boolean toggleButtonBackground(Button button) {
		Drawable buttonBackground = button.getBackground();
		// Example: a selected background becomes unselected and false is returned; any other
		// background, including the layout's initial one, becomes selected and true is returned.
		boolean isSelected = (buttonBackground == selected);

		if (isSelected){
			button.setBackgroundDrawable(unselected);
		}
		else{
			button.setBackgroundDrawable(selected);
		}

		return !isSelected;
	}

	/**
	 * Without a session the click only changes the button's look and leaves the microphone as it
	 * was.
	 */
	private void onMuteButtonClick(boolean isMuted) {
		NgnAVSession avSession = getSession();
		if (avSession != null) {
			avSession.setMicrophoneMute(isMuted);
		}
	}

	/**
	 * Swaps the main button table for the DTMF pad and shows the button that hides it again.
	 */
	private void openDtmfButtonClick(){
		findViewById(R.id.callButtonsTable).setVisibility(View.GONE);
		findViewById(R.id.dtmf_numbers).setVisibility(View.VISIBLE);
		findViewById(R.id.buttonHideDtmf).setVisibility(View.VISIBLE);

	}

	private void onSpeakerButtonClick(boolean speakerOn) {
		NgnAVSession avSession = getSession();
		if (avSession != null) {
			avSession.setSpeakerphoneOn(speakerOn);	
		}
	}

	private void onTransferButtonClick() {
		// The call is put on hold while the target number is entered; Cancel, like leaving the
		// dialog, resumes it, and OK transfers the call and closes the screen.
		this.onHoldButtonClick(true);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.transferCall));
		alert.setMessage(getString(R.string.transferCallHint));

		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		// A numeric keyboard is requested for entering the transfer target.
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		alert.setView(input);

		alert.setPositiveButton(getString(R.string.transferCallOk), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String number = input.getText().toString();
				// The typed digits are turned into a SIP URI before the transfer; the field is not
				// checked for emptiness here.
				String validUri = NgnUriUtils.makeValidSipUri(number);
				
				NgnAVSession avSession = getSession();
				// With no session the dialog simply closes and this screen stays open.
				if (avSession != null) {
					avSession.transferCall(validUri);
					finish();
				}
			}
		});

		alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
				onHoldButtonClick(false);
			}
		});
		// Cancel fires when the dialog is dismissed with back or by a touch outside it, so the
		// held call resumes in those cases too.
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				onHoldButtonClick(false);
			}
		});

		alert.show();
	}

	/**
	 * Holds the call when isSelected is true and resumes it when false.
	 */
	private void onHoldButtonClick(boolean isSelected) {
		NgnAVSession avSession = getSession();
		if (avSession != null) {
			if(!isSelected){
				avSession.resumeCall();
			}
			else{
				avSession.holdCall();
			}
		}
	}

	/**
	 * Collapses the call buttons and shows the show-more button; for video it also shows the video
	 * layout and every child of the local preview frame.
	 */
	private void onHideButtonClick() {
		buttonsLayout.setVisibility(View.GONE);
		showMoreButton.setVisibility(View.VISIBLE);
		if(isVideoCall()) {
			videoLayout.setVisibility(View.VISIBLE);
			for (int i = 0; i < localVideoPreview.getChildCount(); i++) {
				localVideoPreview.getChildAt(i).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The inverse of onHideButtonClick: buttons come back, and for video the video layout and
	 * local preview children are hidden.
	 */
	private void onShowMoreButtonClick() {
		buttonsLayout.setVisibility(View.VISIBLE);
		showMoreButton.setVisibility(View.GONE);
		if(isVideoCall()){
			videoLayout.setVisibility(View.GONE);
			for (int i = 0; i < localVideoPreview.getChildCount(); i++) {
				localVideoPreview.getChildAt(i).setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	protected void onSipInCall(NgnAVSession session) {
		if(session == null){
			Logger.error(LOG_PREFIX, "null session when IN CALL");
			finish();
		}else{
			session.setContext(this);
			session.setSpeakerphoneOn(false);
			callTimer.start(session.getId());
			if(isVideoCall()) {
				onHideButtonClick();
				loadRemoteVideoPreview();
				loadLocalVideoPreview();
			}
		}
	}

	@Override
	protected void onSipTerminated(NgnAVSession session) {
		// The timer cancel is null-guarded and its exceptions ignored, so finish always runs on
		// termination.
		Logger.info(LOG_PREFIX, "terminating call");
		try {
			if(callTimer != null) {
				callTimer.cancel();
			}
		}
		catch (Exception e){
			//ignored exception
		}
		
		finish();
	}
	
	/**
	 * screenBrightness is a window fraction from 0 to 1; 0 is the dimmest, and a negative value
	 * such as -1 removes the override so the user's setting applies.
	 */
	private void setBrightness (int iBrightnessValue) {
		 WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		 layoutParams.screenBrightness = iBrightnessValue;
		 getWindow().setAttributes(layoutParams);
	} 

	private void setMinimumBrightness() {
	    setBrightness(0);
	}

	private void resetBrightness() {
	    setBrightness(-1);
	}

	@Override
	public void onProximitySensorNear() {
		// With the phone near the face the window is dimmed to minimum, and a far reading restores
		// normal brightness.
		setMinimumBrightness();
	}

	@Override
	public void onProximitySensorFar() {
		resetBrightness();
	}
	
	/*Video Handling*/
	private void loadRemoteVideoPreview(){
		// The frame is cleared first because this runs on every resume and in-call callback, so
		// views do not stack.
		remoteVideoPreview.removeAllViews();

		NgnAVSession session = getSession();
		if(session == null){
			Logger.error(LOG_PREFIX, "null session while loading remote video preview");
			return;
		}

		final View remoteVideoPreviewView = session.startVideoConsumerPreview();
		if(remoteVideoPreviewView == null){
			Logger.info(LOG_PREFIX, "no remote video preview available");
			return;
		}

		// A View can have only one parent and addView throws if it is still attached, so the
		// preview is detached from any earlier container.
		final ViewParent parent = remoteVideoPreviewView.getParent();
		if (parent != null && parent instanceof ViewGroup) {
			final ViewGroup viewGroup = (ViewGroup) parent;
			viewGroup.removeView(remoteVideoPreviewView);
		}

		remoteVideoPreview.addView(remoteVideoPreviewView);
	}

	private void loadLocalVideoPreview(){
		localVideoPreview.removeAllViews();

		final NgnAVSession session = getSession();
		if(session == null){
			Logger.error(LOG_PREFIX, "null session while loading local video preview");
			return;
		}
		// Video sending is switched on before the producer preview is requested.
		session.setSendingVideo(true);


		final View localVideoPreviewView = session.startVideoProducerPreview();

		if(localVideoPreviewView == null){
			Logger.info(LOG_PREFIX, "no local video preview available");
			return;
		}

		// Tapping the local preview switches the camera of this session.
		localVideoPreviewView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				App.getInstance().hapticVibration(CallActivity.this);
				session.toggleCamera();
			}
		});

		final ViewParent parent = localVideoPreviewView.getParent();
		if (parent != null && parent instanceof ViewGroup) {
			final ViewGroup viewGroup = (ViewGroup) parent;
			viewGroup.removeView(localVideoPreviewView);
		}
		
		// Puts the local SurfaceView's surface above other surfaces so it is drawn over the remote
		// video.
		if(localVideoPreviewView instanceof SurfaceView){
			((SurfaceView)localVideoPreviewView).setZOrderOnTop(true);
		}
		
		localVideoPreview.addView(localVideoPreviewView);
		// Keeps the local preview topmost within its frame.
		localVideoPreview.bringChildToFront(localVideoPreviewView);
	}
	
	/*End Of Video Handling*/
}
