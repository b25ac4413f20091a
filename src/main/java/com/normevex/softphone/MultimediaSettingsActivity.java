/*
 * Shows the multimedia preferences (haptic feedback, dial-pad tones, a checkbox per supported
 * audio and video codec, and the preferred video resolution) and writes them back each time the
 * screen pauses. onCreate builds the codec checkboxes from one DoubangoCodecs instance and fills
 * videoSizes. onResume copies the stored values into the widgets. onPause saves the two switches
 * to SystemConfig, lets the codecs object persist its toggles, and stores the chosen video size in
 * the NGN configuration service before applying it to the media session defaults. Codec toggles
 * live only in the shared codecs object until that pause.
 */
package com.normevex.softphone;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.normevex.softphone.config.SystemConfig;
import com.normevex.softphone.params.CodecItem;
import com.normevex.softphone.utils.CheckBoxPreference;
import com.normevex.softphone.utils.DoubangoCodecs;
import com.normevex.softphone.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.doubango.tinyWRAP.MediaSessionMgr;
import org.doubango.tinyWRAP.tmedia_pref_video_size_t;

public class MultimediaSettingsActivity extends SherlockActivity {

	//LOG TAG
	private static final String LOG_PREFIX = "MultimediaSettingsActivity";

	private CheckBoxPreference hapticFeedback;
	private CheckBoxPreference dialPadTones;
	private Spinner videoResolution;
	private LinearLayout audioCodecsList;
	private TextView videoCodecsLabel;
	private LinearLayout videoCodecsList;

	/**
	 * Shared by the checkbox click handlers and onPause; changes made here are persisted only when
	 * saveAndApply runs in onPause.
	 */
	private DoubangoCodecs codecs;
	/**
	 * Maps spinner rows to sizes: row i of videoResolution stands for videoSizes.get(i), so the
	 * spinner's entries must stay in the same order as the list filled in onCreate.
	 */
	private List<tmedia_pref_video_size_t> videoSizes;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multimedia_settings);
		
		hapticFeedback = (CheckBoxPreference) findViewById(R.id.hapticFeedbackCheckBox);
		hapticFeedback.setTitle(getString(R.string.hapticFeedback));
		hapticFeedback.setDescription(getString(R.string.hapticFeedbackDescription));
		
		dialPadTones = (CheckBoxPreference) findViewById(R.id.dialpadTones);
		dialPadTones.setTitle(getString(R.string.dialpadTones));
		dialPadTones.setDescription(getString(R.string.dialpadTonesDescription));
		
		videoResolution = (Spinner) findViewById(R.id.videoResolutionsSpinner);

		// populate list of supported codecs
		codecs = new DoubangoCodecs();
		audioCodecsList = (LinearLayout) findViewById(R.id.audioCodecsList);
		videoCodecsLabel = (TextView) findViewById(R.id.videoCodecsLabel);
		videoCodecsList = (LinearLayout) findViewById(R.id.videoCodecsList);

		populateList(audioCodecsList, codecs.getSupportedAudioCodecs());
		populateList(videoCodecsList, codecs.getSupportedVideoCodecs());
		
		// Filled in onCreate because loadSettings, run from every onResume, looks the stored size
		// up in this list.
		videoSizes = new ArrayList<tmedia_pref_video_size_t>();
		
		videoSizes.add(tmedia_pref_video_size_t.tmedia_pref_video_size_sqcif);
		videoSizes.add(tmedia_pref_video_size_t.tmedia_pref_video_size_qcif);
		videoSizes.add(tmedia_pref_video_size_t.tmedia_pref_video_size_qvga);
		videoSizes.add(tmedia_pref_video_size_t.tmedia_pref_video_size_cif);
		videoSizes.add(tmedia_pref_video_size_t.tmedia_pref_video_size_hvga);
		videoSizes.add(tmedia_pref_video_size_t.tmedia_pref_video_size_vga);
		videoSizes.add(tmedia_pref_video_size_t.tmedia_pref_video_size_4cif);
		videoSizes.add(tmedia_pref_video_size_t.tmedia_pref_video_size_svga);
		videoSizes.add(tmedia_pref_video_size_t.tmedia_pref_video_size_720p);
		videoSizes.add(tmedia_pref_video_size_t.tmedia_pref_video_size_16cif);
		videoSizes.add(tmedia_pref_video_size_t.tmedia_pref_video_size_1080p);
	}

	/**
	 * Saving on pause means leaving the screen by any route, Up or back, stores the current
	 * choices.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		// save and apply multimedia options
		SystemConfig config = App.getInstance().getSystemConfig(this);
		config.setHapticFeedback(hapticFeedback.isChecked());
		config.setDialPadTones(dialPadTones.isChecked());
		config.save(this);
		
		// save and apply codecs
		codecs.saveAndApply();

		INgnConfigurationService configSrv = NgnEngine.getInstance().getConfigurationService();
		// The selected row indexes videoSizes directly; e.g. row 2 picks qvga, the third size
		// added in onCreate.
		tmedia_pref_video_size_t videoSize = videoSizes.get(videoResolution.getSelectedItemPosition());
		configSrv.putString(NgnConfigurationEntry.QOS_PREF_VIDEO_SIZE, videoSize.toString());
		
		// The size goes to MediaSessionMgr only after the commit succeeds, so the live default and
		// the stored value stay in step; on failure only an error is logged.
		if (!configSrv.commit()) {
			Logger.error(LOG_PREFIX, "Error while saving video resolution!" );
		}
		else {
			MediaSessionMgr.defaultsSetPrefVideoSize(videoSize);
		}	
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadSettings();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * The stored size string is turned back into an enum constant with valueOf, which takes the
	 * constant name that onPause wrote with toString. Its index in videoSizes then picks the
	 * spinner row. With nothing stored, the engine's default size string is used.
	 */
	private void loadSettings() {
		SystemConfig config = App.getInstance().getSystemConfig(this);
		hapticFeedback.setChecked(config.isHapticFeedback());
		dialPadTones.setChecked(config.isDialPadTones());
		String videoSize = NgnEngine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.QOS_PREF_VIDEO_SIZE, NgnConfigurationEntry.DEFAULT_QOS_PREF_VIDEO_SIZE);
		this.videoResolution.setSelection(videoSizes.indexOf(tmedia_pref_video_size_t.valueOf(videoSize)));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Every menu item vibrates, including those handed on to the superclass.
		App.getInstance().hapticVibration(this);

		boolean consumed;
		switch (item.getItemId()) {
			case android.R.id.home:
				// This is called when the Home (Up) button is pressed
				// in the action bar.
				// Build the intent to go back to the settings activity.
				NavUtils.navigateUpTo(this, new Intent(this, SettingsActivity.class));
				consumed = true;
				break;	
			default:
				consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	/**
	 * Populate the list with disable/enable checkboxes.
	 * @param list the list to be populated.
	 * @param data the list of codecs to be used for populating the list.
	 */
	private void populateList(LinearLayout list, List<CodecItem> data) {
		
		// Adds one checkbox per codec to the given layout, in data order, each starting from
		// codec.isEnabled(); an empty list adds no rows.
		for (final CodecItem codec : data) {
			CheckBoxPreference pref = new CheckBoxPreference(this);
			pref.setTitle(codec.getName());
			pref.setDescription(codec.getDescription());
			pref.setChecked(codec.isEnabled());
			pref.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Only flips the codec inside the shared codecs object; nothing is written
					// until onPause.
					codecs.toggleCodecEnabled(codec);				
				}
			});
			list.addView(pref);
		}
	}
}
