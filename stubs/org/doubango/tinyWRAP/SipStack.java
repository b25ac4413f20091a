/*
 * Stand-in for Doubango's native SIP stack wrapper: the codecs it supports (no G.729, which needs
 * a licence in the real engine) and the active set.
 */
package org.doubango.tinyWRAP;

public class SipStack {
	private static int codecs;

	public static boolean isCodecSupported(tdav_codec_id_t codec) {
		return codec != tdav_codec_id_t.tdav_codec_id_g729ab;
	}

	public static void setCodecs_2(int newCodecs) {
		codecs = newCodecs;
	}

	public static int getCodecs() {
		return codecs;
	}
}
