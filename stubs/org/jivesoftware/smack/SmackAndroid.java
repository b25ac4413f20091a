/*
 * Stand-in for smack-android's SmackAndroid (no smack-android 4.0.x is served): loads Smack's
 * configuration and makes sure a DNS resolver is set.
 */
package org.jivesoftware.smack;

import android.content.Context;

import org.jivesoftware.smack.util.DNSUtil;
import org.jivesoftware.smack.util.dns.javax.JavaxResolver;

public class SmackAndroid {
	private static SmackAndroid instance;

	private SmackAndroid() {
		SmackConfiguration.getVersion();
		if (DNSUtil.getDNSResolver() == null) {
			JavaxResolver.setup();
		}
	}

	public static synchronized SmackAndroid init(Context context) {
		if (instance == null) {
			instance = new SmackAndroid();
		}
		return instance;
	}
}
