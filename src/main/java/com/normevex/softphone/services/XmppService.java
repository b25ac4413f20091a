/*
 * Runs the softphone's XMPP operations on an IntentService worker thread. Static helpers build an
 * Intent that carries an action code and its extras, then start the service, and onHandleIntent
 * dispatches each request to a private handle method. The live connection, the file transfer
 * manager, the users list and the xmppConnectedOnce flag live in the App singleton, so each
 * handler reads the connection from there, and most handlers log and give up when it is not
 * available. handleConnect must succeed before presence, messages, roster edits or avatar loads
 * can reach the server. It attaches the connection, roster and chat listeners and keeps the roster
 * listener in a static field for renames, and results go back to the UI as broadcasts.
 */
package com.normevex.softphone.services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.normevex.softphone.App;
import com.normevex.softphone.AppInitializer;
import com.normevex.softphone.ChatActivity;
import com.normevex.softphone.ChatListActivity;
import com.normevex.softphone.R;
import com.normevex.softphone.config.XmppAccountConfig;
import com.normevex.softphone.db.MessagesProvider;
import com.normevex.softphone.params.ConnectionStatus;
import com.normevex.softphone.params.XmppUser;
import com.normevex.softphone.params.XmppUser.PresenceStatus;
import com.normevex.softphone.utils.Logger;
import com.normevex.softphone.utils.Utility;

import java.io.File;
import java.util.Collections;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class XmppService extends IntentService {

	/**
	 * Extra key that holds the action code. The ACTION_ values start at 1, so an intent without
	 * this extra reads 0 and falls to the default branch of onHandleIntent.
	 */
	public final static String PARAM_ACTION = "action";

	private static final String LOG_PREFIX = "XmppService";

	/**
	 * Action codes that the static helpers write and onHandleIntent switches on. Each must stay
	 * distinct and non-zero.
	 */
	private static final int ACTION_LOGIN = 1;

	private static final int ACTION_SET_PRESENCE = 2;

	private static final int ACTION_LOGOUT = 3;

	private static final int ACTION_SEND_MESSAGE = 4;

	private static final int ACTION_RENAME_CONTACT = 5;

	private static final int ACTION_MOVE_CONTACT = 6;

	private static final int ACTION_DELETE_CONTACT = 7;

	private static final int ACTION_ADD_CONTACT = 8;

	private static final int ACTION_LOAD_AVATAR = 9;

	/**
	 * Extra keys for the values a request carries. login fills the connection keys, and the same
	 * username key names the contact in roster and avatar requests.
	 */
	private static final String PARAM_RESOURCE = "resource";

	private static final String PARAM_PASSWORD = "password";

	private static final String PARAM_USERNAME = "username";

	private static final String PARAM_PORT = "port";

	private static final String PARAM_SERVER = "server";

	private static final String PARAM_REALM = "realm";

	private static final String PARAM_PRESENCE_TYPE = "presenceType";

	private static final String PARAM_PRESENCE_AVATAR_HASH = "presenceAvatarHash";

	private static final String PARAM_PRESENCE_MSG = "presenceMessage";

	private static final String PARAM_NEW_GROUP = "newGroup";

	private static final String PARAM_NEW_ALIAS = "newAlias";

	private static final String PARAM_GROUP_NAME = "groupName";

	private static final String PARAM_MESSAGE = "message";

	/**
	 * Public extra keys that are also put on the message received and message sent broadcasts to
	 * name the contact.
	 */
	public final static String PARAM_MESSAGE_FROM = "from";

	public final static String PARAM_MESSAGE_TO = "to";

	/**
	 * Action of the broadcast sent at the end of every handleConnect, whether or not login worked.
	 * Its loggedIn extra says whether App then holds a usable connection.
	 */
	public final static String BROADCAST_XMPP_LOGIN_RESULT = "com.normevex.softphone.intent.action.XMPP_LOGIN_RESULT";

	public final static String RESPONSE_LOGGED_IN = "loggedIn";

	/**
	 * Actions of the broadcasts this service sends. Each intent also gets the default category, so
	 * receivers must match on that too.
	 */
	public final static String BROADCAST_MESSAGE_RECEIVED = "com.normevex.softphone.intent.action.XMPP_MESSAGE_RECEIVED";

	public final static String BROADCAST_MESSAGE_SENT = "com.normevex.softphone.intent.action.XMPP_MESSAGE_SENT";

	public final static String BROADCAST_XMPP_CONTACT_LIST = "com.normevex.softphone.intent.action.XMPP_CONTACT_LIST";

	public final static String BROADCAST_XMPP_ROSTER_CHANGE = "com.normevex.softphone.intent.action.XMPP_ROSTER_CHANGE";

	/** The listener of the current connection's roster, which keeps App's users list. */
	private static XmppRosterListener rosterListener;

	/**
	 * The name given to super becomes the name of the IntentService worker thread.
	 */
	public XmppService() {
		super("XmppService");
	}

	/**
	 * It is used to instruct the service to login to a Jabber/XMPP server.
	 *
	 * @param xmppAccount The account to log in with.
	 */
	public static void login(XmppAccountConfig xmppAccount) {
		// Every account setting travels as an extra, because the handler sees only the intent. A
		// missing port later falls back to 5222, and a null or empty resource name falls back to a
		// fixed default.
		Context context = AppInitializer.getContext();
		Intent lServiceIntent = new Intent(context, XmppService.class);

		lServiceIntent.putExtra(XmppService.PARAM_ACTION, XmppService.ACTION_LOGIN);

		lServiceIntent.putExtra(XmppService.PARAM_REALM, xmppAccount.getRealm());
		lServiceIntent.putExtra(XmppService.PARAM_SERVER, xmppAccount.getServer());
		lServiceIntent.putExtra(XmppService.PARAM_PORT, xmppAccount.getPort());

		lServiceIntent.putExtra(XmppService.PARAM_USERNAME, xmppAccount.getUsername());
		lServiceIntent.putExtra(XmppService.PARAM_PASSWORD, xmppAccount.getPassword());
		lServiceIntent.putExtra(XmppService.PARAM_RESOURCE, xmppAccount.getResourceName());

		context.startService(lServiceIntent);
	}

	/**
	 * It is used to instruct the service to logout from the Jabber/XMPP server.
	 */
	public static void logout() {
		Context context = AppInitializer.getContext();
		Intent tServiceIntent = new Intent(context, XmppService.class);

		tServiceIntent.putExtra(XmppService.PARAM_ACTION, XmppService.ACTION_LOGOUT);

		context.startService(tServiceIntent);
	}

	/**
	 * It sets the new presence of this XMPP user, only when connected.
	 *
	 * @param presenceType the ordinal of the new presence status
	 */
	public static void setXmppPresence(int presenceType) {
		Context context = AppInitializer.getContext();

		// Unlike changePresenceStatus, nothing is queued when App reports no usable connection, so
		// the request is silently dropped.
		if (App.getInstance().isXMPPConnectionAvailable()) {
			Intent tChangeStatus = new Intent(context, XmppService.class);

			tChangeStatus.putExtra(XmppService.PARAM_ACTION, XmppService.ACTION_SET_PRESENCE);
			tChangeStatus.putExtra(XmppService.PARAM_PRESENCE_TYPE, presenceType);

			context.startService(tChangeStatus);
		}
	}

	/**
	 * It restores the previous presence of this XMPP user.
	 */
	public static void setPreviousPresence() {
		Context context = AppInitializer.getContext();
		// This goes through setXmppPresence, so the earlier status is restored only while
		// connected. The handler turns the ordinal back into a PresenceStatus by index.
		XmppAccountConfig xmppAccConfig = App.getInstance().getXmppAccountConfig(context);

		XmppUser.PresenceStatus tPreviousPresence = xmppAccConfig.getPreviousOnlineStatus();

		setXmppPresence(tPreviousPresence.ordinal());
	}

	/**
	 * Queues a presence update that carries only the avatar hash. The handler then takes the type
	 * and the status message from the saved account settings and attaches the hash as a
	 * vcard-temp:x:update photo element.
	 */
	public static void setAvatarHash(String avatarHash) {

		Context context = AppInitializer.getContext();

		Intent tChangeStatus = new Intent(context, XmppService.class);

		tChangeStatus.putExtra(XmppService.PARAM_ACTION, XmppService.ACTION_SET_PRESENCE);
		tChangeStatus.putExtra(XmppService.PARAM_PRESENCE_AVATAR_HASH, avatarHash);

		context.startService(tChangeStatus);
	}

	/**
	 * Asks for a contact's vCard photo. The handler stores it on the matching XmppUser and
	 * broadcasts a roster change.
	 */
	public static void loadAvatarForJabberID(String username) {
		Context context = AppInitializer.getContext();
		// Contacts' avatars are loaded only while the Jabber settings ask for them.
		if (!App.getInstance().getXmppAccountConfig(context).isLoadAvatars()) {
			return;
		}

		Intent tLoadAvatar = new Intent(context, XmppService.class);

		tLoadAvatar.putExtra(XmppService.PARAM_ACTION, XmppService.ACTION_LOAD_AVATAR);
		tLoadAvatar.putExtra(XmppService.PARAM_USERNAME, username);

		context.startService(tLoadAvatar);
	}

	/**
	 * Asks the service to delete a Jabber ID from the roster.
	 *
	 * @param username The Jabber ID to be deleted.
	 */
	public static void deleteJabberIDfromRoster(String username) {
		Context context = AppInitializer.getContext();

		Intent tDelete = new Intent(context, XmppService.class);

		tDelete.putExtra(XmppService.PARAM_ACTION, XmppService.ACTION_DELETE_CONTACT);
		tDelete.putExtra(XmppService.PARAM_USERNAME, username);

		context.startService(tDelete);
	}

	/**
	 * Asks the service to add a Jabber ID in the roster.
	 *
	 * @param username  The Jabber ID to be added.
	 * @param name      The newly created contact name.
	 * @param groupName The group in which this contact needs to be added.
	 */
	public static void addJabberIDtoRoster(String username, String name, String groupName) {
		Context context = AppInitializer.getContext();

		Intent tAddContact = new Intent(context, XmppService.class);

		tAddContact.putExtra(XmppService.PARAM_ACTION, XmppService.ACTION_ADD_CONTACT);
		// An empty alias later becomes the Jabber ID itself, and an empty group name means no
		// group.
		tAddContact.putExtra(XmppService.PARAM_USERNAME, username);
		tAddContact.putExtra(XmppService.PARAM_NEW_ALIAS, name);
		tAddContact.putExtra(XmppService.PARAM_GROUP_NAME, groupName);

		context.startService(tAddContact);
	}

	/**
	 * Queues a presence update that carries a new status message. The presence type is then taken
	 * from the saved online status.
	 */
	public static void changeStatusMessage(String newStatusMessage) {
		Context context = AppInitializer.getContext();

		Intent tChangeStatus = new Intent(context, XmppService.class);

		tChangeStatus.putExtra(XmppService.PARAM_ACTION, XmppService.ACTION_SET_PRESENCE);
		tChangeStatus.putExtra(XmppService.PARAM_PRESENCE_MSG, newStatusMessage);

		context.startService(tChangeStatus);
	}

	/**
	 * Moves a contact to another group.
	 *
	 * @param username     The contact to be moved.
	 * @param newGroupName The new group name.
	 */
	public static void moveJabberIDtoAnotherGroup(String username, String newGroupName) {
		Context context = AppInitializer.getContext();

		Intent tMoveContact = new Intent(context, XmppService.class);

		tMoveContact.putExtra(XmppService.PARAM_ACTION, XmppService.ACTION_MOVE_CONTACT);
		tMoveContact.putExtra(XmppService.PARAM_USERNAME, username);
		tMoveContact.putExtra(XmppService.PARAM_NEW_GROUP, newGroupName);

		context.startService(tMoveContact);
	}

	/**
	 * Changes the contact alias.
	 *
	 * @param username The Jabber ID to be renamed.
	 * @param newAlias The new alias.
	 */
	public static void changeJabberIDalias(String username, String newAlias) {
		Context context = AppInitializer.getContext();

		Intent tRenameContact = new Intent(context, XmppService.class);

		tRenameContact.putExtra(XmppService.PARAM_ACTION, XmppService.ACTION_RENAME_CONTACT);
		tRenameContact.putExtra(XmppService.PARAM_USERNAME, username);
		tRenameContact.putExtra(XmppService.PARAM_NEW_ALIAS, newAlias);

		context.startService(tRenameContact);
	}

	/**
	 * It sets the new presence of this XMPP user.
	 *
	 * @param presenceType The ordinal of the new presence status.
	 */
	public static void changePresenceStatus(int presenceType) {
		Context context = AppInitializer.getContext();

		Intent tChangeStatus = new Intent(context, XmppService.class);

		// This is queued even when not connected. The handler still saves the status in the
		// account settings, and handleConnect sends that saved status after the next successful
		// login.
		tChangeStatus.putExtra(XmppService.PARAM_ACTION, XmppService.ACTION_SET_PRESENCE);
		tChangeStatus.putExtra(XmppService.PARAM_PRESENCE_TYPE, presenceType);

		context.startService(tChangeStatus);

	}

	/**
	 * It sends an XMPP message to a buddy.
	 *
	 * @param username The contact username.
	 * @param message  The message to be sent.
	 */
	public static void sendMessage(String username, String message) {
		Context context = AppInitializer.getContext();

		Intent tSendMessage = new Intent(context, XmppService.class);

		tSendMessage.putExtra(XmppService.PARAM_ACTION, XmppService.ACTION_SEND_MESSAGE);
		// The contact goes under the same public key that the message sent broadcast uses.
		tSendMessage.putExtra(XmppService.PARAM_MESSAGE_TO, username);
		tSendMessage.putExtra(XmppService.PARAM_MESSAGE, message);

		context.startService(tSendMessage);
	}

	// The heart of the service is here.
	// Each request is dispatched according to the action set by the static helpers.
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService hands intents to this method one at a time on its worker thread, so
		// requests run in the order they were queued and may block on network calls.
		int action = intent.getIntExtra(PARAM_ACTION, 0);

		switch (action) {
			case ACTION_LOGIN:
				// login

				Logger.debug(LOG_PREFIX, "login");

				String lrealm = intent.getStringExtra(PARAM_REALM);
				String server = intent.getStringExtra(PARAM_SERVER);
				// 5222 is used only when the intent has no port extra.
				int port = intent.getIntExtra(PARAM_PORT, 5222);
				String lusername = intent.getStringExtra(PARAM_USERNAME);
				String lpassword = intent.getStringExtra(PARAM_PASSWORD);
				String resource = intent.getStringExtra(PARAM_RESOURCE);
				// A null or empty resource is replaced before connecting, so login always gets a
				// non-empty resource name.
				if (resource == null || resource.isEmpty()) {
					resource = "Example Softphone";
				}

				handleLogin(lusername, lrealm, lpassword, server, port, resource);
				break;

			case ACTION_LOGOUT:
				// logout
				Logger.debug(LOG_PREFIX, "logout");
				handleLogout();
				break;

			case ACTION_SEND_MESSAGE:
				// send message
				Logger.debug(LOG_PREFIX, "send message");
				String to = intent.getStringExtra(PARAM_MESSAGE_TO);
				String message = intent.getStringExtra(PARAM_MESSAGE);
				handleSendMessage(to, message);
				break;

			case ACTION_SET_PRESENCE:
				// set presence
				Logger.debug(LOG_PREFIX, "set presence");
				XmppAccountConfig xmppAccConfig = App.getInstance().getXmppAccountConfig(this);
				String statusMessage = intent.getStringExtra(PARAM_PRESENCE_MSG);
				// Only a missing extra falls back to the saved message. An empty string passed by
				// changeStatusMessage is kept and sent.
				if (statusMessage == null) {
					statusMessage = xmppAccConfig.getStatusMessage();
				}
				// With no type extra, as in status message and avatar hash requests, the saved
				// online status is used.
				int type = intent.getIntExtra(PARAM_PRESENCE_TYPE, xmppAccConfig.getOnlineStatus().ordinal());

				String presenceAvatarHash = intent.getStringExtra(PARAM_PRESENCE_AVATAR_HASH);

				// The ordinal must lie within PresenceStatus.values(). Any other value, for
				// example a negative one, throws ArrayIndexOutOfBoundsException on the worker
				// thread.
				PresenceStatus tStatus = PresenceStatus.values()[type];
				// Only a non-empty hash takes the avatar path, and that path does not store the
				// status in the account settings.
				if (presenceAvatarHash == null || presenceAvatarHash.isEmpty()) {
					handleSetPresence(tStatus, statusMessage);
				} else {
					handleSetPresenceWithAvatarHash(tStatus, statusMessage, presenceAvatarHash);
				}
				break;

			case ACTION_RENAME_CONTACT:
				// rename contact
				Logger.debug(LOG_PREFIX, "rename contact");
				String contactToRename = intent.getStringExtra(PARAM_USERNAME);
				String newAlias = intent.getStringExtra(PARAM_NEW_ALIAS);
				handleRenameContact(contactToRename, newAlias);
				break;

			case ACTION_MOVE_CONTACT:
				// move contact
				Logger.debug(LOG_PREFIX, "move contact to group");
				String username = intent.getStringExtra(PARAM_USERNAME);
				String newGroup = intent.getStringExtra(PARAM_NEW_GROUP);
				handleMoveContactToGroup(username, newGroup);
				break;

			case ACTION_DELETE_CONTACT:
				// delete contact
				Logger.debug(LOG_PREFIX, "delete contact");
				String contactToDelete = intent.getStringExtra(PARAM_USERNAME);
				handleDeleteContact(contactToDelete);
				break;

			case ACTION_ADD_CONTACT:
				// add contact
				Logger.debug(LOG_PREFIX, "add contact");
				String contactToAdd = intent.getStringExtra(PARAM_USERNAME);
				String alias = intent.getStringExtra(PARAM_NEW_ALIAS);
				String groupName = intent.getStringExtra(PARAM_GROUP_NAME);
				handleAddJabberID(contactToAdd, alias, groupName);
				break;

			case ACTION_LOAD_AVATAR:
				// load avatar
				Logger.debug(LOG_PREFIX, "load avatar");
				String contact = intent.getStringExtra(PARAM_USERNAME);
				handleLoadAvatar(contact);
				break;

			default:
				// Action 0, from an intent without the action extra, ends here along with any
				// unknown code, and is only logged.
				Logger.debug(LOG_PREFIX, action + " is an invalid action!");
				// invalid action
				// do nothing (for now)
				break;
		}
	}

	/**
	 * Turns on TLS and points Smack at the platform CA store. From Ice Cream Sandwich on, it uses
	 * the AndroidCAStore keystore type with no path. Before that it uses a BKS file named by
	 * javax.net.ssl.trustStore, or else a path under java.home; for instance, java.home /system
	 * gives /system/etc/security/cacerts.bks.
	 */
	private void setAndroidCAstore(ConnectionConfiguration connCfg) {
		connCfg.setSecurityMode(SecurityMode.enabled);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			connCfg.setKeystoreType("AndroidCAStore");
			connCfg.setKeystorePath(null);
		} else {
			connCfg.setKeystoreType("BKS");
			String lpath = System.getProperty("javax.net.ssl.trustStore");
			if (lpath == null)
				lpath = System.getProperty("java.home") + File.separator + "etc" + File.separator + "security"
						+ File.separator + "cacerts.bks";
			connCfg.setKeystorePath(lpath);
		}
	}

	/**
	 * It logs this user to a Jabber/XMPP server, reusing the existing
	 * connection when possible.
	 */
	private void handleLogin(String username, String realm, String password, String server, int port,
							 String resource) {

		XMPPConnection connection = App.getInstance().getXmppConnection();

		// Three cases are handled here. A connection that was logged in once but has dropped is
		// reconnected in place, and a fresh one is built only if connect() throws; this path sends
		// no login result broadcast. A live connection is left alone. No connection, or one never
		// logged in, goes through handleConnect.
		if (connection != null && App.getInstance().xmppConnectedOnce && !connection.isConnected()) {
			Logger.debug(LOG_PREFIX, "There is an active connection. Force reconnection.");
			try {
				App.getInstance().getXmppConnection().connect();
			} catch (Exception e) {
				Logger.error(LOG_PREFIX, "Failed forcing reconnection.");
				handleConnect(username, realm, password, server, port, resource);
			}
		} else if (connection != null && connection.isConnected()) {
			Logger.debug(LOG_PREFIX, "XMPP connection is OK. Nothing to do for now.");
		} else {
			handleConnect(username, realm, password, server, port, resource);
		}

	}

	/**
	 * Builds, connects and logs in a connection. App stores it only once login has worked, and a
	 * login result broadcast is always sent at the end.
	 */
	private void handleConnect(String username, String realm, String password, String server, int port,
							   String resource) {

		Logger.debug(LOG_PREFIX, "trying to log-in: " + username + "@" + realm + " on server: " + server);

		// cleaning existing connections.
		handleLogout();

		ConnectionConfiguration connConfig;

		// Without a server name, Smack gets just the realm as the service name. Otherwise host,
		// port and realm are all set explicitly.
		if (server == null || server.isEmpty()) {
			connConfig = new ConnectionConfiguration(realm);
		} else {
			connConfig = new ConnectionConfiguration(server, port, realm);
		}

		// Reconnection is allowed so Smack can restore the link itself after a drop. The
		// XmppConnectionListener attached below watches that connection.
		connConfig.setReconnectionAllowed(true);
		setAndroidCAstore(connConfig);

		// The handleLogout call above has just cleared App's connection slot, so this normally
		// builds a new connection from connConfig.
		XMPPTCPConnection connection = getXMPPConnection(connConfig);

		// The login result intent is made up front and sent after the try, so it goes out on
		// success and failure alike.
		Intent tLoginResponse = new Intent();
		tLoginResponse.addCategory(Intent.CATEGORY_DEFAULT);
		tLoginResponse.setAction(BROADCAST_XMPP_LOGIN_RESULT);

		try {

			connection.connect();

			Logger.info(LOG_PREFIX, (connection.isConnected()) ? "connected" : "disconnected");

			// Listeners are attached before login, so the roster loaded at authentication and any
			// chat messages that arrive right after it are not missed.
			connection.addConnectionListener(new XmppConnectionListener(connection));
			Logger.debug(LOG_PREFIX, "connection listener registered");

			// Subscription requests from others are accepted automatically, both as the default
			// for later rosters and on this connection's roster.
			Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.accept_all);
			connection.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
			// Kept in a static field so handleRenameContact can push renames into the users list.
			// It is replaced on every connect attempt, even one whose login then fails.
			rosterListener = new XmppRosterListener(this, connection.getRoster());
			connection.getRoster().addRosterListener(rosterListener);
			Logger.debug(LOG_PREFIX, "roster listener registered");

			registerPacketListener(connection);
			Logger.debug(LOG_PREFIX, "packet listener registered");

			// Bad credentials or server errors throw here, which sends control to the catch below
			// without publishing the connection.
			connection.login(username, password, resource);

			Logger.debug(LOG_PREFIX, (connection.isAuthenticated()) ? "authenticated" : "auth error");

			XmppAccountConfig xmppAccConfig = App.getInstance().getXmppAccountConfig(this);

			FileTransferManager transferManager = new FileTransferManager(connection);
			// Offered files are accepted into the sender's download folder.
			transferManager.addFileTransferListener(new FileTransferListener() {
				public void fileTransferRequest(FileTransferRequest request) {
					// The requestor's resource is stripped so the file lands in the bare contact's
					// download folder, under the file name the sender offered.
					String contactId = getUsername(request.getRequestor());
					try {
						request.accept().recieveFile(new File(App.getInstance().getDownloadPath(XmppService.this, contactId), request.getFileName()));
					} catch (Exception e) {
						Logger.error(LOG_PREFIX, "Can't receive " + request.getFileName() + " from " + contactId, e);
					}
				}
			});
			// App keeps the manager so it is dropped together with the connection on logout or
			// failure.
			App.getInstance().setFileTransferManager(transferManager);

			Logger.debug(LOG_PREFIX, "file transfer manager registered");

			// App gets the connection only now, and before handleSetPresence, because setPresence
			// sends through App's connection and skips sending when none is available.
			App.getInstance().setXmppConnection(connection);
			// Records that a login succeeded, which later lets handleLogin reconnect this
			// connection in place instead of building a new one.
			App.getInstance().xmppConnectedOnce = true;
			handleSetPresence(xmppAccConfig.getOnlineStatus(), xmppAccConfig.getStatusMessage());

		} // try
		catch (Exception e) {
			// FIXME : make a difference between a wrong password error (should change password)
			// and server not found / not supported.
			Logger.debug(LOG_PREFIX, "login error on server: " + server + ", port: " + port + "\nerror: "
					+ e.getLocalizedMessage(), e);
			// Tears down the half-made connection and clears App, so the result broadcast below
			// reports loggedIn as false.
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (NotConnectedException nce) {
					Logger.info(LOG_PREFIX, "trying to disconnect when not connected! Nothing to do!");
				}
			}
			App.getInstance().setXmppConnection(null);
			App.getInstance().setFileTransferManager(null);

			// Failures are also reported as XMPP_LOGIN_ERROR on ConnectionService's broadcast
			// action.
			Intent errorIntent = new Intent();
			errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
			errorIntent.setAction(ConnectionService.BROADCAST_ACTION);
			errorIntent.putExtra(ConnectionService.RESPONSE_PARAM, ConnectionStatus.XMPP_LOGIN_ERROR);
			sendBroadcast(errorIntent);
		}

		// notify login
		tLoginResponse.putExtra(RESPONSE_LOGGED_IN, App.getInstance().isXMPPConnectionAvailable());
		sendBroadcast(tLoginResponse);
	}

	/**
	 * Returns App's stored connection when it has one, in which case connConfig is ignored.
	 * Otherwise it builds a new TCP connection from connConfig.
	 */
	private XMPPTCPConnection getXMPPConnection(ConnectionConfiguration connConfig) {
		XMPPTCPConnection ret;

		ret = App.getInstance().getXmppConnection();

		if (ret == null) {
			ret = new XMPPTCPConnection(connConfig);
		}
		return ret;
	}

	private void registerPacketListener(XMPPConnection connection) {

		// The MessageTypeFilter passes only chat messages, which is what keeps the cast to Message
		// inside this listener from failing.
		connection.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {

				Message message = (Message) packet;
				// A sender such as user@host/res becomes user@host, so messages from any of the
				// contact's resources land in one conversation.
				String username = getUsername(message.getFrom());
				String body = message.getBody();

				// Messages with no sender or an empty body are logged and dropped, with no
				// database row and no notification.
				if (username != null && !username.isEmpty() && body != null && !body.isEmpty()) {
					Logger.debug(LOG_PREFIX, "Incoming message from " + username);

					// The message is saved before notifying, so a chat screen reacting to the
					// broadcast can already read it.
					saveMessageIntoDatabase(username, body, MessagesProvider.Type.INCOMING);
					notifyThatAnewMessageHasArrived(username, body);

				} else {
					Logger.info(LOG_PREFIX, "Ignoring message from " + username + ", content = " + body);
				}

			}
		}, new MessageTypeFilter(Message.Type.chat));

	}

	/**
	 * The RECIPIENT column holds the contact's Jabber ID in both directions, and TYPE tells
	 * incoming from outgoing. The timestamp is the local clock at the moment of the call.
	 */
	private void saveMessageIntoDatabase(String username, String body, int messageType) {
		long timestamp = System.currentTimeMillis();

		ContentValues values = new ContentValues();
		values.put(MessagesProvider.Columns.TIMESTAMP, timestamp);
		values.put(MessagesProvider.Columns.TYPE, messageType);
		values.put(MessagesProvider.Columns.RECIPIENT, username);
		values.put(MessagesProvider.Columns.MESSAGE, body);

		getContentResolver().insert(MessagesProvider.CONTENT_URI, values);
	}

	private void notifyThatAnewMessageHasArrived(String username, String body) {
		XmppUser xmppUser = App.getInstance().getXmppUser(username);

		// A sender missing from App's users list still has the message saved by the caller, but
		// gets no notification and no broadcast.
		if (xmppUser == null) {
			Logger.error(LOG_PREFIX, "Error while notifying message from: " + username);
			return;
		}

		// push a status bar notification
		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra("xmppUser", xmppUser);
		int notificationID = Utility.sendNotification(xmppUser.getDisplayName(), body, this, ChatListActivity.class, intent,
				R.drawable.icon_chat, true);

		// The notification ID is recorded under the contact's username in App's chat
		// notifications.
		App.getInstance().getChatNotifications().add(xmppUser.getUsername(), notificationID);

		// notifies to who it needs to be notified
		Intent tNotifyMessage = new Intent();
		tNotifyMessage.addCategory(Intent.CATEGORY_DEFAULT);
		tNotifyMessage.setAction(BROADCAST_MESSAGE_RECEIVED);
		tNotifyMessage.putExtra(PARAM_MESSAGE_FROM, username);
		sendBroadcast(tNotifyMessage);
	}

	/**
	 * Cuts at the first slash, so user@host/res becomes user@host. Input without a slash, and
	 * null, come back unchanged.
	 */
	private String getUsername(String from) {
		String ret = from;

		if (ret != null && ret.contains("/")) {
			ret = ret.substring(0, ret.indexOf("/"));
		}

		return ret;
	}

	/**
	 * It disconnects from the server and clears the cached contacts. A connection that has dropped
	 * is forgotten too, so the next login builds a new one from the current settings.
	 */
	private void handleLogout() {
		// Only a connection that App reports as available is disconnected. The clearing steps
		// below run whatever state the connection is in.
		if (App.getInstance().isXMPPConnectionAvailable()) {
			try {
				App.getInstance().getXmppConnection().disconnect();
			} catch (NotConnectedException nce) {
				Logger.info(LOG_PREFIX, "Trying to disconnect when not connected! Nothing to do", nce);
			}
		}
		App.getInstance().setXmppConnection(null);
		App.getInstance().setFileTransferManager(null);

		App.getInstance().getXmppUsersList().clear();
		// Clearing the flag stops handleLogin from trying an in-place reconnect until a new login
		// succeeds.
		App.getInstance().xmppConnectedOnce = false;
	}

	/**
	 * It sets the new presence of this user.
	 *
	 * @param presenceStatus it can be PresenceStatus.AVAILABLE,
	 *                       PresenceStatus.EXTENDED_AWAY, PresenceStatus.DO_NOT_DISTURB
	 */
	private void setPresence(PresenceStatus presenceStatus, String statusMessage, boolean justForXmppConnection) {
		// Passing false saves the status as the user's choice, so handleConnect restores it after
		// the next login. Every call shown passes false.
		XmppAccountConfig xmppAccConfig = App.getInstance().getXmppAccountConfig(this);

		// stores the current status if this isn't a connection status update
		if (!justForXmppConnection) {
			xmppAccConfig.setOnlineStatus(presenceStatus);
			xmppAccConfig.save(this);
		}

		// The saved priority goes into every presence packet, whatever the status.
		int xmppAccConfigPriorityPresence = xmppAccConfig.getPriority();

		Presence statusPack = getPresencePacket(presenceStatus, xmppAccConfigPriorityPresence, statusMessage);

		// When not connected, the status has still been saved above, but nothing is sent.
		if (App.getInstance().isXMPPConnectionAvailable()) {
			try {
				App.getInstance().getXmppConnection().sendPacket(statusPack);
			} catch (NotConnectedException nce) {
				Logger.error(LOG_PREFIX, "Trying to send presence packet while not connected!", nce);
			}
		} else {
			Logger.warn(LOG_PREFIX, "Trying to set presence while not connected!");
		}
	}

	private void handleSetPresence(PresenceStatus tStatus, String statusMessage) {
		setPresence(tStatus, statusMessage,false);
	}

	/**
	 * Unlike setPresence, this does not save the status to the account settings. It only sends a
	 * packet that carries the photo hash.
	 */
	private void handleSetPresenceWithAvatarHash(PresenceStatus presenceStatus, String statusMessage, final String avatarHash) {

		// The photo goes with the user's presence, status message and priority as they stand.
		Presence statusPack = getPresencePacket(presenceStatus, App.getInstance().getXmppAccountConfig(this).getPriority(), statusMessage);

		// Serialises as an x element in the vcard-temp:x:update namespace, wrapping a photo
		// element whose text is the hash exactly as given.
		PacketExtension packetExtension = new PacketExtension() {

			@Override
			public String toXML() {

				StringBuilder buf = new StringBuilder();
				buf.append("<").append(getElementName());
				buf.append(" xmlns=\"").append(getNamespace());
				buf.append("\">");
				buf.append("<photo").append(">");
				buf.append(avatarHash);
				buf.append("</photo>");

				buf.append("</").append(getElementName()).append(">");

				return buf.toString();
			}

			@Override
			public String getNamespace() {
				return "vcard-temp:x:update";
			}

			@Override
			public String getElementName() {
				return "x";
			}
		};

		statusPack.addExtension(packetExtension);

		if (App.getInstance().isXMPPConnectionAvailable()) {
			try {
				App.getInstance().getXmppConnection().sendPacket(statusPack);
			} catch (NotConnectedException nce) {
				Logger.error(LOG_PREFIX, "Trying to send presence packet while not connected!", nce);
			}
		} else {
			Logger.warn(LOG_PREFIX, "Trying to set presence with avatar hash while not connected!");
		}

	}

	/**
	 * Maps each named online status to an available presence with the matching mode, status
	 * message and priority. Any other status yields a bare unavailable presence that carries
	 * neither message nor priority.
	 */
	private Presence getPresencePacket(PresenceStatus presenceStatus, int priority, String statusMessage) {
		Presence retValue;
		switch (presenceStatus) {
			case AVAILABLE:
				retValue = new Presence(Presence.Type.available, statusMessage, priority, Presence.Mode.available);
				break;
			case CHAT:
				retValue = new Presence(Presence.Type.available, statusMessage, priority, Presence.Mode.chat);
				break;
			case AWAY:
				retValue = new Presence(Presence.Type.available, statusMessage, priority, Presence.Mode.away);
				break;
			case EXTENDED_AWAY:
				retValue = new Presence(Presence.Type.available, statusMessage, priority, Presence.Mode.xa);
				break;
			case DO_NOT_DISTURB:
				retValue = new Presence(Presence.Type.available, statusMessage, priority, Presence.Mode.dnd);
				break;
			default:
				retValue = new Presence(Presence.Type.unavailable);
				break;
		}
		return retValue;
	}

	/**
	 * It sends an XMPP message to a buddy and stores it in the database.
	 */
	private void handleSendMessage(String to, String message) {

		// The message is saved only after sendPacket returns, so a failed send leaves no outgoing
		// row and sends no broadcast.
		Message toMsg = new Message(to, Message.Type.chat);
		toMsg.setBody(message);

		// Both App's connection and the network must be up. Otherwise the message is only logged
		// as unsent and is not stored.
		if (App.getInstance().isXMPPConnectionAvailable() && App.getInstance().isNetworkAvailable()) {
			try {
				App.getInstance().getXmppConnection().sendPacket(toMsg);
				saveMessageIntoDatabase(to, message, MessagesProvider.Type.OUTGOING);
			} catch (NotConnectedException nce) {
				Logger.error(LOG_PREFIX, "Trying to send packet while not connected!", nce);
				return;
			}
			Intent tMessageSent = new Intent();
			tMessageSent.addCategory(Intent.CATEGORY_DEFAULT);
			tMessageSent.setAction(BROADCAST_MESSAGE_SENT);
			tMessageSent.putExtra(PARAM_MESSAGE_TO, to);
			sendBroadcast(tMessageSent);
		} else {
			Logger.error(LOG_PREFIX, "can't send a message while not connected!");
		}
	}

	/**
	 * It renames a contact alias
	 */
	private void handleRenameContact(String contact, String newAlias) {
		// Each roster handler below first checks App's connection, then looks up the entry by its
		// bare Jabber ID, logging and returning when the entry is absent.
		if (!App.getInstance().isXMPPConnectionAvailable()) {
			Logger.error(LOG_PREFIX, "Can't rename " + contact + " to " + newAlias + " without a connection!");
			return;
		}

		try {
			XMPPConnection connection = App.getInstance().getXmppConnection();

			Roster roster = connection.getRoster();

			RosterEntry user = roster.getEntry(contact);

			if (user == null) {
				Logger.error(LOG_PREFIX, "Trying to rename " + contact + " which is not in the roster");
				return;
			}

			user.setName(newAlias);
			// Smack renames its own entry at once, so the server's push brings no update: the
			// list takes the new name here.
			rosterListener.entriesUpdated(Collections.singleton(contact));

		} catch (Exception e) {
			Logger.error(LOG_PREFIX, "Error while renaming " + contact, e);
		}
	}

	/**
	 * It moves a contact alias to another group.
	 *
	 * @param username  To be moved.
	 * @param groupName The new group name. It is created if doesn't exist.
	 */
	private void handleMoveContactToGroup(String username, String groupName) {
		if (!App.getInstance().isXMPPConnectionAvailable()) {
			Logger.error(LOG_PREFIX, "Can't move " + username + " to anither group without a connection!");
			return;
		}

		try {
			XMPPConnection connection = App.getInstance().getXmppConnection();

			Roster roster = connection.getRoster();

			RosterEntry user = roster.getEntry(username);
			// The group is looked up only to choose the log line. Naming a group that does not
			// exist is enough to create it in the roster item.
			RosterGroup group = roster.getGroup(groupName);

			if (user == null) {
				Logger.error(LOG_PREFIX, "Trying to move " + username + " which is not in the roster");
				return;
			}

			// it can be member of multiple groups: one roster item with the new group alone replaces
			// them all, where removing it group by group would send back what Smack still holds
			RosterPacket move = new RosterPacket();
			move.setType(IQ.Type.SET);
			RosterPacket.Item item = new RosterPacket.Item(username, user.getName());
			item.addGroupName(groupName);
			move.addRosterItem(item);
			if (group != null) {
				Logger.debug(LOG_PREFIX, "Moving " + username + " to the existing group: " + groupName);
			} else {
				Logger.debug(LOG_PREFIX, "Moving " + username + " to the newly created group: " + groupName);
			}
			// Blocks until the server answers the roster set. An error reply or a timeout throws
			// and lands in the catch.
			connection.createPacketCollectorAndSend(move).nextResultOrThrow();

		} catch (Exception e) {
			Logger.error(LOG_PREFIX, "Error while moving " + username + " to group " + groupName, e);
		}
	}

	/**
	 * It deletes a contact from the roster.
	 *
	 * @param contact To be deleted.
	 */
	private void handleDeleteContact(String contact) {

		if (!App.getInstance().isXMPPConnectionAvailable()) {
			Logger.error(LOG_PREFIX, "Can't delete " + contact + " without a connection!");
			return;
		}

		try {

			XMPPConnection connection = App.getInstance().getXmppConnection();
			Roster roster = connection.getRoster();

			RosterEntry user = roster.getEntry(contact);

			if (user == null) {
				Logger.error(LOG_PREFIX, contact + "can't be deleted because it's not in the roster");
				return;
			}

			// removeEntry asks the server to drop the contact, and any exception from it is logged
			// below.
			roster.removeEntry(user);

		} catch (Exception e) {
			Logger.error(LOG_PREFIX, "Error while deleting " + contact, e);

		}
	}

	/**
	 * It adds a contact in the roster of the connected user.
	 *
	 * @param username The Jabber ID of the contact to be added.
	 * @param alias    The contact alias.
	 * @param group    The group name in which this contact needs to be added.
	 */
	private void handleAddJabberID(String username, String alias, String group) {

		if (!App.getInstance().isXMPPConnectionAvailable()) {
			Logger.error(LOG_PREFIX, "Can't add " + username + " without a connection!");
			return;
		}

		try {

			XMPPConnection connection = App.getInstance().getXmppConnection();
			Roster roster = connection.getRoster();

			// An empty alias falls back to the Jabber ID, and an empty group to no group. A null
			// alias or group throws NullPointerException, which the catch logs.
			roster.createEntry(username, (alias.isEmpty()) ? username : alias, (group.isEmpty()) ? null
					: new String[]{group});

		} catch (Exception e) {
			Logger.error(LOG_PREFIX, "Error while adding " + username, e);
		}
	}

	private void handleLoadAvatar(String username) {

		if (!App.getInstance().isXMPPConnectionAvailable()) {
			Logger.error(LOG_PREFIX, "Can't load avatar without a connection!");
			return;
		}

		VCard vCard = new VCard();
		try {

			// Fetches the contact's vCard over the connection, blocking this worker until it
			// arrives or fails.
			vCard.load(App.getInstance().getXmppConnection(), username);
			byte[] avatarBytes = vCard.getAvatar();

			// Arrays of three bytes or fewer, and bytes that BitmapFactory cannot decode, are
			// skipped without any broadcast.
			if (avatarBytes != null && avatarBytes.length > 3) {
				Bitmap bm = BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length);
				if (bm != null) {
					// This throws if the contact is not in App's users list, and the catch then
					// logs it at debug level.
					App.getInstance().getXmppUser(username).setAvatar(new BitmapDrawable(getResources(), bm));
					notifyThatRosterHasBeenChanged();
				}
			}

		} catch (Exception e) {
			Logger.debug(LOG_PREFIX, "Can't load vCard for " + username + ". " + e.getLocalizedMessage());
		}

	}

	/**
	 * The broadcast carries no extras, so it only signals that App's users list has changed.
	 */
	private void notifyThatRosterHasBeenChanged() {
		Intent tNotifyContactList = new Intent();
		tNotifyContactList.addCategory(Intent.CATEGORY_DEFAULT);
		tNotifyContactList.setAction(BROADCAST_XMPP_ROSTER_CHANGE);
		sendBroadcast(tNotifyContactList);
	}

}
