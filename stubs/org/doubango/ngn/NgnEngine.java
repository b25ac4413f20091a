/*
 * Stand-in for Doubango's NgnEngine (a native VoIP engine, not served): holds the SIP, sound and
 * configuration services and a started flag; no media is handled.
 */
package org.doubango.ngn;

import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.services.NgnConfigurationService;
import org.doubango.ngn.services.NgnSipService;
import org.doubango.ngn.services.NgnSoundService;

public class NgnEngine {
	private static NgnEngine instance;
	private final NgnSipService sipService = new NgnSipService();
	private final NgnSoundService soundService = new NgnSoundService();
	private INgnConfigurationService configurationService;
	private boolean started;

	public static synchronized NgnEngine getInstance() {
		if (instance == null) {
			instance = new NgnEngine();
		}
		return instance;
	}

	public synchronized boolean start() {
		// Only sets the flag; Doubango's engine starts its services and native stack here.
		started = true;
		return true;
	}

	public synchronized boolean stop() {
		sipService.unRegister();
		soundService.stopRingTone();
		soundService.stopRingBackTone();
		started = false;
		return true;
	}

	public boolean isStarted() {
		return started;
	}

	public INgnSipService getSipService() {
		return sipService;
	}

	public NgnSoundService getSoundService() {
		return soundService;
	}

	public synchronized INgnConfigurationService getConfigurationService() {
		if (configurationService == null) {
			configurationService = new NgnConfigurationService(NgnApplication.getContext());
		}
		return configurationService;
	}
}
