/*
 * Exercises SIP registration, the dial pad, the call screen and incoming calls through the app's
 * activities. Each test starts a fresh process. registerAndGoOnline registers with the SIP service
 * and marks the PBX reachable, which calls need before they are placed. Helpers open the dial pad
 * or the call screen and run queued main-thread work, read the newest dialog's message, and pick
 * the newest notification. Private members of ConnectionService and BaseSipActivity are reached by
 * reflection.
 */
package com.normevex.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.normevex.softphone.config.SipAccountConfig;
import com.normevex.softphone.network.ConnectivityManager.NetworkStatus;
import com.normevex.softphone.services.ConnectionService;
import com.normevex.softphone.utils.CustomEditText;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventTypes;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.sip.NgnInviteSession.InviteState;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

/** J4's SIP part, J18 (dial pad), J19 (in call) and J20 (incoming call) on the Doubango stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {

	private android.app.Application app;

	@Before
	public void start() throws Exception {
		app = Host.newProcess();
	}

	/**
	 * Registration and network are checked separately before a call, so both are set here, and
	 * pending work is run so listeners see them.
	 */
	static void registerAndGoOnline() {
		NgnEngine.getInstance().getSipService().register(RuntimeEnvironment.getApplication());
		App.getInstance().setNetworkStatus(NetworkStatus.WIFI_WITH_PBX_REACHABLE);
		Host.runOnMain();
	}

	/**
	 * Returns null when no dialog was shown, otherwise the newest dialog's message, so call it
	 * right after the action expected to show one.
	 */
	static String latestDialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	private DialPadActivity openDialPad(Intent intent) {
		DialPadActivity dialPad = Robolectric.buildActivity(DialPadActivity.class, intent).setup().get();
		// Runs work posted during creation, so the labels and fields read next are up to date.
		Host.runOnMain();
		return dialPad;
	}

	private String status(Activity activity) {
		return ((TextView) activity.findViewById(R.id.voipStatus)).getText().toString();
	}

	@Test
	public void savedSipAccountRegistersBehindTheLicenceAndTheDialPadShowsIt() throws Exception {
		SipAccountConfig account = new SipAccountConfig();
		account.setPrivateId("201");
		account.setPassword("secret");
		account.setRealm("pbx.example");
		account.save(app);
		// The service is only created, not started. restartSipService is private and is invoked
		// directly to register with the saved account.
		ConnectionService service = Robolectric.buildIntentService(ConnectionService.class).create().get();
		Method restart = ConnectionService.class.getDeclaredMethod("restartSipService", SipAccountConfig.class);
		restart.setAccessible(true);
		restart.invoke(service, App.getInstance().getSipAccountConfig(app));

		assertTrue(NgnEngine.getInstance().getSipService().isRegistered());
		DialPadActivity dialPad = openDialPad(new Intent());
		assertEquals(app.getString(R.string.sipRegistered), status(dialPad));
		// The title appends the private id in parentheses, giving "(201)" for the account saved
		// above.
		assertEquals(app.getString(R.string.dialpad_menu) + " (201)", dialPad.getTitle().toString());
	}

	@Test
	public void registrationLabelFollowsEachEvent() {
		DialPadActivity dialPad = openDialPad(new Intent());
		assertEquals(app.getString(R.string.sipUnregistered), status(dialPad));
		// expected[i] is the label after events[i]. A failed unregistration shows registering, and
		// only a successful one returns the label to unregistered.
		String[] expected = { app.getString(R.string.sipRegistering), app.getString(R.string.sipRegistered),
				app.getString(R.string.sipRegistering), app.getString(R.string.sipUnregistered) };
		NgnRegistrationEventTypes[] events = { NgnRegistrationEventTypes.REGISTRATION_INPROGRESS,
				NgnRegistrationEventTypes.REGISTRATION_OK, NgnRegistrationEventTypes.UNREGISTRATION_NOK,
				NgnRegistrationEventTypes.UNREGISTRATION_OK };
		for (int i = 0; i < events.length; i++) {
			Intent event = new Intent(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
			event.putExtra(NgnEventArgs.EXTRA_EMBEDDED, new NgnRegistrationEventArgs(events[i]));
			app.sendBroadcast(event);
			Host.runOnMain();
			assertEquals(expected[i], status(dialPad));
		}
		// An event without a type follows the engine's own state.
		NgnEngine.getInstance().getSipService().register(app);
		Intent event = new Intent(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
		// A null type makes the label follow the engine's state, which register just set to
		// registered.
		event.putExtra(NgnEventArgs.EXTRA_EMBEDDED, new NgnRegistrationEventArgs(null));
		app.sendBroadcast(event);
		Host.runOnMain();
		assertEquals(app.getString(R.string.sipRegistered), status(dialPad));
	}

	@Test
	public void dialPadEditsTheNumberAndTogglesVideo() {
		DialPadActivity dialPad = openDialPad(new Intent());
		CustomEditText number = (CustomEditText) dialPad.findViewById(R.id.dialedNumber);
		// Keys 1, 0, *, # and 9 in this order produce "10*#9" in the field.
		int[] keys = { R.id.view_dialer_buttons_1, R.id.view_dialer_buttons_0, R.id.view_dialer_buttons_asterisk,
				R.id.view_dialer_buttons_hash, R.id.view_dialer_buttons_9 };
		for (int key : keys) {
			dialPad.findViewById(key).performClick();
		}
		assertEquals("10*#9", number.getText().toString());
		assertEquals("ABC", ((TextView) dialPad.findViewById(R.id.view_dialer_buttons_2).findViewById(R.id.dialpadButtonText)).getText());
		// A click removes the last character, "10*#9" becoming "10*#"; a long click clears the
		// field.
		dialPad.findViewById(R.id.dialPadDeleteButton).performClick();
		assertEquals("10*#", number.getText().toString());
		dialPad.findViewById(R.id.dialPadDeleteButton).performLongClick();
		assertEquals("", number.getText().toString());
		// Each tap flips video and announces the new state in a toast.
		dialPad.findViewById(R.id.dialPadVideoToggle).performClick();
		assertEquals(app.getString(R.string.videoEnabled), ShadowToast.getTextOfLatestToast());
		dialPad.findViewById(R.id.dialPadVideoToggle).performClick();
		assertEquals(app.getString(R.string.videoDisabled), ShadowToast.getTextOfLatestToast());
		// Back closes the dial pad.
		dialPad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialPad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(dialPad.isFinishing());
	}

	@Test
	public void dialPadRefusesEmptyNumberUnregisteredAndOffline() {
		DialPadActivity dialPad = openDialPad(new Intent());
		// Each attempt passes one more check: first the number is empty, then there is no
		// registration, then the PBX is marked unreachable.
		dialPad.findViewById(R.id.dialPadCallButton).performClick();
		assertEquals(app.getString(R.string.noNumberToCall), latestDialogMessage());
		dialPad.findViewById(R.id.view_dialer_buttons_5).performClick();
		dialPad.findViewById(R.id.dialPadCallButton).performClick();
		assertEquals(app.getString(R.string.notRegistered), latestDialogMessage());
		NgnEngine.getInstance().getSipService().register(app);
		App.getInstance().setNetworkStatus(NetworkStatus.WIFI_WITH_PBX_UNREACHABLE);
		dialPad.findViewById(R.id.dialPadCallButton).performClick();
		assertEquals(app.getString(R.string.noInternetConnection), latestDialogMessage());
		// None of the refused attempts opened a call screen.
		assertNull(shadowOf(dialPad).getNextStartedActivity());
	}

	@Test
	public void voipCallOpensTheCallScreenFromKeysTelIntentsAndRecall() {
		registerAndGoOnline();
		DialPadActivity dialPad = openDialPad(new Intent());
		dialPad.findViewById(R.id.view_dialer_buttons_2).performClick();
		dialPad.findViewById(R.id.dialPadCallButton).performClick();
		// A placed call opens CallActivity, with the session id in the extra named sessionID.
		Intent call = shadowOf(dialPad).getNextStartedActivity();
		assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
		NgnAVSession session = NgnAVSession.getSession(call.getLongExtra("sessionID", 0));
		// The replace makes the expected uri use the engine's domain instead of the account realm.
		assertEquals("sip:2@pbx.example".replace("pbx.example", "doubango.org"), session.getRemotePartyUri());
		// The field is cleared once the call is placed.
		assertEquals("", ((TextView) dialPad.findViewById(R.id.dialedNumber)).getText().toString());

		// With video on, the call screen shows the far end's video and the camera's preview.
		dialPad.findViewById(R.id.dialPadVideoToggle).performClick();
		dialPad.findViewById(R.id.view_dialer_buttons_3).performClick();
		dialPad.findViewById(R.id.dialPadCallButton).performClick();
		NgnAVSession video = NgnAVSession.getSession(shadowOf(dialPad).getNextStartedActivity().getLongExtra("sessionID", 0));
		// With video switched on, the new session carries audio and video.
		assertEquals(NgnMediaType.AudioVideo, video.getMediaType());
		CallActivity videoCall = openCall(video).get();
		assertEquals(android.view.View.VISIBLE, videoCall.findViewById(R.id.videoLayout).getVisibility());
		// The remote and local video frames must each hold exactly one child view.
		assertEquals(1, ((android.view.ViewGroup) videoCall.findViewById(R.id.view_call_incall_video_FrameLayout_remote_video)).getChildCount());
		assertEquals(1, ((android.view.ViewGroup) videoCall.findViewById(R.id.view_call_incall_video_FrameLayout_local_video)).getChildCount());

		// An ACTION_CALL intent with a tel: uri dials straight away. Spaces and dashes are
		// dropped, so +39 06-123 becomes +3906123.
		ActivityController<DialPadActivity> fromTel = Robolectric.buildActivity(DialPadActivity.class,
				new Intent(Intent.ACTION_CALL, Uri.parse("tel:+39 06-123"))).setup();
		call = shadowOf(app).getNextStartedActivity();
		assertEquals("+3906123", NgnAVSession.getSession(call.getLongExtra("sessionID", 0)).getRemotePartyDisplayName());
		// The dial pad made again (e.g. rotated) does not dial the call intent a second time.
		fromTel.recreate();
		// After recreate, no second activity is started.
		assertNull(shadowOf(app).getNextStartedActivity());

		// RECALL_ACTION with RECALL_NUMBER also dials at once, and parentheses are dropped as
		// well: +41 (0)44 gives +41044.
		DialPadActivity recall = openDialPad(new Intent(DialPadActivity.RECALL_ACTION).putExtra(DialPadActivity.RECALL_NUMBER, "+41 (0)44"));
		call = shadowOf(recall).getNextStartedActivity();
		assertEquals("+41044", NgnAVSession.getSession(call.getLongExtra("sessionID", 0)).getRemotePartyDisplayName());
	}

	/**
	 * Opens the call screen through the sessionID extra, as the dial pad does.
	 */
	private ActivityController<CallActivity> openCall(NgnAVSession session) {
		Intent intent = new Intent(app, CallActivity.class).putExtra("sessionID", session.getId());
		ActivityController<CallActivity> controller = Robolectric.buildActivity(CallActivity.class, intent).setup();
		Host.runOnMain();
		return controller;
	}

	@Test
	public void inCallControlsDriveTheSession() throws Exception {
		registerAndGoOnline();
		// makeSIPcall returns the id of the new session, which getSession turns into the session
		// object.
		NgnAVSession session = NgnAVSession.getSession(com.normevex.softphone.utils.Utility.makeSIPcall("301", false));
		Host.runOnMain();
		CallActivity call = openCall(session).get();
		assertEquals("301", ((TextView) call.findViewById(R.id.callerName)).getText().toString());

		// Mute and hold each switch back on a second tap; speaker is tapped only once.
		call.findViewById(R.id.muteButton).performClick();
		assertTrue(session.isMicrophoneMute());
		call.findViewById(R.id.muteButton).performClick();
		assertFalse(session.isMicrophoneMute());
		call.findViewById(R.id.speakerButton).performClick();
		assertTrue(session.isSpeakerOn());
		call.findViewById(R.id.holdButton).performClick();
		assertTrue(session.isLocalHeld());
		call.findViewById(R.id.holdButton).performClick();
		assertFalse(session.isLocalHeld());

		call.findViewById(R.id.openDtmfPadButton).performClick();
		assertEquals(android.view.View.VISIBLE, call.findViewById(R.id.dtmf_numbers).getVisibility());
		// Each DTMF key sends its digit on the session and is added to the shown name, so 301
		// becomes 3017*#.
		call.findViewById(R.id.dtmf_button_7).performClick();
		call.findViewById(R.id.dtmf_button_asterisk).performClick();
		call.findViewById(R.id.dtmf_button_hash).performClick();
		assertEquals("7*#", session.getSentDtmf());
		assertEquals("3017*#", ((TextView) call.findViewById(R.id.callerName)).getText().toString());
		call.findViewById(R.id.buttonHideDtmf).performClick();
		assertEquals(android.view.View.VISIBLE, call.findViewById(R.id.callButtonsTable).getVisibility());

		// hideButton collapses the buttons view, and buttonShowMore brings it back.
		call.findViewById(R.id.hideButton).performClick();
		assertEquals(android.view.View.GONE, call.findViewById(R.id.callButtonsView).getVisibility());
		call.findViewById(R.id.buttonShowMore).performClick();
		assertEquals(android.view.View.VISIBLE, call.findViewById(R.id.callButtonsView).getVisibility());

		// Hanging up ends the session and finishes the screen.
		call.findViewById(R.id.buttonHangUpCall).performClick();
		assertEquals(InviteState.TERMINATED, session.getState());
		assertTrue(call.isFinishing());
	}

	@Test
	public void transferAndRemoteHangUpCloseTheCallScreen() throws Exception {
		registerAndGoOnline();
		NgnAVSession first = NgnAVSession.getSession(com.normevex.softphone.utils.Utility.makeSIPcall("302", false));
		CallActivity call = openCall(first).get();
		// A held call stays held while the number is typed; leaving the dialog resumes it.
		call.findViewById(R.id.holdButton).performClick();
		call.findViewById(R.id.transferCallButton).performClick();
		assertTrue(first.isLocalHeld());
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		Host.runOnMain();
		assertFalse(first.isLocalHeld());
		// Opened again after the call was resumed, the dialog holds the call once more.
		call.findViewById(R.id.transferCallButton).performClick();
		assertTrue(first.isLocalHeld());
		AlertDialog transfer = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(transfer).getView()).setText("400");
		// Confirming with 400 sends the first call to user 400 on the same domain, ends it and
		// closes the screen.
		transfer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.runOnMain();
		assertEquals("sip:400@doubango.org", first.getRemotePartyUri());
		assertEquals(InviteState.TERMINATED, first.getState());
		assertTrue(call.isFinishing());

		NgnAVSession second = NgnAVSession.getSession(com.normevex.softphone.utils.Utility.makeSIPcall("303", false));
		ActivityController<CallActivity> controller = openCall(second);
		// A new intent for another call: the screen follows that call from its next resume.
		NgnAVSession third = NgnAVSession.getSession(com.normevex.softphone.utils.Utility.makeSIPcall("304", false));
		// The new intent arrives between pause and resume. After resume the screen shows the third
		// call, 304.
		controller.pause().newIntent(new Intent(app, CallActivity.class).putExtra("sessionID", third.getId())).resume();
		assertEquals("304", ((TextView) controller.get().findViewById(R.id.callerName)).getText().toString());
		// Hanging up the third call, not the second, finishes the screen, which proves it now
		// follows the session from the new intent.
		third.hangUpCall();
		Host.runOnMain();
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void proximityDimsTheCallScreen() throws Exception {
		registerAndGoOnline();
		// A proximity sensor with a maximum range of 5 is added, so the call screen finds one to
		// listen to.
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(sensor).setMaximumRange(5f);
		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(sensor);
		NgnAVSession session = NgnAVSession.getSession(com.normevex.softphone.utils.Utility.makeSIPcall("304", false));
		CallActivity call = openCall(session).get();
		// A reading of 0, below the range, sets brightness to 0. A reading of 5, equal to the
		// maximum, sets -1, which leaves brightness to the system.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] { 0f }).build());
		assertEquals(0f, call.getWindow().getAttributes().screenBrightness, 0f);
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] { 5f }).build());
		assertEquals(-1f, call.getWindow().getAttributes().screenBrightness, 0f);
	}

	/**
	 * Starts an incoming audio call from the given uri, runs the posted work, and returns the
	 * started activity, which must be an IncomingCallActivity.
	 */
	private IncomingCallActivity ring(String from) throws Exception {
		NgnAVSession.incomingCall(from, NgnMediaType.Audio);
		Host.runOnMain();
		return (IncomingCallActivity) Host.openStartedActivity();
	}

	@Test
	public void incomingCallRingsAndIsAnswered() throws Exception {
		registerAndGoOnline();
		IncomingCallActivity incoming = ring("sip:250@pbx.example");
		assertTrue(NgnEngine.getInstance().getSoundService().isRingTonePlaying());
		// The shown name is the user part of the caller uri, here 250.
		assertEquals("250", ((TextView) incoming.findViewById(R.id.incomingCallcallerName)).getText().toString());
		incoming.findViewById(R.id.incomingCallbuttonAcceptCall).performClick();
		Intent call = shadowOf(incoming).getNextStartedActivity();
		assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
		// Accepting answers the session before the call screen opens.
		assertEquals(InviteState.INCALL, NgnAVSession.getSession(call.getLongExtra("sessionID", 0)).getState());
		Host.runOnMain();
		// The ringtone is found stopped only after queued main-thread work runs.
		assertFalse(NgnEngine.getInstance().getSoundService().isRingTonePlaying());
		assertTrue(incoming.isFinishing());
	}

	@Test
	public void rejectedCallHangsUpWithoutMissedCallButCallerHangUpIsNotified() throws Exception {
		registerAndGoOnline();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Counts notifications first, so a rejected call that adds none leaves the count
		// unchanged.
		int before = shadowOf(notifications).size();
		IncomingCallActivity incoming = ring("sip:251@pbx.example");
		incoming.findViewById(R.id.incomingCallbuttonHangUpCall).performClick();
		Host.runOnMain();
		assertTrue(incoming.isFinishing());
		assertEquals(before, shadowOf(notifications).size());

		IncomingCallActivity missed = ring("sip:252@pbx.example");
		// The ringing session is taken from the activity and hung up, which models the caller
		// giving up before an answer.
		NgnAVSession caller = missedSession(missed);
		caller.hangUpCall();
		Host.runOnMain();
		assertTrue(missed.isFinishing());
		Notification notification = latest(notifications);
		assertEquals(app.getString(R.string.missedCall), shadowOf(notification).getContentText());
		// The last saved intent of the missed-call notification is a recall of the caller,
		// carrying user part 252.
		Intent[] intents = ((ShadowPendingIntent) Shadow.extract(notification.contentIntent)).getSavedIntents();
		Intent recall = intents[intents.length - 1];
		assertEquals(DialPadActivity.RECALL_ACTION, recall.getAction());
		assertEquals("252", recall.getStringExtra(DialPadActivity.RECALL_NUMBER));
	}

	@Test
	public void doNotDisturbRefusesTheCallAndNotifiesIt() throws Exception {
		registerAndGoOnline();
		// Setting dndEnabled in the default shared preferences is enough for the next incoming
		// call to be refused.
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dndEnabled", true).commit();
		NgnAVSession session = NgnAVSession.incomingCall("sip:253@pbx.example", NgnMediaType.Audio);
		Host.runOnMain();
		// The call is refused at once: the session terminates and no activity starts. The
		// notification title is the caller's user part.
		assertEquals(InviteState.TERMINATED, session.getState());
		assertNull(shadowOf(app).getNextStartedActivity());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("253", shadowOf(latest(notifications)).getContentTitle());
		// A later refusal gets a notification of its own (ids go by the second), each recalling its caller.
		Thread.sleep(1000);
		NgnAVSession.incomingCall("sip:254@pbx.example", NgnMediaType.Audio);
		Host.runOnMain();
		assertEquals(2, shadowOf(notifications).size());
		for (Notification notification : shadowOf(notifications).getAllNotifications()) {
			Intent[] intents = ((ShadowPendingIntent) Shadow.extract(notification.contentIntent)).getSavedIntents();
			// Each notification's recall number matches its own title, so neither recalls the
			// other caller.
			assertEquals(shadowOf(notification).getContentTitle(), intents[intents.length - 1].getStringExtra(DialPadActivity.RECALL_NUMBER));
		}
	}

	/**
	 * getSession is private to BaseSipActivity, so it is opened by reflection.
	 */
	private static NgnAVSession missedSession(IncomingCallActivity activity) throws Exception {
		Method getSession = BaseSipActivity.class.getDeclaredMethod("getSession");
		getSession.setAccessible(true);
		return (NgnAVSession) getSession.invoke(activity);
	}

	/**
	 * Picks the notification with the largest when. Because of >=, a tie goes to the later one in
	 * iteration order, and the test fails if there is none.
	 */
	private static Notification latest(NotificationManager manager) {
		Notification latest = null;
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			if (latest == null || notification.when >= latest.when) {
				latest = notification;
			}
		}
		assertNotNull(latest);
		return latest;
	}
}
