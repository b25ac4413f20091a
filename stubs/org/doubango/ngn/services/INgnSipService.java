/* Stand-in for Doubango's SIP service interface. */
package org.doubango.ngn.services;

import android.content.Context;

import org.doubango.ngn.sip.NgnSipStack;

public interface INgnSipService {
	boolean register(Context context);
	boolean unRegister();
	boolean isRegistered();
	NgnSipStack getSipStack();
}
