package com.normevex.softphone.utils;

import com.normevex.softphone.params.CodecItem;

import java.util.ArrayList;
import java.util.List;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.doubango.tinyWRAP.SipStack;
import org.doubango.tinyWRAP.tdav_codec_id_t;

/**
 * Doubango supported codecs
 */
public class DoubangoCodecs {
	private static final String LOG_PREFIX = "DoubangoCodecs";

	private final INgnConfigurationService config;

	private final List<CodecItem> audioCodecs = new ArrayList<CodecItem>();
	private final List<CodecItem> videoCodecs = new ArrayList<CodecItem>();

	private int activeCodecs;

	public DoubangoCodecs() {
		this.config = NgnEngine.getInstance().getConfigurationService();
		this.activeCodecs = this.config.getInt(NgnConfigurationEntry.MEDIA_CODECS, NgnConfigurationEntry.DEFAULT_MEDIA_CODECS);

		this.populateAudioCodecs();
		this.populateVideoCodecs();
	}

	private void disableG729fromDefaults() {
		if (this.isEnabled(tdav_codec_id_t.tdav_codec_id_g729ab.swigValue())) {
			for (CodecItem codec : this.audioCodecs) {
				if (codec.getId() == tdav_codec_id_t.tdav_codec_id_g729ab.swigValue()) {
					this.toggleCodecEnabled(codec);
					this.saveAndApply();
				}
			}
		}
	}

	/**
	 * Get all supported audio codecs
	 * @return a list of supported audio codecs
	 */
	public List<CodecItem> getSupportedAudioCodecs() {
		return this.audioCodecs;
	}

	/**
	 * Get all supported video codecs
	 * @return a list of supported video codecs
	 */
	public List<CodecItem> getSupportedVideoCodecs() {
		return this.videoCodecs;
	}

	private void populateAudioCodecs() {
		this.audioCodecs.add(new CodecItem(tdav_codec_id_t.tdav_codec_id_pcma.swigValue(), "PCMA", "PCMA (8 KHz)", isEnabled(tdav_codec_id_t.tdav_codec_id_pcma.swigValue())));
		this.audioCodecs.add(new CodecItem(tdav_codec_id_t.tdav_codec_id_pcmu.swigValue(), "PCMU", "PCMU (8 KHz)", isEnabled(tdav_codec_id_t.tdav_codec_id_pcmu.swigValue())));
		this.addIfSupported(this.audioCodecs, tdav_codec_id_t.tdav_codec_id_gsm,          "GSM",         "GSM (8 KHz)");
		this.addIfSupported(this.audioCodecs, tdav_codec_id_t.tdav_codec_id_amr_nb_oa,    "AMR-NB-OA",   "AMR Narrow Band Octet Aligned (8 KHz)");
		this.addIfSupported(this.audioCodecs, tdav_codec_id_t.tdav_codec_id_amr_nb_be,    "AMR-NB-BE",   "AMR Narrow Band Bandwidth Efficient (8 KHz)");
		this.addIfSupported(this.audioCodecs, tdav_codec_id_t.tdav_codec_id_ilbc,         "iLBC",        "internet Low Bitrate Codec (8 KHz)");
		this.addIfSupported(this.audioCodecs, tdav_codec_id_t.tdav_codec_id_speex_nb,     "Speex-NB",    "Speex Narrow-Band (8 KHz)");
		this.addIfSupported(this.audioCodecs, tdav_codec_id_t.tdav_codec_id_speex_wb,     "Speex-WB",    "Speex Wide-Band (16 KHz)");
		this.addIfSupported(this.audioCodecs, tdav_codec_id_t.tdav_codec_id_speex_uwb,    "Speex-UWB",   "Speex Ultra Wide-Band (32 KHz)");
		this.addIfSupported(this.audioCodecs, tdav_codec_id_t.tdav_codec_id_opus,         "OPUS",        "OPUS (8 - 48 KHz)");
		this.addIfSupported(this.audioCodecs, tdav_codec_id_t.tdav_codec_id_g722,         "G.722",       "G722 HD Voice (16 KHz)");
		this.addIfSupported(this.audioCodecs, tdav_codec_id_t.tdav_codec_id_g729ab,       "G.729",       "G729 Annex A/B (8 KHz)");
	}

	private void populateVideoCodecs() {
		this.addIfSupported(this.videoCodecs, tdav_codec_id_t.tdav_codec_id_vp8,        "VP8",        "Google VP8");
		this.addIfSupported(this.videoCodecs, tdav_codec_id_t.tdav_codec_id_mp4ves_es,  "MP4V-ES",    "MPEG-4 Part 2");
		this.addIfSupported(this.videoCodecs, tdav_codec_id_t.tdav_codec_id_theora,     "Theora",     "OGG Theora");
		this.addIfSupported(this.videoCodecs, tdav_codec_id_t.tdav_codec_id_h264_bp,    "H264-BP",    "H.264 Base Profile");
		this.addIfSupported(this.videoCodecs, tdav_codec_id_t.tdav_codec_id_h264_mp,    "H264-MP",    "H.264 Main Profile");
		this.addIfSupported(this.videoCodecs, tdav_codec_id_t.tdav_codec_id_h263,       "H.263",      "H.263");
		this.addIfSupported(this.videoCodecs, tdav_codec_id_t.tdav_codec_id_h263p,      "H.263+",     "H.263-1998");
		this.addIfSupported(this.videoCodecs, tdav_codec_id_t.tdav_codec_id_h263pp,     "H.263++",    "H.263-2000");
	}

	/**
	 * Adds a codec to the given list <code>list</code> if it is supported by the current Doubango installation
	 * @param list the list to which the codec will be added to
	 * @param codecId the SWIG identifier of the codec as defined in tdav_codec_id_t enum
	 * @param name the name of the codec
	 * @param description the default codec description
	 */
	private void addIfSupported(List<CodecItem> list, tdav_codec_id_t codecId, String name, String description) {
		if (SipStack.isCodecSupported(codecId)) {
			list.add(new CodecItem(codecId.swigValue(), name, description, this.isEnabled(codecId.swigValue())));
		}
	}

	private boolean isEnabled(int swigCode) {
		return (this.activeCodecs & swigCode) == swigCode;
	}

	/**
	 * Enables/disables a codec. If a codec is enabled then it is disabled or vice-versa. Note that this operation is
	 * applied only to the current codec list instance. You need to call <code>DoubangoCodecs.saveAndApply()</code> to
	 * save the configuration so that it works across application restart
	 * @param givenCodec the codec to toggle
	 * @return the codec item with the updated state, or the given one if it is not supported
	 * @see <i>org.doubango.tinyWRAP.tdav_codec_id_t</i>
	 */
	public CodecItem toggleCodecEnabled(CodecItem givenCodec) {
		// is this codec supported
		final int audioIndex = this.audioCodecs.indexOf(givenCodec);
		final int videoIndex = this.videoCodecs.indexOf(givenCodec);
		if (audioIndex >= 0 || videoIndex >= 0) {
			final boolean isEnabled;

			// toggle state
			if (this.isEnabled(givenCodec.getId())) {
				this.activeCodecs &= ~givenCodec.getId();
				isEnabled = false;
			}
			else {
				this.activeCodecs |= givenCodec.getId();
				isEnabled = true;
			}

			// store the new codec item with the updated state
			final CodecItem newCodec = new CodecItem(
											givenCodec.getId(),
											givenCodec.getName(),
											givenCodec.getDescription(),
											isEnabled
										);

			// swap the old codec item with the new one (with updated state) in the codecs list
			if (audioIndex >= 0) {
				this.audioCodecs.set(audioIndex, newCodec);
			}
			else {
				this.videoCodecs.set(videoIndex, newCodec);
			}
			givenCodec = newCodec; // update the codec state
		}
		else {
			Logger.debug(LOG_PREFIX, "Trying to enable/disable codec: " + givenCodec.getName() + " (id = " + givenCodec.getId() + ") that is not supported");
		}
		return givenCodec;
	}

	/**
	 * Stores the new codec configuration and apply the changes
	 */
	public void saveAndApply() {
		this.config.putInt(NgnConfigurationEntry.MEDIA_CODECS, this.activeCodecs);
		SipStack.setCodecs_2(this.activeCodecs);

		if (!this.config.commit()) {
			Logger.error(LOG_PREFIX, "Failed to save codec configuration!");
		}
	}
}
