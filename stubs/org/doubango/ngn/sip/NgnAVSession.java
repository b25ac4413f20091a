/*
 * Stand-in for Doubango's audio/video session (native media, not served). Sessions are kept by id,
 * ended ones too; each state change is broadcast as an invite event. The far end answers an
 * outgoing call at once; incomingCall is the far end's entry that rings this phone. No media flows;
 * video previews are plain views.
 */
package org.doubango.ngn.sip;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import org.doubango.ngn.NgnApplication;
import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnInviteEventArgs;
import org.doubango.ngn.media.NgnMediaType;

import java.util.LinkedHashMap;
import java.util.Map;

public class NgnAVSession extends NgnInviteSession {
	private static final Map<Long, NgnAVSession> sessions = new LinkedHashMap<Long, NgnAVSession>();
	private static long lastId = 0;

	private final long id;
	private final NgnMediaType mediaType;
	private String remotePartyUri;
	private long startTime;
	private boolean localHeld;
	private boolean microphoneMute;
	private boolean speakerphoneOn;
	private final StringBuilder sentDtmf = new StringBuilder();
	private int refCount = 1;
	private Context context;

	private NgnAVSession(NgnMediaType mediaType) {
		synchronized (sessions) {
			this.id = ++lastId;
			sessions.put(id, this);
		}
		this.mediaType = mediaType;
	}

	public static NgnAVSession createOutgoingSession(NgnSipStack sipStack, NgnMediaType mediaType) {
		return new NgnAVSession(mediaType);
	}

	/** The far end's part: a call arrives from remoteUri and the phone is told it is ringing. */
	public static NgnAVSession incomingCall(String remoteUri, NgnMediaType mediaType) {
		NgnAVSession session = new NgnAVSession(mediaType);
		session.remotePartyUri = remoteUri;
		session.changeState(InviteState.INCOMING);
		return session;
	}

	public static NgnAVSession getSession(long id) {
		synchronized (sessions) {
			return sessions.get(id);
		}
	}

	public static NgnAVSession getFirstActiveCallAndNot(long id) {
		synchronized (sessions) {
			for (NgnAVSession session : sessions.values()) {
				if (session.id != id && session.state == InviteState.INCALL && !session.localHeld) {
					return session;
				}
			}
		}
		return null;
	}

	private void changeState(InviteState newState) {
		state = newState;
		Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		intent.putExtra(NgnEventArgs.EXTRA_EMBEDDED, new NgnInviteEventArgs(id));
		NgnApplication.getContext().sendBroadcast(intent);
	}

	public long getId() {
		return id;
	}

	public NgnMediaType getMediaType() {
		return mediaType;
	}

	public void setRemotePartyUri(String uri) {
		remotePartyUri = uri;
	}

	public String getRemotePartyUri() {
		return remotePartyUri;
	}

	/** The user part of the remote URI, as no display name travels without SIP. */
	public String getRemotePartyDisplayName() {
		if (remotePartyUri == null) {
			return null;
		}
		String user = remotePartyUri.replaceFirst("^[a-z]+:", "");
		int at = user.indexOf('@');
		return at >= 0 ? user.substring(0, at) : user;
	}

	/** Fails, as the real engine does, while the SIP account is not registered. */
	public boolean makeCall(String uri) {
		if (!NgnEngine.getInstance().getSipService().isRegistered()) {
			return false;
		}
		remotePartyUri = uri;
		changeState(InviteState.INPROGRESS);
		startTime = System.currentTimeMillis();
		changeState(InviteState.INCALL);
		return true;
	}

	public boolean acceptCall() {
		if (state != InviteState.INCOMING) {
			return false;
		}
		startTime = System.currentTimeMillis();
		changeState(InviteState.INCALL);
		return true;
	}

	public boolean hangUpCall() {
		changeState(InviteState.TERMINATED);
		return true;
	}

	public boolean holdCall() {
		localHeld = true;
		return true;
	}

	public boolean resumeCall() {
		localHeld = false;
		return true;
	}

	public boolean isLocalHeld() {
		return localHeld;
	}

	public void setMicrophoneMute(boolean mute) {
		microphoneMute = mute;
	}

	public boolean isMicrophoneMute() {
		return microphoneMute;
	}

	public void setSpeakerphoneOn(boolean on) {
		speakerphoneOn = on;
	}

	public boolean isSpeakerOn() {
		return speakerphoneOn;
	}

	public boolean sendDTMF(int digit) {
		if (state != InviteState.INCALL || digit < 0 || digit > 11) {
			return false;
		}
		sentDtmf.append(digit == 10 ? "*" : digit == 11 ? "#" : Integer.toString(digit));
		return true;
	}

	/** The DTMF digits the far end has received so far. */
	public String getSentDtmf() {
		return sentDtmf.toString();
	}

	/** The call leaves this phone for the given URI. */
	public boolean transferCall(String uri) {
		remotePartyUri = uri;
		return hangUpCall();
	}

	public long getStartTime() {
		return startTime;
	}

	public void incRef() {
		refCount++;
	}

	public void decRef() {
		refCount--;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public boolean onVolumeChanged(boolean down) {
		return true;
	}

	public int compensCamRotation(boolean preview) {
		return 0;
	}

	public boolean setRotation(int rotation) {
		return true;
	}

	public boolean sendInfo(String content, String contentType) {
		return state == InviteState.INCALL;
	}

	public void setSendingVideo(boolean sending) {
	}

	/** A plain dark view where the far end's video would play. */
	public View startVideoConsumerPreview() {
		return previewView(Color.DKGRAY);
	}

	/** A plain view where the camera's preview would show. */
	public View startVideoProducerPreview() {
		return previewView(Color.GRAY);
	}

	private View previewView(int color) {
		if (context == null || mediaType == NgnMediaType.Audio) {
			return null;
		}
		View view = new View(context);
		view.setBackgroundColor(color);
		return view;
	}

	public void toggleCamera() {
	}
}
