package com.normevex.ws;

import android.content.Context;

/**
 * Builds the web services client of the configured PBX version. The stored version index is the
 * ordinal of Version, so the order of the constants must not change.
 */
public class NormeVexWebServicesFactory {

	public enum Version { ORCHESTRA_5, ORCHESTRA_NG }

	public static NormeVexWebServices get(Context context, Version version, String pbxAddress) {
		if (version == Version.ORCHESTRA_NG) {
			return new OrchestraNGWebServices(context, pbxAddress);
		}
		return new Orchestra5WebServices(pbxAddress);
	}
}
