/* Stand-in for Doubango's codec ids: one bit each, so a set of codecs is a bitmask. */
package org.doubango.tinyWRAP;

/**
 * Has fewer ids than Doubango's enum, which also lists codecs such as G.723 and T.140.
 */
public enum tdav_codec_id_t {
	tdav_codec_id_amr_nb_oa(1 << 0), tdav_codec_id_amr_nb_be(1 << 1), tdav_codec_id_gsm(1 << 4),
	tdav_codec_id_pcma(1 << 5), tdav_codec_id_pcmu(1 << 6), tdav_codec_id_ilbc(1 << 7),
	tdav_codec_id_speex_nb(1 << 8), tdav_codec_id_speex_wb(1 << 9), tdav_codec_id_speex_uwb(1 << 10),
	tdav_codec_id_g729ab(1 << 12), tdav_codec_id_g722(1 << 13), tdav_codec_id_opus(1 << 14),
	tdav_codec_id_h263(1 << 16), tdav_codec_id_h263p(1 << 17), tdav_codec_id_h263pp(1 << 18),
	tdav_codec_id_h264_bp(1 << 19), tdav_codec_id_h264_mp(1 << 20), tdav_codec_id_theora(1 << 22),
	tdav_codec_id_mp4ves_es(1 << 23), tdav_codec_id_vp8(1 << 24);

	private final int value;

	tdav_codec_id_t(int value) {
		this.value = value;
	}

	public final int swigValue() {
		return value;
	}
}
