/*
 * Adds SIP call handling to the side-menu base: while resumed, a receiver turns invite,
 * registration and media-plugin broadcasts into calls on empty protected hooks that subclasses
 * override. The call session is looked up by a long id from the current intent on each resume. It
 * is reference-counted and bound to this activity, then released on the next resume or on destroy.
 * Invite handling takes the call state from that bound session, not from the event, and starts or
 * stops ring and ringback tones before calling the hook. The helper getters treat a missing
 * session as a terminated call.
 */
package com.normevex.softphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

import com.normevex.softphone.utils.Logger;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnInviteEventArgs;
import org.doubango.ngn.events.NgnMediaPluginEventArgs;
import org.doubango.ngn.events.NgnMediaPluginEventTypes;
import org.doubango.ngn.events.NgnRegistrationEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventTypes;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.sip.NgnInviteSession;

public class BaseSipActivity extends BaseActivity {
	/**
	 * Intent extra key for the long session id read on each resume; an intent without it gives 0.
	 */
	public static final String SESSION_ID = "sessionID";
	protected static final String LOG_PREFIX = "BaseSipActivity";
	/**
	 * Bound call session, holding the one reference taken in setSession.
	 */
	private NgnAVSession mSession;
	/**
	 * Runs on the main thread for each matching broadcast; null, empty and unlisted actions are
	 * ignored.
	 */
	private final BroadcastReceiver sipReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (action != null
						&& !"".equals(action)) {
					if (NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action)) {
						handleActionInviteEvent(intent);
					} else if (NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT.equals(action)) {
						handleActionRegistrationEvent(intent);
					} else if (NgnMediaPluginEventArgs.ACTION_MEDIA_PLUGIN_EVENT.equals(action)) {
						handleActionMediaPluginEvent(intent);
					}
				}
			}
		}
	};

	/**
	 * The embedded args are only checked for null; the branch is picked by the bound session's
	 * state. Every branch except INCOMING stops the ringtone. REMOTE_RINGING, for example, swaps
	 * it for the ringback tone and then calls onSipCallInProgress.
	 */
	private void handleActionInviteEvent(Intent intent) {
		NgnInviteEventArgs args = (NgnInviteEventArgs) intent.getParcelableExtra(NgnInviteEventArgs.EXTRA_EMBEDDED);
		if (args == null)
			Logger.error(LOG_PREFIX, "received null args");
		else {
			NgnAVSession session = getSession();
			NgnInviteSession.InviteState state;
			// With no bound session the call counts as finished, so the terminated hook runs with
			// null.
			if (session == null) {
				Logger.info(LOG_PREFIX, "null session, assuming state is TERMINATED");
				state = NgnInviteSession.InviteState.TERMINATED;
			} else {
				state = session.getState();
			}
			switch (state) {
				case INCOMING:
					this.onSipIncomingCall(session);
					break;
				case INPROGRESS:
				case REMOTE_RINGING:
					NgnEngine.getInstance().getSoundService().stopRingTone();
					NgnEngine.getInstance().getSoundService().startRingBackTone();
					this.onSipCallInProgress(session);
					break;
				case EARLY_MEDIA:
					NgnEngine.getInstance().getSoundService().stopRingTone();
					NgnEngine.getInstance().getSoundService().stopRingBackTone();
					this.onSipEarlyMedia(session);
					break;
				case INCALL:
					NgnEngine.getInstance().getSoundService().stopRingTone();
					NgnEngine.getInstance().getSoundService().stopRingBackTone();
					this.onSipInCall(session);
					break;
				case TERMINATING:
				case TERMINATED:
					NgnEngine.getInstance().getSoundService().stopRingTone();
					NgnEngine.getInstance().getSoundService().stopRingBackTone();
					this.onSipTerminated(session);
					break;
				case NONE:
				default:
					NgnEngine.getInstance().getSoundService().stopRingTone();
					NgnEngine.getInstance().getSoundService().stopRingBackTone();
					this.onSipUnknownEvent(session);
					break;
			}
		}
	}

	private void handleActionRegistrationEvent(Intent intent) {
		NgnRegistrationEventArgs args = (NgnRegistrationEventArgs) intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
		if (args == null)
			Logger.error(LOG_PREFIX, "received null args");
		else {
			NgnRegistrationEventTypes regType = args.getEventType();
			// Without an event type, derive it from the current registration state
			if (regType == null) {
				boolean registered = NgnEngine.getInstance().getSipService().isRegistered();
				regType = registered ?
					NgnRegistrationEventTypes.REGISTRATION_OK :
					NgnRegistrationEventTypes.UNREGISTRATION_OK;
			}
			// Failures and in-progress changes alike go to onSipRegistering; anything unmatched
			// counts as unregistered.
			switch (regType) {
				case REGISTRATION_OK:
					this.onSipRegistered();
					break;
				case REGISTRATION_NOK:
				case REGISTRATION_INPROGRESS:
				case UNREGISTRATION_NOK:
				case UNREGISTRATION_INPROGRESS:
					this.onSipRegistering();					
					break;
				case UNREGISTRATION_OK:
				default:
					this.onSipUnregistered();
					break;
			}
		}
	}

	private void handleActionMediaPluginEvent(Intent intent) {
		NgnMediaPluginEventArgs args = (NgnMediaPluginEventArgs) intent.getParcelableExtra(NgnMediaPluginEventArgs.EXTRA_EMBEDDED);
		if (args == null)
			Logger.error(LOG_PREFIX, "received null args");
		else {
			// Only STARTED_OK reports video as started; every other outcome, even a successful
			// prepare, calls onVideoStopped.
			switch (args.getEventType()) {
				case STARTED_OK:
					this.onVideoStarted();
					break;
				case PREPARED_OK:
				case STOPPED_OK:
				case STARTED_NOK:
				case PREPARED_NOK:
				case STOPPED_NOK:
				default:
					this.onVideoStopped();
					break;
			}
		}
	}

	protected NgnAVSession getSession() {
		return mSession;
	}

	/**
	 * When no session matches the id, mSession becomes null and the hooks later receive null.
	 * Otherwise one reference is taken and this activity becomes its context; unsetSession undoes
	 * both.
	 */
	private void setSession(long id) {
		mSession = NgnAVSession.getSession(id);
		if (mSession != null) {
			mSession.incRef();
			mSession.setContext(this);
		}
	}

	/**
	 * Drops the context and the reference but leaves the field set; onResume overwrites it right
	 * after through setSession.
	 */
	private void unsetSession() {
		if (mSession != null) {
			mSession.setContext(null);
			mSession.decRef();
		}
	}

	protected void onResume() {
		super.onResume();
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		intentFilter.addAction(NgnMediaPluginEventArgs.ACTION_MEDIA_PLUGIN_EVENT); 
		intentFilter.addAction(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
		this.registerReceiver(this.sipReceiver, intentFilter);
		// The session is rebound from the latest intent on every resume, releasing the reference
		// taken before.
		final long sessionId = this.getIntent().getLongExtra(SESSION_ID, 0);
		this.unsetSession();
		this.setSession(sessionId);
	}

	protected void onDestroy() {
		// The session is released before the superclass teardown runs.
		this.unsetSession();
		super.onDestroy();
	}

	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so SIP events reach the hooks only while
		// resumed.
		this.unregisterReceiver(this.sipReceiver);
	}

	/**
	 * The intent is kept for the resume that follows, which releases the old session and binds the
	 * new one, so each reference taken in setSession is matched by one release.
	 */
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	/**
	 * Only volume keys are handled here. With an active session the volume change goes to it; with
	 * none the terminated hook runs. Other keys go to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = false;
		// Volume down passes true, and the session's return value decides whether the key is
		// consumed; with no session bRet stays false, so the key is not consumed.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			final NgnAVSession session = this.getSession();
			if (session != null)
				bRet = session.onVolumeChanged(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN);
			else
				this.onSipTerminated(session);
		} else
			bRet = super.onKeyDown(keyCode, event);

		return bRet;
	}

	/**
	 * Never returns null: a missing session stops both tones, fires the terminated hook and gives
	 * "", and a session with no display name also gives "".
	 */
	protected String getSipRemotePartyDisplayName() {
		String sRet;
		final NgnAVSession session = getSession();
		if (session == null) {
			NgnEngine.getInstance().getSoundService().stopRingTone();
			NgnEngine.getInstance().getSoundService().stopRingBackTone();
			this.onSipTerminated(session);
			sRet = "";
		} else {
			sRet = session.getRemotePartyDisplayName();
			if (sRet == null)
				sRet = "";
		}
		return sRet;
	}

	/**
	 * True only for AudioVideo or Video media. A missing session stops both tones, fires the
	 * terminated hook, logs, and gives false.
	 */
	protected boolean isVideoCall() {
		boolean bRet = false;
		final NgnAVSession session = getSession();
		if (session == null) {
			NgnEngine.getInstance().getSoundService().stopRingTone();
			NgnEngine.getInstance().getSoundService().stopRingBackTone();
			this.onSipTerminated(session);
			Logger.error(LOG_PREFIX, "isVideoCall null session");
		} else {
			NgnMediaType mediaType = session.getMediaType();
			if (mediaType == NgnMediaType.AudioVideo || mediaType == NgnMediaType.Video)
				bRet = true;
		}
		return bRet;
	}

	/**
	 * These hooks do nothing by default and subclasses override the ones they need; the session
	 * argument can be null when no session is bound.
	 */
	protected void onSipIncomingCall(NgnAVSession session) {
	}

	protected void onSipCallInProgress(NgnAVSession session) {
	}

	protected void onSipEarlyMedia(NgnAVSession session) {
	}

	protected void onSipInCall(NgnAVSession session) {
	}

	protected void onSipUnknownEvent(NgnAVSession session) {
	}

	protected void onSipTerminated(NgnAVSession session) {
	}

	protected void onSipUnregistered() {
	}

	protected void onSipRegistering() {
	}

	protected void onSipRegistered() {
	}

	protected void onVideoStarted() {
	}

	protected void onVideoStopped() {
	}

}
