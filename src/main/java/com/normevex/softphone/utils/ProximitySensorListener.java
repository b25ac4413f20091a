package com.normevex.softphone.utils;

public interface ProximitySensorListener {
	/**
	 * Proximity sensor when far
	 * This function is used to turn on the screen when the phone is positioned close to the hand (and not to the ear)
	 */
	void onProximitySensorFar();
	
	/**
	 * Proximity sensor when near
	 * This function is used to turn off the screen when the phone is positioned close to the ear (and not to the hand)
	 */
	void onProximitySensorNear();
}
