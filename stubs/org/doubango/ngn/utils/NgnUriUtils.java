/* Stand-in for Doubango's URI helpers, working on the configured realm. */
package org.doubango.ngn.utils;

import org.doubango.ngn.NgnEngine;

public class NgnUriUtils {
	/** "sip:" URIs stay; a number or name becomes sip:NAME@REALM with the configured realm. */
	public static String makeValidSipUri(String uri) {
		if (uri == null || uri.trim().isEmpty()) {
			return null;
		}
		if (uri.startsWith("sip:") || uri.startsWith("sips:") || uri.startsWith("tel:")) {
			return uri;
		}
		String realm = NgnEngine.getInstance().getConfigurationService()
				.getString(NgnConfigurationEntry.NETWORK_REALM, NgnConfigurationEntry.DEFAULT_NETWORK_REALM);
		realm = realm.replaceFirst("^sip:", "");
		return uri.contains("@") ? "sip:" + uri : "sip:" + uri + "@" + realm;
	}

	/** The E.164 number of a tel: URI, or null. */
	public static String getValidPhoneNumber(String uri) {
		if (uri != null && uri.startsWith("tel:")) {
			String number = uri.substring(4).replaceAll("[^0-9+]", "");
			return number.isEmpty() ? null : number;
		}
		return null;
	}
}
