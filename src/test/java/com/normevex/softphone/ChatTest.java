package com.normevex.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.normevex.softphone.config.XmppAccountConfig;
import com.normevex.softphone.network.ConnectivityManager.NetworkStatus;
import com.normevex.softphone.services.XmppService;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.normevex.softphone.db.MessagesProvider;

import java.io.File;
import java.nio.file.Files;

import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.robolectric.android.controller.ActivityController;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.normevex.softphone.params.XmppUser;

import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The chat against the local Prosody: J4's XMPP part, J11-J16, J22, J31. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	/**
	 * Replaced before every test by the application of the new process; the tests use it for
	 * system services, strings, the content resolver and the cache folder.
	 */
	private Application app;
	/**
	 * The contact's own session, opened by chatListWithBob or the settings test; it stays null in
	 * tests that never open it, which stop() allows for.
	 */
	private XMPPTCPConnection bob;

	@Before
	public void start() throws Exception {
		app = Host.newProcess();
	}

	@After
	public void stop() throws Exception {
		// Only a live connection is disconnected; bob is null whenever the test never connected
		// it.
		if (bob != null && bob.isConnected()) {
			bob.disconnect();
		}
		// The app's connection can be null, because withoutAConnectionTheChatSaysSo never logs in.
		if (App.getInstance().getXmppConnection() != null && App.getInstance().getXmppConnection().isConnected()) {
			App.getInstance().getXmppConnection().disconnect();
		}
	}

	/** The other user: a second Smack connection. */
	static XMPPTCPConnection other(String user, String password) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "pbx.example");
		// Plain TCP with no TLS to the local server.
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPTCPConnection connection = new XMPPTCPConnection(config);
		connection.connect();
		// Resource "test" gives this session its own full JID, so it runs beside the app's session
		// for the same account, as aliceElsewhere does.
		connection.login(user, password, "test");
		return connection;
	}

	/** The XMPP part of the connect flow, past the licence: the account derived from the PBX login. */
	static void loginAsAlice() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The network is marked as Wi-Fi with the PBX reachable before login, so the XMPP step
		// runs as it would after a successful PBX login.
		App.getInstance().setNetworkStatus(NetworkStatus.WIFI_WITH_PBX_REACHABLE);
		XmppAccountConfig jabberAccount = App.getInstance().getXmppAccountConfig(app);
		jabberAccount.setAccount("alice@pbx.example");
		jabberAccount.setPassword("secret");
		// The account is saved before login, so later code that builds a new XmppAccountConfig
		// from the app reads these values back.
		jabberAccount.save(app);
		XmppService.login(jabberAccount);
		// The started service runs here, so the connection already exists when loginAsAlice
		// returns; derivedAccountLogsIn asserts on it with no wait.
		Host.runStartedServices();
	}

	@Test
	public void derivedAccountLogsIn() throws Exception {
		long begin = System.currentTimeMillis();
		loginAsAlice();
		// The duration is only printed, never asserted.
		System.out.println("login took " + (System.currentTimeMillis() - begin));
		assertTrue(App.getInstance().isXMPPConnectionAvailable());
		assertTrue(App.getInstance().getXmppConnection().isAuthenticated());
		// A successful login also leaves a FileTransferManager in place, which the file test
		// depends on.
		assertNotNull(App.getInstance().getFileTransferManager());
	}

	/** Empties the roster of an account, through a connection of its own. */
	static void clearRoster(String user, String password) throws Exception {
		XMPPTCPConnection connection = other(user, password);
		Roster roster = connection.getRoster();
		// Every entry is removed, so roster rows and counts in later asserts come only from what
		// the test itself adds.
		for (RosterEntry entry : roster.getEntries()) {
			roster.removeEntry(entry);
		}
		// This session only clears the roster and is closed at once.
		connection.disconnect();
	}

	/**
	 * Polls up to 100 times, 50 ms apart, which is about five seconds; between tries, started
	 * services and main-thread work run so that server events reaching the app get handled.
	 */
	static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(50);
			Host.runStartedServices();
			Host.runOnMain();
		}
		// Fails the test when the condition still does not hold after the last try; a condition
		// that is true at once skips the loop entirely.
		assertTrue(condition.call());
		// A final main-thread pass flushes UI work that the last handled event posted.
		Host.runOnMain();
	}

	private ChatListActivity chatListWithBob() throws Exception {
		// Both rosters are emptied before alice logs in, so bob ends up at row 0 of the chat list.
		clearRoster("alice", "secret");
		clearRoster("bob", "secret2");
		bob = other("bob", "secret2");
		// Bob accepts every subscription request, so the request sent by the add-contact dialog
		// succeeds and bob's presence reaches alice.
		bob.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		// An 8x8 black PNG serves as bob's vCard avatar, so the tests can check that avatars load
		// or stay off.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
		VCard card = new VCard();
		card.setAvatar(png.toByteArray());
		card.save(bob);
		loginAsAlice();
		// setup() takes the activity through create, start and resume.
		final ChatListActivity chatList = Robolectric.buildActivity(ChatListActivity.class).setup().get();
		// The add-contact dialog gets a JID, an alias and a group; all three are checked later in
		// rosterShowsContactsAndFollowsPresence.
		chatList.onOptionsItemSelected(Host.menuItem(R.id.action_add_group_contact));
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		View view = shadowOf(add).getView();
		((TextView) view.findViewById(R.id.newChatContactID)).setText("bob@pbx.example");
		((TextView) view.findViewById(R.id.newChatContactAlias)).setText("Bob");
		((TextView) view.findViewById(R.id.newChatContactGroup)).setText("Friends");
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.runOnMain();
		Host.runStartedServices();
		// Bob counts as online only after the subscription and presence exchange completes, which
		// happens asynchronously.
		waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				XmppUser user = App.getInstance().getXmppUser("bob@pbx.example");
				return user != null && user.isOnline();
			}
		});
		return chatList;
	}

	private static View row(ChatListActivity chatList, int position) {
		ListView list = (ListView) chatList.findViewById(R.id.chatList);
		// A fresh row is built from the adapter on every call, so it shows current data rather
		// than a view built before the change.
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void rosterShowsContactsAndFollowsPresence() throws Exception {
		final ChatListActivity chatList = chatListWithBob();
		// The group typed into the dialog must reach the server-side roster entry.
		assertEquals("Friends", App.getInstance().getXmppConnection().getRoster().getEntry("bob@pbx.example").getGroups().iterator().next().getName());
		View row = row(chatList, 0);
		assertEquals("Bob", ((TextView) row.findViewById(R.id.contactName)).getText().toString());
		// Green marks an available contact.
		assertEquals(Color.GREEN, ((ColorDrawable) row.findViewById(R.id.contactOnlineStatusIndicator).getBackground()).getColor());

		// The contact's avatar is loaded; two offline contacts with the same name each get a row.
		XmppService.addJabberIDtoRoster("carol@pbx.example", "Alex", "");
		// Two offline contacts share the alias "Alex"; the count of 3 (bob plus both) shows that
		// equal names do not merge rows.
		XmppService.addJabberIDtoRoster("dave@pbx.example", "Alex", "");
		Host.runStartedServices();
		waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return App.getInstance().getXmppUser("bob@pbx.example").getAvatar() != null
						&& ((ListView) chatList.findViewById(R.id.chatList)).getAdapter().getCount() == 3;
			}
		});

		// Priority 0 and mode dnd, with a status text; the app is expected to map this to
		// DO_NOT_DISTURB and show the text in the row.
		bob.sendPacket(new Presence(Presence.Type.available, "In a meeting", 0, Presence.Mode.dnd));
		waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return App.getInstance().getXmppUser("bob@pbx.example").getPresenceStatus() == XmppUser.PresenceStatus.DO_NOT_DISTURB;
			}
		});
		row = row(chatList, 0);
		assertEquals("In a meeting", ((TextView) row.findViewById(R.id.contactStatusMessage)).getText().toString());
		// Red marks do-not-disturb, against the green of plain availability.
		assertEquals(Color.RED, ((ColorDrawable) row.findViewById(R.id.contactOnlineStatusIndicator).getBackground()).getColor());
	}

	@Test
	public void chatSendsReceivesStoresAndCounts() throws Exception {
		final ChatListActivity chatList = chatListWithBob();
		// A thread-safe list, because Smack calls the listener on its own thread while waitFor
		// reads from the test thread.
		final List<String> received = new java.util.concurrent.CopyOnWriteArrayList<String>();
		// Only chat-type messages are collected, so presence and other packets never reach the
		// cast to Message.
		bob.addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				received.add(((Message) packet).getBody());
			}
		}, new MessageTypeFilter(Message.Type.chat));

		// Receive: stored, notified and counted on the chat list.
		Message hello = new Message("alice@pbx.example", Message.Type.chat);
		hello.setBody("Hello Alice");
		bob.sendPacket(hello);
		waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				// One incoming message must raise bob's unread count to exactly 1.
				return App.getInstance().getChatNotifications().getTotal("bob@pbx.example") == 1;
			}
		});
		// The unread badge in bob's row shows the same count.
		assertEquals("1", ((TextView) row(chatList, 0).findViewById(R.id.numberOfUnreadMessages)).getText().toString());
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// At least one notification has been posted for the incoming message.
		assertTrue(shadowOf(manager).size() > 0);

		// The chat shows it, sends a reply and ignores empty text.
		ListView contacts = (ListView) chatList.findViewById(R.id.chatList);
		// Clicking row 0 opens the chat with bob; opening it resets the unread count to 0.
		contacts.performItemClick(null, 0, 0);
		ChatActivity chat = (ChatActivity) Host.openStartedActivity();
		assertEquals(0, App.getInstance().getChatNotifications().getTotal("bob@pbx.example"));
		final ListView messages = (ListView) chat.findViewById(R.id.chatMessagesView);
		// The stored incoming message is loaded into the chat view.
		waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return messages.getAdapter().getCount() == 1;
			}
		});
		// The message box is empty, so sending must add nothing; the count stays at 1.
		chat.findViewById(R.id.sendButton).performClick();
		Host.runStartedServices();
		assertEquals(1, messages.getAdapter().getCount());
		((TextView) chat.findViewById(R.id.message)).setText("Hi Bob");
		chat.findViewById(R.id.sendButton).performClick();
		Host.runStartedServices();
		// Waits for both the delivery to bob and the sent message appearing as the second list
		// item.
		waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return received.contains("Hi Bob") && messages.getAdapter().getCount() == 2;
			}
		});
		View reply = messages.getAdapter().getView(1, null, messages);
		// Own messages are shown in the right-hand text view of the row layout.
		assertEquals("Hi Bob", ((TextView) reply.findViewById(R.id.chatMessageTextRight)).getText().toString());

		// Offline: a dialog, nothing sent.
		App.getInstance().setNetworkStatus(NetworkStatus.NOT_CONNECTED);
		((TextView) chat.findViewById(R.id.message)).setText("lost");
		chat.findViewById(R.id.sendButton).performClick();
		assertEquals(app.getString(R.string.noXmppConnection), CallsTest.latestDialogMessage());
	}

	/**
	 * Turns bob's view of alice's presence into the app's PresenceStatus through XmppUser, so
	 * asserts compare the same enum the app uses.
	 */
	private static XmppUser.PresenceStatus aliceSeenByBob(XMPPTCPConnection bob) {
		Presence presence = bob.getRoster().getPresence("alice@pbx.example");
		XmppUser user = new XmppUser();
		user.setPresence(presence);
		return user.getPresenceStatus();
	}

	private void bobFollowsAlice() throws Exception {
		// The wait below succeeds only once bob gets alice's presence, which needs bob's
		// subscription to alice to be in effect.
		bob.getRoster().createEntry("alice@pbx.example", "Alice", null);
		waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return bob.getRoster().getPresence("alice@pbx.example").isAvailable();
			}
		});
	}

	@Test
	public void ownPresenceStatusMessageAndGsmCalls() throws Exception {
		ChatListActivity chatList = chatListWithBob();
		bobFollowsAlice();
		((Spinner) chatList.findViewById(R.id.xmppOnlineStatus)).setSelection(2);
		Host.runOnMain();
		waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return aliceSeenByBob(bob) == XmppUser.PresenceStatus.AWAY;
			}
		});
		// The chosen status is persisted in the account config.
		assertEquals(XmppUser.PresenceStatus.AWAY, new XmppAccountConfig(app).getOnlineStatus());

		chatList.findViewById(R.id.xmppStatusMessage).performClick();
		AlertDialog status = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(status).getView()).setText("Back at 3");
		status.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.runOnMain();
		// The new status text appears on the chat list and is then sent to bob in alice's
		// presence.
		assertEquals("Back at 3", ((TextView) chatList.findViewById(R.id.xmppStatusMessage)).getText().toString());
		waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return "Back at 3".equals(bob.getRoster().getPresence("alice@pbx.example").getStatus());
			}
		});

		// A GSM call sets do-not-disturb; back to idle, the presence before it returns.
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Going off-hook in a GSM call switches alice to do-not-disturb.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return aliceSeenByBob(bob) == XmppUser.PresenceStatus.DO_NOT_DISTURB;
			}
		});
		// Back at idle, the presence from before the call (away) returns, not plain available.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return aliceSeenByBob(bob) == XmppUser.PresenceStatus.AWAY;
			}
		});
		// A call that rings and is never taken leaves the presence alone.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// Ringing straight to idle is a call never answered; the stored status is expected to stay
		// away.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		Host.runStartedServices();
		assertEquals(XmppUser.PresenceStatus.AWAY, new XmppAccountConfig(app).getOnlineStatus());

		// The do-not-disturb menu entry (J21) sets the presence, and available again when unset.
		ListView menu = (ListView) chatList.findViewById(R.id.menuList);
		// Entry 6 of the side menu is the do-not-disturb toggle; the same view is passed to both
		// clicks.
		View dnd = menu.getAdapter().getView(6, null, menu);
		XmppUser.PresenceStatus[] expected = { XmppUser.PresenceStatus.DO_NOT_DISTURB, XmppUser.PresenceStatus.AVAILABLE };
		// The first click sets do-not-disturb; the second sets available, even though away was the
		// status before the first click.
		for (final XmppUser.PresenceStatus next : expected) {
			menu.performItemClick(dnd, 6, 6);
			Host.settle();
			waitFor(new java.util.concurrent.Callable<Boolean>() {
				public Boolean call() {
					return aliceSeenByBob(bob) == next;
				}
			});
		}
	}

	private void contextMenuItem(ChatListActivity chatList, int item) {
		ListView list = (ListView) chatList.findViewById(R.id.chatList);
		// A long press on row 0 opens a dialog of contact actions; by the effects the test checks,
		// 2 deletes history, 3 renames, 4 edits groups and 5 removes the contact.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		Host.runOnMain();
	}

	private static void answer(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A null text skips typing, for confirmation dialogs that have no input field.
		if (text != null) {
			((EditText) shadowOf(dialog).getView()).setText(text);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.runOnMain();
	}

	@Test
	public void rosterIsManagedFromTheContactMenu() throws Exception {
		XmppAccountConfig noAvatars = new XmppAccountConfig(app);
		// Avatar loading is turned off and saved before login, so bob's avatar stays null despite
		// his vCard.
		noAvatars.setLoadAvatars(false);
		noAvatars.save(app);
		final ChatListActivity chatList = chatListWithBob();
		final Roster roster = App.getInstance().getXmppConnection().getRoster();
		contextMenuItem(chatList, 3);
		// The rename must reach the server roster, checked below through a second session for
		// alice.
		answer("Robert");
		Host.runStartedServices();
		XMPPTCPConnection aliceElsewhere = other("alice", "secret");
		assertEquals("Robert", aliceElsewhere.getRoster().getEntry("bob@pbx.example").getName());
		aliceElsewhere.disconnect();
		Host.runOnMain();
		assertEquals("Robert", ((TextView) row(chatList, 0).findViewById(R.id.contactName)).getText().toString());
		assertNull(App.getInstance().getXmppUser("bob@pbx.example").getAvatar());

		contextMenuItem(chatList, 4);
		// Entry 1 of the group dialog leads to a text dialog; afterwards bob is in "Work" and in
		// exactly one group, so the change moves him rather than adding a group.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		answer("Work");
		Host.runStartedServices();
		waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return roster.getGroup("Work") != null && roster.getGroup("Work").contains("bob@pbx.example")
						&& roster.getEntry("bob@pbx.example").getGroups().size() == 1;
			}
		});

		ContentValues stored = new ContentValues();
		stored.put("timestamp", 1L);
		stored.put("type", 1);
		stored.put("recipient", "bob@pbx.example");
		stored.put("message", "old");
		// A stored message for bob is written straight through the provider, so the history
		// deletion has something to remove.
		app.getContentResolver().insert(MessagesProvider.CONTENT_URI, stored);
		contextMenuItem(chatList, 2);
		// The confirmation ends with " Robert?", which shows it uses the new alias.
		assertTrue(CallsTest.latestDialogMessage().matches("[^?]* Robert\\?"));
		answer(null);
		Cursor left = app.getContentResolver().query(MessagesProvider.CONTENT_URI, null, "recipient = ?", new String[] { "bob@pbx.example" }, null);
		// No stored message for bob remains after confirming.
		assertEquals(0, left.getCount());

		contextMenuItem(chatList, 5);
		assertTrue(CallsTest.latestDialogMessage().matches("[^?]* Robert\\?"));
		answer(null);
		Host.runStartedServices();
		waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				// The entry must be gone from the roster and the list left empty.
				return roster.getEntry("bob@pbx.example") == null && ((ListView) chatList.findViewById(R.id.chatList)).getAdapter().getCount() == 0;
			}
		});

		// An invalid address brings the dialog back; what is typed in it then is saved.
		chatList.onOptionsItemSelected(Host.menuItem(R.id.action_add_group_contact));
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) shadowOf(add).getView().findViewById(R.id.newChatContactID)).setText("not an address");
		((TextView) shadowOf(add).getView().findViewById(R.id.newChatContactGroup)).setText("Family");
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.runOnMain();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		// An invalid address opens a new dialog that is showing, not the same one.
		assertTrue(again != add && again.isShowing());
		((TextView) shadowOf(again).getView().findViewById(R.id.newChatContactID)).setText("bob@pbx.example");
		((TextView) shadowOf(again).getView().findViewById(R.id.newChatContactGroup)).setText("Colleagues");
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The second entry, with the valid address and group "Colleagues", is the one saved.
		Host.runStartedServices();
		waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return roster.getGroup("Colleagues") != null && roster.getGroup("Colleagues").contains("bob@pbx.example");
			}
		});
	}

	@Test
	public void withoutAConnectionTheChatSaysSo() throws Exception {
		// No login takes place here, so adding a contact and tapping the avatar both show the
		// noChatConnection message.
		ChatListActivity chatList = Robolectric.buildActivity(ChatListActivity.class).setup().get();
		chatList.onOptionsItemSelected(Host.menuItem(R.id.action_add_group_contact));
		assertEquals(app.getString(R.string.noChatConnection), CallsTest.latestDialogMessage());
		chatList.findViewById(R.id.xmppAvatar).performClick();
		assertEquals(app.getString(R.string.noChatConnection), CallsTest.latestDialogMessage());
	}

	@Test
	public void filesGoToTheContactAndOfferedOnesLandInItsFolder() throws Exception {
		chatListWithBob();
		bobFollowsAlice();
		final File received = new File(app.getCacheDir(), "bob-received.txt");
		FileTransferManager bobTransfers = new FileTransferManager(bob);
		// Every offer made to bob is accepted into the cache file; failures are rethrown as
		// RuntimeException.
		bobTransfers.addFileTransferListener(new FileTransferListener() {
			public void fileTransferRequest(FileTransferRequest request) {
				try {
					request.accept().recieveFile(received);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		// The file to send is placed in the app's download folder, where the picker is asked to
		// start.
		File sent = new File(App.getInstance().getDownloadPath(app), "notes.txt");
		Files.write(sent.toPath(), "minutes of the meeting".getBytes("UTF-8"));
		XmppUser user = App.getInstance().getXmppUser("bob@pbx.example");
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent(app, ChatActivity.class).putExtra(ChatActivity.PARAM_XMPP_USER, user)).setup().get();
		chat.onOptionsItemSelected(Host.menuItem(R.id.action_send_file));
		// Sending a file opens a picker for a result, with the download folder passed as the
		// "path" extra.
		Intent choose = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(App.getInstance().getDownloadPath(app), choose.getStringExtra("path"));
		// The picker's answer carries a file URI, which starts the transfer to bob.
		shadowOf(chat).receiveResult(choose, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(sent)));
		waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() throws Exception {
				return received.exists() && new String(Files.readAllBytes(received.toPath()), "UTF-8").equals("minutes of the meeting");
			}
		});

		File offered = new File(app.getCacheDir(), "photo.txt");
		Files.write(offered.toPath(), "a picture".getBytes("UTF-8"));
		// The transfer is addressed to the full JID with its resource, which the sender of alice's
		// presence carries.
		String alice = bob.getRoster().getPresence("alice@pbx.example").getFrom();
		bobTransfers.createOutgoingFileTransfer(alice).sendFile(offered, "photo.txt");
		// Files offered to alice are stored in a per-contact download folder for bob.
		final File landed = new File(App.getInstance().getDownloadPath(app, "bob@pbx.example"), "photo.txt");
		waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() throws Exception {
				return landed.exists() && new String(Files.readAllBytes(landed.toPath()), "UTF-8").equals("a picture");
			}
		});
	}

	@Test
	public void jabberSettingsAreSavedAndReconnect() throws Exception {
		loginAsAlice();
		// The link has dropped when the settings are changed.
		XMPPTCPConnection dropped = App.getInstance().getXmppConnection();
		// The connection is dropped before the settings screen opens.
		dropped.disconnect();
		ActivityController<JabberSettingsActivity> controller = Robolectric.buildActivity(JabberSettingsActivity.class).setup();
		JabberSettingsActivity settings = controller.get();
		// Priority labels read "name (value)"; do-not-disturb starts at 0.
		assertEquals(app.getString(R.string.dnd) + " (0)", ((TextView) settings.findViewById(R.id.priorityDoNotDisturbTextView)).getText().toString());
		((EditText) settings.findViewById(R.id.xmppResource)).setText("Desk");
		((EditText) settings.findViewById(R.id.xmppHostAddress)).setText("127.0.0.1");
		// Priority by status is enabled through its preference row.
		settings.findViewById(R.id.priorityByStatus).findViewById(R.id.prefValue).performClick();
		((SeekBar) settings.findViewById(R.id.awayPriorityLevel)).setProgress(12);
		// Moving the away slider to 12 updates its label at once.
		assertEquals(app.getString(R.string.away) + " (12)", ((TextView) settings.findViewById(R.id.priorityAwayTextView)).getText().toString());
		// Pausing saves the settings, as the reads from a new config that follow show.
		controller.pause();
		XmppAccountConfig saved = new XmppAccountConfig(app);
		assertEquals("Desk", saved.getResourceName());
		assertEquals("127.0.0.1", saved.getServer());
		assertTrue(saved.isUsePriorityByStatus());
		assertEquals(12, saved.getPriorityByStatus(XmppUser.PresenceStatus.AWAY));
		Host.runStartedServices();
		// Saving the settings does not log in again by itself; the connection stays unavailable.
		assertFalse(App.getInstance().isXMPPConnectionAvailable());
		// The connect flow runs again from the PBX login, past which the account logs in anew.
		XmppService.login(saved);
		Host.runStartedServices();
		// The new resource "Desk" shows in the logged-in full JID.
		assertTrue(App.getInstance().getXmppConnection().getUser().endsWith("/Desk"));
		// A new connection is built from the new settings, and takes each message once.
		assertNotSame(dropped, App.getInstance().getXmppConnection());
		bob = other("bob", "secret2");
		Message hello = new Message("alice@pbx.example", Message.Type.chat);
		hello.setBody("Hello again");
		bob.sendPacket(hello);
		waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return App.getInstance().getChatNotifications().getTotal("bob@pbx.example") > 0;
			}
		});
		// The extra wait gives a duplicate delivery time to arrive; the count must still be
		// exactly 1.
		Thread.sleep(300);
		Host.runOnMain();
		assertEquals(1, App.getInstance().getChatNotifications().getTotal("bob@pbx.example"));

		// An account typed without its server is saved as it is.
		controller = Robolectric.buildActivity(JabberSettingsActivity.class).setup();
		((EditText) controller.get().findViewById(R.id.overrideXmppAccount)).setText("carol@");
		controller.pause();
		// The account is stored as typed, with no server added.
		assertEquals("carol@", new XmppAccountConfig(app).getAccount());
	}

	@Test
	public void exitLogsOut() throws Exception {
		loginAsAlice();
		ChatListActivity chatList = Robolectric.buildActivity(ChatListActivity.class).setup().get();
		// Shutting down logs out and leaves the app's contact list empty.
		App.getInstance().shutdown(chatList);
		Host.runStartedServices();
		assertFalse(App.getInstance().isXMPPConnectionAvailable());
		assertTrue(App.getInstance().getXmppUsersList().isEmpty());
	}
}
