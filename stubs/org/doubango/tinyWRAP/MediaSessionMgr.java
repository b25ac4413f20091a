/* Stand-in for Doubango's media session defaults. */
package org.doubango.tinyWRAP;

/**
 * Keeps the size in a static field and always reports success, instead of passing it to Doubango's
 * native engine.
 */
public class MediaSessionMgr {
	private static tmedia_pref_video_size_t prefVideoSize = tmedia_pref_video_size_t.tmedia_pref_video_size_cif;

	public static boolean defaultsSetPrefVideoSize(tmedia_pref_video_size_t size) {
		prefVideoSize = size;
		return true;
	}

	public static tmedia_pref_video_size_t defaultsGetPrefVideoSize() {
		return prefVideoSize;
	}
}
