/* Stand-in for Doubango's sound service: records which tone would play; no audio. */
package org.doubango.ngn.services;

public class NgnSoundService {
	private boolean ringTone;
	private boolean ringBackTone;

	public void startRingTone() {
		ringTone = true;
	}

	public void stopRingTone() {
		ringTone = false;
	}

	public void startRingBackTone() {
		ringBackTone = true;
	}

	public void stopRingBackTone() {
		ringBackTone = false;
	}

	public boolean isRingTonePlaying() {
		return ringTone;
	}

	public boolean isRingBackTonePlaying() {
		return ringBackTone;
	}
}
