/* Stand-in for Doubango's configuration keys and the defaults the app reads. */
package org.doubango.ngn.utils;

import org.doubango.tinyWRAP.tdav_codec_id_t;

public class NgnConfigurationEntry {
	public static final String IDENTITY_DISPLAY_NAME = "IDENTITY_DISPLAY_NAME";
	public static final String IDENTITY_IMPU = "IDENTITY_IMPU";
	public static final String IDENTITY_IMPI = "IDENTITY_IMPI";
	public static final String IDENTITY_PASSWORD = "IDENTITY_PASSWORD";
	public static final String NETWORK_PCSCF_HOST = "NETWORK_PCSCF_HOST";
	public static final String NETWORK_PCSCF_PORT = "NETWORK_PCSCF_PORT";
	public static final String NETWORK_REALM = "NETWORK_REALM";
	public static final String NETWORK_USE_WIFI = "NETWORK_USE_WIFI";
	public static final String NETWORK_USE_3G = "NETWORK_USE_3G";
	public static final String NETWORK_REGISTRATION_TIMEOUT = "NETWORK_REGISTRATION_TIMEOUT";
	public static final String NETWORK_USE_EARLY_IMS = "NETWORK_USE_EARLY_IMS";
	public static final String NETWORK_USE_SIGCOMP = "NETWORK_USE_SIGCOMP";
	public static final String NETWORK_IP_VERSION = "NETWORK_IP_VERSION";
	public static final String NETWORK_TRANSPORT = "NETWORK_TRANSPORT";
	public static final String GENERAL_SEND_DEVICE_INFO = "GENERAL_SEND_DEVICE_INFO";
	public static final String GENERAL_ENUM_DOMAIN = "GENERAL_ENUM_DOMAIN";
	public static final String MEDIA_CODECS = "MEDIA_CODECS";
	public static final String QOS_PREF_VIDEO_SIZE = "QOS_PREF_VIDEO_SIZE";

	public static final String DEFAULT_NETWORK_REALM = "doubango.org";
	public static final String DEFAULT_QOS_PREF_VIDEO_SIZE = "tmedia_pref_video_size_cif";
	public static final int DEFAULT_MEDIA_CODECS = tdav_codec_id_t.tdav_codec_id_pcma.swigValue()
			| tdav_codec_id_t.tdav_codec_id_pcmu.swigValue()
			| tdav_codec_id_t.tdav_codec_id_gsm.swigValue()
			| tdav_codec_id_t.tdav_codec_id_vp8.swigValue()
			| tdav_codec_id_t.tdav_codec_id_h264_bp.swigValue();
}
