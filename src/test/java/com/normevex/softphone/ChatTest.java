package com.normevex.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.normevex.softphone.config.XmppAccountConfig;
import com.normevex.softphone.network.ConnectivityManager.NetworkStatus;
import com.normevex.softphone.services.XmppService;

import android.app.AlertDialog;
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

	private Application app;
	private XMPPTCPConnection bob;

	@Before
	public void start() throws Exception {
		Host.newProcess();
		Host.settle();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).clearStartedServices();
	}

	@After
	public void stop() throws Exception {
		if (bob != null && bob.isConnected()) {
			bob.disconnect();
		}
		if (App.getInstance().getXmppConnection() != null && App.getInstance().getXmppConnection().isConnected()) {
			App.getInstance().getXmppConnection().disconnect();
		}
	}

	/** The other user: a second Smack connection. */
	static XMPPTCPConnection other(String user, String password) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "pbx.example");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPTCPConnection connection = new XMPPTCPConnection(config);
		connection.connect();
		connection.login(user, password, "test");
		return connection;
	}

	/** The XMPP part of the connect flow, past the licence: the account derived from the PBX login. */
	static void loginAsAlice() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		App.getInstance().setNetworkStatus(NetworkStatus.WIFI_WITH_PBX_REACHABLE);
		XmppAccountConfig jabberAccount = App.getInstance().getXmppAccountConfig(app);
		jabberAccount.setAccount("alice@pbx.example");
		jabberAccount.setPassword("secret");
		jabberAccount.save(app);
		XmppService.login(jabberAccount);
		Host.runStartedServices();
	}

	@Test
	public void derivedAccountLogsIn() throws Exception {
		long begin = System.currentTimeMillis();
		loginAsAlice();
		System.out.println("login took " + (System.currentTimeMillis() - begin));
		assertTrue(App.getInstance().isXMPPConnectionAvailable());
		assertTrue(App.getInstance().getXmppConnection().isAuthenticated());
		assertNotNull(App.getInstance().getFileTransferManager());
	}

	/** Empties the roster of an account, through a connection of its own. */
	static void clearRoster(String user, String password) throws Exception {
		XMPPTCPConnection connection = other(user, password);
		Roster roster = connection.getRoster();
		for (RosterEntry entry : roster.getEntries()) {
			roster.removeEntry(entry);
		}
		connection.disconnect();
	}

	static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(50);
			Host.runStartedServices();
			Host.runOnMain();
		}
		assertTrue(condition.call());
	}

	private ChatListActivity chatListWithBob() throws Exception {
		clearRoster("alice", "secret");
		clearRoster("bob", "secret2");
		bob = other("bob", "secret2");
		bob.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
		loginAsAlice();
		final ChatListActivity chatList = Robolectric.buildActivity(ChatListActivity.class).setup().get();
		chatList.onOptionsItemSelected(Host.menuItem(R.id.action_add_group_contact));
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		View view = shadowOf(add).getView();
		((TextView) view.findViewById(R.id.newChatContactID)).setText("bob@pbx.example");
		((TextView) view.findViewById(R.id.newChatContactAlias)).setText("Bob");
		((TextView) view.findViewById(R.id.newChatContactGroup)).setText("Friends");
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.runOnMain();
		Host.runStartedServices();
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
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void rosterShowsContactsAndFollowsPresence() throws Exception {
		ChatListActivity chatList = chatListWithBob();
		assertEquals("Friends", App.getInstance().getXmppConnection().getRoster().getEntry("bob@pbx.example").getGroups().iterator().next().getName());
		View row = row(chatList, 0);
		assertEquals("Bob", ((TextView) row.findViewById(R.id.contactName)).getText().toString());
		assertEquals(Color.GREEN, ((ColorDrawable) row.findViewById(R.id.contactOnlineStatusIndicator).getBackground()).getColor());

		bob.sendPacket(new Presence(Presence.Type.available, "In a meeting", 0, Presence.Mode.dnd));
		waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return App.getInstance().getXmppUser("bob@pbx.example").getPresenceStatus() == XmppUser.PresenceStatus.DO_NOT_DISTURB;
			}
		});
		row = row(chatList, 0);
		assertEquals("In a meeting", ((TextView) row.findViewById(R.id.contactStatusMessage)).getText().toString());
		assertEquals(Color.RED, ((ColorDrawable) row.findViewById(R.id.contactOnlineStatusIndicator).getBackground()).getColor());
	}

	@Test
	public void chatSendsReceivesStoresAndCounts() throws Exception {
		final ChatListActivity chatList = chatListWithBob();
		final List<String> received = new java.util.concurrent.CopyOnWriteArrayList<String>();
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
				return App.getInstance().getChatNotifications().getTotal("bob@pbx.example") == 1;
			}
		});
		assertEquals("1", ((TextView) row(chatList, 0).findViewById(R.id.numberOfUnreadMessages)).getText().toString());
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(manager).size() > 0);

		// The chat shows it, sends a reply and ignores empty text.
		ListView contacts = (ListView) chatList.findViewById(R.id.chatList);
		contacts.performItemClick(null, 0, 0);
		ChatActivity chat = (ChatActivity) Host.openStartedActivity();
		assertEquals(0, App.getInstance().getChatNotifications().getTotal("bob@pbx.example"));
		final ListView messages = (ListView) chat.findViewById(R.id.chatMessagesView);
		waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return messages.getAdapter().getCount() == 1;
			}
		});
		chat.findViewById(R.id.sendButton).performClick();
		Host.runStartedServices();
		assertEquals(1, messages.getAdapter().getCount());
		((TextView) chat.findViewById(R.id.message)).setText("Hi Bob");
		chat.findViewById(R.id.sendButton).performClick();
		Host.runStartedServices();
		waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return received.contains("Hi Bob") && messages.getAdapter().getCount() == 2;
			}
		});
		View reply = messages.getAdapter().getView(1, null, messages);
		assertEquals("Hi Bob", ((TextView) reply.findViewById(R.id.chatMessageTextRight)).getText().toString());

		// Offline: a dialog, nothing sent.
		App.getInstance().setNetworkStatus(NetworkStatus.NOT_CONNECTED);
		((TextView) chat.findViewById(R.id.message)).setText("lost");
		chat.findViewById(R.id.sendButton).performClick();
		assertEquals(app.getString(R.string.noXmppConnection), CallsTest.latestDialogMessage());
	}
}
