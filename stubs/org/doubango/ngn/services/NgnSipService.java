/*
 * Stand-in for Doubango's SIP service: register/unRegister change the registered state and
 * broadcast the registration events; no SIP traffic is sent.
 */
package org.doubango.ngn.services;

import android.content.Context;
import android.content.Intent;

import org.doubango.ngn.NgnApplication;
import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventTypes;
import org.doubango.ngn.sip.NgnSipStack;

public class NgnSipService implements INgnSipService {
	private final NgnSipStack sipStack = new NgnSipStack();
	private boolean registered;

	/**
	 * The context is ignored and both events go out before this returns; Doubango's service sends
	 * a SIP REGISTER and reports the outcome later.
	 */
	public boolean register(Context context) {
		broadcast(NgnRegistrationEventTypes.REGISTRATION_INPROGRESS);
		registered = true;
		broadcast(NgnRegistrationEventTypes.REGISTRATION_OK);
		return true;
	}

	public boolean unRegister() {
		if (registered) {
			registered = false;
			broadcast(NgnRegistrationEventTypes.UNREGISTRATION_OK);
		}
		return true;
	}

	public boolean isRegistered() {
		return registered;
	}

	public NgnSipStack getSipStack() {
		return sipStack;
	}

	private static void broadcast(NgnRegistrationEventTypes type) {
		Intent intent = new Intent(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
		intent.putExtra(NgnEventArgs.EXTRA_EMBEDDED, new NgnRegistrationEventArgs(type));
		NgnApplication.getContext().sendBroadcast(intent);
	}
}
