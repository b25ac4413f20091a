/*
 * Covers the do-not-disturb toggle of the main menu, the automation list and the multimedia
 * settings screen, each through its activity. Each test starts from a fresh process. Helpers set
 * the stored PBX version, build and click the do-not-disturb row, and fill and confirm the
 * automation dialog. lastSession finds the newest call session by scanning ids, which is how the
 * feature-code and automation tests see what was dialled.
 */
package com.normevex.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.normevex.softphone.config.AccountConfig;
import com.normevex.softphone.config.AutomationConfig;
import com.normevex.softphone.utils.CheckBoxPreference;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.sip.NgnInviteSession.InviteState;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.doubango.tinyWRAP.MediaSessionMgr;
import org.doubango.tinyWRAP.SipStack;
import org.doubango.tinyWRAP.tdav_codec_id_t;
import org.doubango.tinyWRAP.tmedia_pref_video_size_t;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** J21 (do not disturb), J27 (automation) and J8 (multimedia settings). */
@RunWith(RobolectricTestRunner.class)
public class CallFeaturesTest {

	/**
	 * Set anew by start, so no test sees another test's application.
	 */
	private Application app;

	@Before
	public void start() throws Exception {
		app = Host.newProcess();
	}

	/**
	 * The index is the ordinal of NormeVexWebServicesFactory.Version: 0 selects ORCHESTRA_5 and 1
	 * selects ORCHESTRA_NG.
	 */
	private static void setPbxVersion(int index) {
		AccountConfig account = App.getInstance().getAccountConfig(RuntimeEnvironment.getApplication());
		account.setPbxVersionIndex(index);
		account.save(RuntimeEnvironment.getApplication());
	}

	private View doNotDisturbRow(ChatListActivity chatList) {
		ListView menu = (ListView) chatList.findViewById(R.id.menuList);
		// Position 6 of the menu is taken to be the do-not-disturb row. With no view to recycle,
		// the adapter builds a fresh row whose checkbox reflects the stored flag at that moment.
		return menu.getAdapter().getView(6, null, menu);
	}

	/**
	 * The row built above is passed to the list as the clicked view at position 6. The checkbox
	 * returned afterwards is therefore the one the click handler updated.
	 */
	private CheckBox clickDoNotDisturb(ChatListActivity chatList, View row) throws Exception {
		((ListView) chatList.findViewById(R.id.menuList)).performItemClick(row, 6, 6);
		Host.settle();
		return (CheckBox) row.findViewById(R.id.mainMenuItemCheckBox);
	}

	@Test
	public void doNotDisturbOnNgDialsTheFeatureCodesAndFollowsTheResult() throws Exception {
		// With version index 1, switching do not disturb dials a feature code, which needs
		// registration and network. registerAndGoOnline provides both.
		setPbxVersion(1);
		CallsTest.registerAndGoOnline();
		ChatListActivity chatList = Robolectric.buildActivity(ChatListActivity.class).setup().get();
		View row = doNotDisturbRow(chatList);
		CheckBox checkBox = clickDoNotDisturb(chatList, row);
		assertTrue(checkBox.isChecked());
		assertTrue(App.getInstance().isDoNotDisturbActive(app));
		// Switching on dials *85 and switching off dials #85, read from the remote party of the
		// newest session.
		assertEquals("sip:*85@doubango.org", lastSession().getRemotePartyUri());

		// Drawn again, the row shows the stored state and a tap turns it off.
		row = doNotDisturbRow(chatList);
		assertTrue(((CheckBox) row.findViewById(R.id.mainMenuItemCheckBox)).isChecked());
		checkBox = clickDoNotDisturb(chatList, row);
		assertFalse(checkBox.isChecked());
		assertFalse(App.getInstance().isDoNotDisturbActive(app));
		assertEquals("sip:#85@doubango.org", lastSession().getRemotePartyUri());
	}

	@Test
	public void doNotDisturbFailureKeepsTheStateAndSaysSo() throws Exception {
		setPbxVersion(1);
		ChatListActivity chatList = Robolectric.buildActivity(ChatListActivity.class).setup().get();
		View row = doNotDisturbRow(chatList);
		CheckBox checkBox = clickDoNotDisturb(chatList, row);
		assertFalse(checkBox.isChecked());
		assertFalse(App.getInstance().isDoNotDisturbActive(app));
		// Without registration the feature-code call cannot be placed. The flag and the checkbox
		// stay off, and the error dialog shows the cantSetDND text.
		assertEquals(app.getString(R.string.cantSetDND), CallsTest.latestDialogMessage());

		// Orchestra 5 has no feature code to dial, so the toggle succeeds unregistered.
		setPbxVersion(0);
		// Reuses the row built before the version change; with index 0 the toggle goes through
		// without placing a call.
		checkBox = clickDoNotDisturb(chatList, row);
		assertTrue(checkBox.isChecked());
	}

	/**
	 * Checks ids 1 to 99 and keeps the last one that has a session, so the highest live id wins.
	 * If no session exists in that range, the result is null.
	 */
	private static NgnAVSession lastSession() {
		NgnAVSession last = null;
		for (long id = 1; id < 100; id++) {
			if (NgnAVSession.getSession(id) != null) {
				last = NgnAVSession.getSession(id);
			}
		}
		return last;
	}

	/**
	 * Always fills the newest dialog, so it must be called right after the action that opens one.
	 * It clicks the positive button, runs main-thread work, and returns the dialog so a caller can
	 * see whether it stayed open.
	 */
	private AlertDialog fillAutomationDialog(String label, String number, String dtmf, boolean hangUp) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		View view = shadowOf(dialog).getView();
		((EditText) view.findViewById(R.id.labelField)).setText(label);
		((EditText) view.findViewById(R.id.numberToCall)).setText(number);
		((EditText) view.findViewById(R.id.dtmfDigits)).setText(dtmf);
		((CheckBox) view.findViewById(R.id.hangUpCheckBox)).setChecked(hangUp);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.runOnMain();
		return dialog;
	}

	@Test
	public void automationItemsAreAddedEditedAndDeleted() {
		ActivityController<AutomationActivity> controller = Robolectric.buildActivity(AutomationActivity.class).setup();
		AutomationActivity automation = controller.get();
		// The add action opens the item dialog that fillAutomationDialog fills.
		automation.onOptionsItemSelected(Host.menuItem(R.id.action_add_automation));
		AlertDialog first = fillAutomationDialog("", "555", "1", false);
		// Without a label the dialog comes back.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != first || first.isShowing());
		// The same number, now with a label and hang-up set, is accepted and gives the list its
		// one item.
		fillAutomationDialog("Voicemail", "555", "12#", true);
		ListView list = (ListView) automation.findViewById(R.id.automationItemsList);
		assertEquals(1, list.getAdapter().getCount());
		// The stored config is checked, not just the list, to show the item was saved.
		assertTrue(new AutomationConfig(app).toString().contains("Voicemail"));

		// A long click on position 0 opens a choice dialog. As the steps below show, item 0 edits
		// the entry and item 1 deletes it.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		fillAutomationDialog("Mailbox", "556", "9", false);
		// The edited values are saved to the first stored item.
		assertEquals("Mailbox", new AutomationConfig(app).getItems().get(0).getLabel());

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Deleting empties both the visible list and the stored config.
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(new AutomationConfig(app).getItems().isEmpty());
	}

	@Test
	public void automationTapCallsSendsTheDigitsAndHangsUp() throws Exception {
		ActivityController<AutomationActivity> controller = Robolectric.buildActivity(AutomationActivity.class).setup();
		AutomationActivity automation = controller.get();
		automation.onOptionsItemSelected(Host.menuItem(R.id.action_add_automation));
		fillAutomationDialog("Voicemail", "555", "1*", true);
		ListView list = (ListView) automation.findViewById(R.id.automationItemsList);

		// The checks run in order. First the missing registration is reported, then, once
		// registered but marked not connected, the missing network.
		list.performItemClick(null, 0, 0);
		assertEquals(app.getString(R.string.notRegistered), CallsTest.latestDialogMessage());
		NgnEngine.getInstance().getSipService().register(app);
		App.getInstance().setNetworkStatus(com.normevex.softphone.network.ConnectivityManager.NetworkStatus.NOT_CONNECTED);
		list.performItemClick(null, 0, 0);
		assertEquals(app.getString(R.string.noInternetConnection), CallsTest.latestDialogMessage());

		CallsTest.registerAndGoOnline();
		list.performItemClick(null, 0, 0);
		Host.settle();
		NgnAVSession session = lastSession();
		// The item's number becomes the dialled party and its digits are sent on the session.
		// Because hang-up was set, the call ends and the progress view is hidden.
		assertEquals("sip:555@doubango.org", session.getRemotePartyUri());
		assertEquals("1*", session.getSentDtmf());
		assertEquals(InviteState.TERMINATED, session.getState());
		assertEquals(View.GONE, automation.findViewById(R.id.automationProgress).getVisibility());
	}

	@Test
	public void multimediaSettingsAreSavedWhenLeft() {
		// All changes are made on screen and checked only after pause, so the test shows the
		// values are saved when the screen is left.
		ActivityController<MultimediaSettingsActivity> controller = Robolectric.buildActivity(MultimediaSettingsActivity.class).setup();
		MultimediaSettingsActivity settings = controller.get();
		boolean haptic = App.getInstance().getSystemConfig(app).isHapticFeedback();
		// Tapping the prefValue box inside a preference row toggles that row.
		settings.findViewById(R.id.hapticFeedbackCheckBox).findViewById(R.id.prefValue).performClick();
		settings.findViewById(R.id.dialpadTones).findViewById(R.id.prefValue).performClick();
		CheckBoxPreference tonesRow = (CheckBoxPreference) settings.findViewById(R.id.dialpadTones);
		// The expected state after the row click below: the opposite of what the box click left.
		boolean tones = !tonesRow.isChecked();
		// A tap on the row outside the box toggles it too.
		tonesRow.performClick();
		assertEquals(tones, tonesRow.isChecked());
		LinearLayout audio = (LinearLayout) settings.findViewById(R.id.audioCodecsList);
		// PCMA is toggled twice and so comes back; PCMU is toggled once.
		audio.getChildAt(0).findViewById(R.id.prefValue).performClick();
		audio.getChildAt(0).findViewById(R.id.prefValue).performClick();
		audio.getChildAt(1).findViewById(R.id.prefValue).performClick();
		((Spinner) settings.findViewById(R.id.videoResolutionsSpinner)).setSelection(8);
		// Pausing is what saves the settings; nothing is asserted before it.
		controller.pause();

		assertEquals(!haptic, App.getInstance().getSystemConfig(app).isHapticFeedback());
		assertEquals(tones, App.getInstance().getSystemConfig(app).isDialPadTones());
		// MEDIA_CODECS is a bit mask of codec ids. The pcma bit must be set and the pcmu bit
		// clear, and the same mask must have reached the SIP stack.
		int codecs = NgnEngine.getInstance().getConfigurationService().getInt(NgnConfigurationEntry.MEDIA_CODECS, 0);
		int pcma = tdav_codec_id_t.tdav_codec_id_pcma.swigValue();
		int pcmu = tdav_codec_id_t.tdav_codec_id_pcmu.swigValue();
		assertEquals(pcma, codecs & pcma);
		assertEquals(0, codecs & pcmu);
		assertEquals(codecs, SipStack.getCodecs());
		// Spinner position 8 is expected to be 720p. It is stored as the enum constant's name and
		// also applied to the media session defaults.
		assertEquals("tmedia_pref_video_size_720p",
				NgnEngine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.QOS_PREF_VIDEO_SIZE, null));
		assertEquals(tmedia_pref_video_size_t.tmedia_pref_video_size_720p, MediaSessionMgr.defaultsGetPrefVideoSize());
	}
}
