/* Stand-in for Doubango's preferred video sizes. */
package org.doubango.tinyWRAP;

/**
 * A plain enum, without the swigValue numbers that Doubango's SWIG enum carries.
 */
public enum tmedia_pref_video_size_t {
	tmedia_pref_video_size_sqcif, tmedia_pref_video_size_qcif, tmedia_pref_video_size_qvga,
	tmedia_pref_video_size_cif, tmedia_pref_video_size_hvga, tmedia_pref_video_size_vga,
	tmedia_pref_video_size_4cif, tmedia_pref_video_size_svga, tmedia_pref_video_size_720p,
	tmedia_pref_video_size_16cif, tmedia_pref_video_size_1080p
}
