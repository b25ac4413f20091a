/*
 * Exercises the PBX-backed screens under Robolectric against a PbxServer: credential and SIP
 * settings resets, the network test screen, connectivity changes, calling chat contacts, callback
 * calls, the call registry, contact search and contact details. Before each test the server is
 * started and Host.newProcess drops the app's singletons, so each test calls PbxTest.connect
 * itself with a version index and the matching USERS entry. Many tests loop over both versions and
 * expect the same screen behaviour. Background work is finished with Host.settle and posted UI
 * work with Host.runOnMain before assertions.
 */
package com.normevex.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.normevex.softphone.config.AccountConfig;
import com.normevex.softphone.config.SipAccountConfig;
import com.normevex.softphone.network.ConnectivityManager.NetworkStatus;
import com.normevex.softphone.params.CallRegistryItem;
import com.normevex.softphone.params.Contact;
import com.normevex.softphone.params.XmppUser;
import com.normevex.softphone.receivers.NetworkStatusReceiver;

import org.doubango.ngn.NgnEngine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import com.normevex.ws.NormeVexWebServicesFactory;

import server.PbxServer;

/** The PBX's jobs on both versions: J5, J6, J9, J10, J17, J18 (callback), J23-J26. */
@RunWith(RobolectricTestRunner.class)
public class PbxJobsTest {

	/**
	 * Indexed by version: version 0 logs in with a bare name, version 1 with a name plus domain.
	 */
	private static final String[] USERS = { "alice", "alice@pbx.example" };
	private Application app;

	@Before
	public void start() throws Exception {
		PbxServer.start();
		app = Host.newProcess();
	}

	private static void clickDialogButton(int which) {
		// Clicks a button of the newest dialog, then runs what the click posted so its effects are
		// visible.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		Host.runOnMain();
	}

	@Test
	public void resetCredentialsClearsConfigsAndStopsServices() throws Exception {
		PbxTest.connect(0, "alice", "secret");
		// Registering first lets the test see that confirming the reset leaves SIP unregistered.
		NgnEngine.getInstance().getSipService().register(app);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.resetCredentialsButton).performClick();
		// The confirmation dialog's title is the reset button's own text.
		assertEquals(((TextView) settings.findViewById(R.id.resetCredentialsButton)).getText(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertFalse(new AccountConfig(app).isDefined());
		assertEquals("", ((TextView) settings.findViewById(R.id.loginUsername)).getText().toString());
		assertFalse(NgnEngine.getInstance().getSipService().isRegistered());
	}

	@Test
	public void sipSettingsAreSavedWhenLeftAndReloadFromThePbx() throws Exception {
		PbxTest.connect(0, "alice", "secret");
		// The controller is kept so pause and resume can be driven by hand; leaving the screen
		// with pause is what saves the settings.
		ActivityController<SipSettingsActivity> controller = Robolectric.buildActivity(SipSettingsActivity.class).setup();
		SipSettingsActivity sip = controller.get();
		((EditText) sip.findViewById(R.id.overrideSipPrivateID)).setText("777");
		((EditText) sip.findViewById(R.id.overrideSipPassword)).setText("pw");
		((EditText) sip.findViewById(R.id.overrideSipRealm)).setText("");
		controller.pause();
		// Without a realm the account is not defined and nothing is saved.
		assertEquals("", new SipAccountConfig(app).getPrivateId());
		controller.resume();
		((EditText) sip.findViewById(R.id.overrideSipPrivateID)).setText("777");
		((EditText) sip.findViewById(R.id.overrideSipPassword)).setText("pw");
		((EditText) sip.findViewById(R.id.overrideSipRealm)).setText("pbx.example");
		((EditText) sip.findViewById(R.id.overrideSipPort)).setText("50a0");
		controller.pause();
		assertEquals("777", new SipAccountConfig(app).getPrivateId());
		assertEquals(5060, new SipAccountConfig(app).getPort());
		// A successful save also starts a service.
		assertNotNull(shadowOf(app).getNextStartedService());

		controller.resume();
		// The reset fetches the SIP config from the PBX in the background, so settle runs before
		// checking that the private ID field shows the server's 201.
		sip.findViewById(R.id.resetSipConfiguration).performClick();
		assertEquals(((TextView) sip.findViewById(R.id.resetSipConfiguration)).getText(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		Host.settle();
		assertEquals("201", ((TextView) sip.findViewById(R.id.overrideSipPrivateID)).getText().toString());
		assertEquals(app.getString(R.string.sipConfigurationRestored), CallsTest.latestDialogMessage());

		// Web services pointed at down.example make the next reset's fetch fail, which shows
		// errorWhileFetchingSipConfiguration.
		App.getInstance().setWebServicesInstance(NormeVexWebServicesFactory.get(app, NormeVexWebServicesFactory.Version.ORCHESTRA_5, "down.example"));
		sip.findViewById(R.id.resetSipConfiguration).performClick();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		Host.settle();
		assertEquals(app.getString(R.string.errorWhileFetchingSipConfiguration), CallsTest.latestDialogMessage());
	}

	@Test
	public void networkTestMarksEachCell() throws Exception {
		PbxTest.connect(0, "alice", "secret");
		NetworkTestActivity test = Robolectric.buildActivity(NetworkTestActivity.class).setup().get();
		Host.settle();
		// The web service port gets a checkmark while the SIP server port gets the delete sign and
		// its cell a yellow background.
		assertEquals(R.drawable.checkmark, shadowOf(((ImageView) test.findViewById(R.id.webServicePortStatus)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.delete_sign, shadowOf(((ImageView) test.findViewById(R.id.sipServerPortStatus)).getDrawable()).getCreatedFromResId());
		assertEquals(Color.YELLOW, ((ColorDrawable) test.findViewById(R.id.sipServerCell).getBackground()).getColor());
	}

	@Test
	public void connectivityChangeReconnectsOrStopsTheEngine() throws Exception {
		PbxTest.connect(0, "alice", "secret");
		// Marks the network down and drops the web services so the connectivity change must
		// restore both; runStartedServices runs what the receiver started, in order.
		App.getInstance().setNetworkStatus(NetworkStatus.NOT_CONNECTED);
		App.getInstance().setWebServicesInstance(null);
		new NetworkStatusReceiver().onReceive(app, new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		Host.runStartedServices();
		assertTrue(App.getInstance().isNetworkAvailable());
		assertNotNull(App.getInstance().getWebServicesInstance());

		AccountConfig account = new AccountConfig(app);
		// With the PBX address at down.example and the engine started, the next connectivity
		// change leaves the network unavailable and stops the engine.
		account.setPbxAddress("down.example");
		account.save(app);
		NgnEngine.getInstance().start();
		new NetworkStatusReceiver().onReceive(app, new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		Host.runStartedServices();
		assertFalse(App.getInstance().isNetworkAvailable());
		assertFalse(NgnEngine.getInstance().isStarted());
	}

	private ChatActivity chatWith(String username) {
		// The chat screen receives a user carrying only a username through its intent extra.
		XmppUser user = new XmppUser();
		user.setUsername(username);
		Intent intent = new Intent(app, ChatActivity.class).putExtra(ChatActivity.PARAM_XMPP_USER, user);
		return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
	}

	@Test
	public void callingAChatContactOffersItsExtensionsOnBothVersions() throws Exception {
		// Expected numbers per version: one on version 0, two on version 1, with 201 first in
		// both.
		String[][] expected = { { "201" }, { "201", "2010" } };
		for (int version = 0; version < 2; version++) {
			PbxTest.connect(version, USERS[version], "secret");
			ChatActivity chat = chatWith("alice@pbx.example");
			chat.onOptionsItemSelected(Host.menuItem(R.id.action_call_contact));
			Host.settle();
			AlertDialog numbers = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(expected[version].length, numbers.getListView().getAdapter().getCount());
			shadowOf(numbers).clickOnItem(0);
			// Choosing item 0 starts the dial pad with RECALL_ACTION and 201 as RECALL_NUMBER.
			Intent dial = shadowOf(chat).getNextStartedActivity();
			assertEquals(DialPadActivity.RECALL_ACTION, dial.getAction());
			assertEquals("201", dial.getStringExtra(DialPadActivity.RECALL_NUMBER));

			// A chat user the PBX does not know yields the noTelNumbers toast instead of a dialog.
			ChatActivity stranger = chatWith("nobody@pbx.example");
			stranger.onOptionsItemSelected(Host.menuItem(R.id.action_call_contact));
			Host.settle();
			assertEquals(app.getString(R.string.noTelNumbers), ShadowToast.getTextOfLatestToast());
		}
	}

	private DialPadActivity dialCallback(String number) {
		DialPadActivity dialPad = Robolectric.buildActivity(DialPadActivity.class,
				new Intent(DialPadActivity.RECALL_ACTION).putExtra(DialPadActivity.RECALL_NUMBER, number)).setup().get();
		return dialPad;
	}

	@Test
	public void callbackAsksTheNgPbxAndRefusesElsewhere() throws Exception {
		AccountConfig account = new AccountConfig(app);
		// Call type index 1 is set before any connection, which gives callbackNotConfigured; after
		// connecting to version 0 with a phone number the refusal becomes callbackNotSupported.
		account.setDefaultCallTypeIndex(1);
		account.save(app);
		dialCallback("0655");
		assertEquals(app.getString(R.string.callbackNotConfigured), CallsTest.latestDialogMessage());

		PbxTest.connect(0, "alice", "secret");
		account = new AccountConfig(app);
		account.setDefaultCallTypeIndex(1);
		account.setMyPhoneNumber("3331234");
		account.save(app);
		dialCallback("0655");
		assertEquals(app.getString(R.string.callbackNotSupported), CallsTest.latestDialogMessage());

		PbxTest.connect(1, USERS[1], "secret");
		dialCallback("0655");
		Host.settle();
		PbxServer pbx = PbxServer.start();
		// On version 1 the server records the callback as target then own number, e.g.
		// 0655>3331234.
		assertEquals("0655>3331234", pbx.callbacks.get(pbx.callbacks.size() - 1));
		account = new AccountConfig(app);
		// With my number set to me the server-side request fails and the callbackError toast
		// appears.
		account.setMyPhoneNumber("me");
		account.save(app);
		dialCallback("0656");
		Host.settle();
		assertEquals(app.getString(R.string.callbackError), ShadowToast.getTextOfLatestToast());
		// A request that fails before the PBX answers is an error too.
		ShadowToast.reset();
		// With no web services instance the request fails in the app; the toast was reset just
		// before, so the callbackError seen must come from this call.
		App.getInstance().setWebServicesInstance(null);
		dialCallback("0657");
		Host.settle();
		assertEquals(app.getString(R.string.callbackError), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void callRegistryPagesRefreshAndRecallOnBothVersions() throws Exception {
		for (int version = 0; version < 2; version++) {
			PbxTest.connect(version, USERS[version], "secret");
			CallRegistryActivity registry = Robolectric.buildActivity(CallRegistryActivity.class).setup().get();
			Host.settle();
			ListView list = (ListView) registry.findViewById(R.id.callRegistryListView);
			// The adapter holds one extra row after the calls, so count minus one is the number of
			// calls: 25 on the first page, 30 after the extra row loads more.
			assertEquals(25, list.getAdapter().getCount() - 1);
			CallRegistryItem newest = (CallRegistryItem) list.getItemAtPosition(0);
			// Newest call first: position 0 is 06550029 and position 1 is 06550028.
			assertEquals("06550029", newest.getNumber());
			View more = list.getAdapter().getView(25, null, list);
			assertEquals(View.VISIBLE, more.getVisibility());
			more.performClick();
			Host.settle();
			assertEquals(30, list.getAdapter().getCount() - 1);
			// After the last page loads, the extra row is hidden.
			assertEquals(View.GONE, more.getVisibility());
			int missed = 0;
			for (int i = 0; i < 30; i++) {
				CallRegistryItem item = (CallRegistryItem) list.getItemAtPosition(i);
				if (item.getCallType() == CallRegistryItem.CallType.MISSED) {
					missed++;
					View row = list.getAdapter().getView(i, null, list);
					assertEquals(Color.RED, ((TextView) row.findViewById(R.id.callRegistryItemCallType)).getCurrentTextColor());
				}
			}
			// Five of the 30 calls are missed, and each missed row shows its call type in red.
			assertEquals(5, missed);

			// Refreshing goes back to the first page of 25 calls.
			registry.onOptionsItemSelected(Host.menuItem(R.id.action_refresh_call_registry));
			Host.settle();
			assertEquals(25, list.getAdapter().getCount() - 1);
			list.performItemClick(null, 1, 1);
			Intent recall = shadowOf(registry).getNextStartedActivity();
			assertEquals("06550028", recall.getStringExtra("recallNumber"));
		}
	}

	private SearchContactsActivity search(String text) throws Exception {
		// Types the filter, waits 300 ms past SEARCH_DELAY_IN_MILLIS so the delayed search is due,
		// starts it on the main thread and waits for its page.
		SearchContactsActivity search = Robolectric.buildActivity(SearchContactsActivity.class).setup().get();
		((TextView) search.findViewById(R.id.contactsSearchFilter)).setText(text);
		Thread.sleep(App.SEARCH_DELAY_IN_MILLIS + 300);
		Host.runOnMain();
		Host.settle();
		return search;
	}

	@Test
	public void contactsSearchPagesAndOpensDetailsOnBothVersions() throws Exception {
		for (int version = 0; version < 2; version++) {
			PbxTest.connect(version, USERS[version], "secret");
			SearchContactsActivity search = search("a");
			ListView list = (ListView) search.findViewById(R.id.contactsSearchResults);
			assertEquals(25, list.getAdapter().getCount() - 1);
			// Clicking the extra row at position 25 loads more contacts for the same filter.
			list.getAdapter().getView(25, null, list).performClick();
			Host.settle();
			assertTrue(list.getAdapter().getCount() - 1 > 25);

			SearchContactsActivity one = search("Bianchi Marco");
			list = (ListView) one.findViewById(R.id.contactsSearchResults);
			assertEquals(1, list.getAdapter().getCount() - 1);
			// Clicking the only result stores the contact on App and starts
			// ContactDetailsActivity.
			list.performItemClick(null, 0, 0);
			assertEquals("Bianchi", App.getInstance().getContactToView().getSurname());
			assertEquals(ContactDetailsActivity.class.getName(), shadowOf(one).getNextStartedActivity().getComponent().getClassName());

			// A filter that matches nothing leaves only the extra row in the adapter.
			assertEquals(0, ((ListView) search("zzzz").findViewById(R.id.contactsSearchResults)).getAdapter().getCount() - 1);
		}
	}

	@Test
	public void aNewFilterDropsThePageStillLoadingOnBothSearchScreens() throws Exception {
		PbxTest.connect(1, USERS[1], "secret");
		// Bianchi Marco is one contact with four numbers.
		int[] rows = { 1, 4 };
		// The telephone search lists one row per number, so the one contact gives 1 row there and
		// 4 here.
		Class<?>[] screens = { SearchContactsActivity.class, SearchTelephoneActivity.class };
		for (int i = 0; i < screens.length; i++) {
			Activity search = Robolectric.buildActivity(screens[i].asSubclass(Activity.class)).setup().get();
			// The PBX is slow: the page for "a" is still waiting when the filter changes.
			final java.util.concurrent.CountDownLatch answer = new java.util.concurrent.CountDownLatch(1);
			// Blocks SERIAL_EXECUTOR with a task waiting on the latch, so the page for "a" queues
			// behind it; both filters are typed while it is blocked, and only the Bianchi Marco
			// rows may remain after release.
			android.os.AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
				public void run() {
					try {
						answer.await();
					} catch (InterruptedException e) {
					}
				}
			});
			for (String filter : new String[] { "a", "Bianchi Marco" }) {
				((TextView) search.findViewById(R.id.contactsSearchFilter)).setText(filter);
				Thread.sleep(App.SEARCH_DELAY_IN_MILLIS + 300);
				Host.runOnMain();
			}
			// Releasing the latch lets the queued pages run; settle waits for them and runs what
			// they posted.
			answer.countDown();
			Host.settle();
			ListView list = (ListView) search.findViewById(R.id.contactsSearchResults);
			assertEquals(rows[i], list.getAdapter().getCount() - 1);
		}
	}

	@Test
	public void contactDetailsShowTheFieldsAndActOnThem() throws Exception {
		PbxTest.connect(1, USERS[1], "secret");
		// Fetches the contact straight from the web services and hands it to App, where
		// ContactDetailsActivity reads it.
		Contact contact = App.getInstance().getWebServicesInstance().getContacts(App.getInstance().getWebServicesToken(app), "Bianchi", 1, 25).get(0);
		App.getInstance().setContactToView(contact);
		ContactDetailsActivity details = Robolectric.buildActivity(ContactDetailsActivity.class).setup().get();
		assertEquals("Marco", ((TextView) details.findViewById(R.id.contactDetailsName)).getText().toString());
		assertEquals(View.VISIBLE, details.findViewById(R.id.contactDetailsHomePhones).getVisibility());
		LinearLayout office = (LinearLayout) details.findViewById(R.id.contactDetailsOfficePhones);
		office.getChildAt(0).performClick();
		// Item 1 of an office phone's dialog opens the dial pad with RECALL_ACTION, item 2 starts
		// an intent with a tel: URI, and item 1 of the URL's dialog opens an http URI.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent call = shadowOf(details).getNextStartedActivity();
		assertEquals(DialPadActivity.RECALL_ACTION, call.getAction());
		assertEquals("06000100", call.getStringExtra(DialPadActivity.RECALL_NUMBER));
		office.getChildAt(0).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(Uri.parse("tel:06000100"), shadowOf(details).getNextStartedActivity().getData());
		details.findViewById(R.id.contactDetailsUrl).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(Uri.parse("http://acme.example"), shadowOf(details).getNextStartedActivity().getData());

		// A contact with only a name hides the URL, the office phone label and the surname.
		Contact empty = new Contact();
		empty.setName("Solo");
		App.getInstance().setContactToView(empty);
		ContactDetailsActivity bare = Robolectric.buildActivity(ContactDetailsActivity.class).setup().get();
		assertEquals(View.GONE, bare.findViewById(R.id.contactDetailsUrl).getVisibility());
		assertEquals(View.GONE, bare.findViewById(R.id.contactDetailsOfficeLabel).getVisibility());
		assertEquals(View.GONE, bare.findViewById(R.id.contactDetailsSurname).getVisibility());
	}
}
