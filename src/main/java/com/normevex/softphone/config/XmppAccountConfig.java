/*
 * Holds the XMPP account, presence and priority settings, loaded from the app's default
 * SharedPreferences by reload and written back by save. The account string is split at "@" into
 * username and realm, and both reload and setAccount keep this split in step. Presence is stored
 * as enum ordinals, and setOnlineStatus keeps the prior value. getPriority returns either one
 * absolute priority or a per-status value, depending on usePriorityByStatus. Setters change only
 * memory until save commits.
 */
package com.normevex.softphone.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.normevex.softphone.params.XmppUser;

public class XmppAccountConfig {
	
	private static final String KEY_XMPP_ACCOUNT = "xmppAccount";
	private static final String KEY_XMPP_PASSWORD = "xmppPassword";
	private static final String KEY_XMPP_RESOURCE = "xmppResource";
	private static final String KEY_XMPP_PRESENCE = "xmppPresence";
	private static final String KEY_XMPP_PREVIOUS_PRESENCE = "xmppPreviousPresence";
	private static final String KEY_XMPP_STATUS_MESSAGE = "xmppStatusMessage";
	private static final String KEY_LOAD_AVATARS = "loadAvatars";
	
	private static final String KEY_XMPP_PRIORITY = "xmppPriority";
	private static final String KEY_XMPP_PRIORITY_BY_STATUS = "xmppPriorityByStatus";
	private static final String KEY_XMPP_PRIORITY_AVAILABLE = "xmppPriorityAvailable";
	private static final String KEY_XMPP_PRIORITY_CHAT = "xmppPriorityChat";
	private static final String KEY_XMPP_PRIORITY_AWAY = "xmppPriorityAway";
	private static final String KEY_XMPP_PRIORITY_EXTAWAY = "xmppPriorityExtAway";
	private static final String KEY_XMPP_PRIORITY_DND = "xmppPriorityDoNotDisturb";
	
	private static final String KEY_XMPP_SERVER = "xmppServer";
	private static final String KEY_XMPP_PORT = "xmppPort";
	
	/**
	 * These bounds are used only to pick defaults in reload. The priority setters store any value
	 * they are given, without clamping.
	 */
	private static final int MAX_XMPP_PRIORITY = 127;
	private static final int MIN_XMPP_PRIORITY = 0;
	// Xmpp settings
	private String account;
	private String password;
	private String username;
	private String realm;
	private String server;
	private int port;
	private String resourceName;
	
	/**
	 * Both values are PresenceStatus ordinals used directly as indexes into values(). A stored
	 * number outside the enum's range throws ArrayIndexOutOfBoundsException when it is read.
	 */
	private int onlineStatus;
	private int previousOnlineStatus;
	
	private String statusMessage;
	
	private boolean loadAvatars;
	
	private boolean usePriorityByStatus;
	private int priority;
	private int availablePriority;
	private int chatPriority;
	private int awayPriority;
	private int extendedAwayPriority;
	private int doNotDisturbPriority;
	
	public XmppAccountConfig(Context context){
		reload(context);
	}
	
	public final void reload(Context context){
		SharedPreferences settings;
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		account = settings.getString(KEY_XMPP_ACCOUNT, "");
		server = settings.getString(KEY_XMPP_SERVER, "");
		port = settings.getInt(KEY_XMPP_PORT, 0);
		// The split reads the account field, so it must run after account is loaded. Otherwise
		// username and realm would reflect the previous account.
		setUsernameAndRealmFromAccount();
		password = settings.getString(KEY_XMPP_PASSWORD, "");
		resourceName = settings.getString(KEY_XMPP_RESOURCE, "NormeVex IP communicator");
		
		onlineStatus = settings.getInt(KEY_XMPP_PRESENCE, 0);
		previousOnlineStatus = settings.getInt(KEY_XMPP_PREVIOUS_PRESENCE, 0);
		statusMessage = settings.getString(KEY_XMPP_STATUS_MESSAGE, "");
		
		loadAvatars = settings.getBoolean(KEY_LOAD_AVATARS, true);
		
		
		usePriorityByStatus = settings.getBoolean(KEY_XMPP_PRIORITY_BY_STATUS, false);
		priority = settings.getInt(KEY_XMPP_PRIORITY, MAX_XMPP_PRIORITY);
		availablePriority = settings.getInt(KEY_XMPP_PRIORITY_AVAILABLE, MAX_XMPP_PRIORITY);
		// The defaults are fractions of 127 truncated by the int cast: 0.75 gives 95, 0.5 gives 63
		// and 0.25 gives 31. Available starts at 127 and do-not-disturb at 0.
		chatPriority = settings.getInt(KEY_XMPP_PRIORITY_CHAT, (int)(0.75 * MAX_XMPP_PRIORITY));
		awayPriority = settings.getInt(KEY_XMPP_PRIORITY_AWAY, (int)(0.5 * MAX_XMPP_PRIORITY));
		extendedAwayPriority = settings.getInt(KEY_XMPP_PRIORITY_EXTAWAY, (int)(0.25 * MAX_XMPP_PRIORITY));
		doNotDisturbPriority = settings.getInt(KEY_XMPP_PRIORITY_DND, MIN_XMPP_PRIORITY);
	}
	
	private void setUsernameAndRealmFromAccount(){
		// With more than one "@", only the first two parts are kept: "a@b@c" gives username "a"
		// and realm "b". An account with no "@" clears both to empty strings.
		if (account.contains("@")){
			// The limit keeps the trailing empty part, so "alice@" gives an empty realm.
			String temp[] = account.split("@", -1);
			username = temp[0];
			realm = temp[1];
		}
		else{
			username = "";
			realm = "";
		}
	}

	public final String getAccount() {
		return account;
	}

	public final void setAccount(String account) {
		this.account = account;
		setUsernameAndRealmFromAccount();
	}

	public final String getPassword() {
		return password;
	}

	public final void setPassword(String password) {
		this.password = password;
	}
	
	public final String getUsername(){
		return username;
	}
	
	public final String getRealm(){
		return realm;
	}

	public final String getServer() {
		return server;
	}

	public final void setServer(String server) {
		this.server = server;
	}

	public final int getPort() {
		// A port of 0 or below (0 is the stored default) is replaced by 5222 and written into the
		// field. A later save then stores 5222 instead of 0.
		if (port <= 0){
			port = 5222;
		}
		return port;
	}

	public final void setPort(int port) {
		this.port = port;
	}

	public final String getResourceName() {
		return resourceName;
	}

	public final void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	/**
	 * Only account and password are checked. An account without "@" still counts as defined, even
	 * though username and realm are empty.
	 */
	public final boolean isDefined(){
		return (account!= null && !account.isEmpty())
				&& (password!= null && !password.isEmpty());
				 
	}

	
	public final XmppUser.PresenceStatus getOnlineStatus() {
		return XmppUser.PresenceStatus.values()[onlineStatus]; 
	}

	public final void setOnlineStatus(XmppUser.PresenceStatus newStatus) {
		// The current status is copied to previous before it is overwritten. Setting AWAY then
		// DO_NOT_DISTURB leaves AWAY as the previous status. Setting the same status twice makes
		// previous equal current.
		this.previousOnlineStatus = this.onlineStatus;
		this.onlineStatus = newStatus.ordinal();
	}
	
	public final XmppUser.PresenceStatus getPreviousOnlineStatus() {
		return XmppUser.PresenceStatus.values()[previousOnlineStatus]; 
	}

	public final String getStatusMessage() {
		return statusMessage;
	}

	public final void setStatusMessage(String newMessage) {
		this.statusMessage = newMessage;
	}

	public final boolean isLoadAvatars() {
		return loadAvatars;
	}

	public final void setLoadAvatars(boolean loadAvatars) {
		this.loadAvatars = loadAvatars;
	}
	
	public final boolean isUsePriorityByStatus(){
		return usePriorityByStatus;
	}
	
	public final void setUsePriorityByStatus(boolean use){
		usePriorityByStatus = use;
	}
	
	public final void setAbsolutePriority(int value){
		priority = value;
	}
	public final int getAbsolutePriority(){
		return priority;
	}
	
	public final void setAvailablePriority(int value){
		availablePriority = value;
	}
	public final void setChatPriority(int value){
		chatPriority = value;
	}
	public final void setAwayPriority(int value){
		awayPriority = value;
	}
	public final void setExtendedAwayPriority(int value){
		extendedAwayPriority = value;
	}
	public final void setDoNotDisturbPriority(int value){
		doNotDisturbPriority = value;
	}
	
	/**
	 * When usePriorityByStatus is set, the level follows the current online status; for example,
	 * AWAY with defaults gives 63. Otherwise the single absolute priority is used, which defaults
	 * to 127.
	 */
	public final int getPriority(){
		int level;
		if (usePriorityByStatus){
			level = getPriorityByStatus(getOnlineStatus());
		}else{
			level = priority;
		}
		return level;
	}
	
	public final int getPriorityByStatus(XmppUser.PresenceStatus status){
		int level;
		switch (status){
		case AVAILABLE:
			level = availablePriority; break;
		case CHAT:
			level = chatPriority; break;
		case AWAY:
			level = awayPriority; break;
		case EXTENDED_AWAY:
			level = extendedAwayPriority; break;
		case DO_NOT_DISTURB:
			level = doNotDisturbPriority; break;
		// OFFLINE, and any status without its own case, gives 0 rather than a stored value.
		case OFFLINE:
		default:
			level = 0; break;
		}
		return level;
	}

	
	public final boolean save(Context context){
		SharedPreferences settings;
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = settings.edit();
		
		edit.putString(KEY_XMPP_ACCOUNT, account);
		edit.putString(KEY_XMPP_PASSWORD, password);
		edit.putString(KEY_XMPP_RESOURCE, resourceName);
		edit.putInt(KEY_XMPP_PRESENCE, onlineStatus);
		edit.putInt(KEY_XMPP_PREVIOUS_PRESENCE, previousOnlineStatus);
		edit.putString(KEY_XMPP_STATUS_MESSAGE, statusMessage);
		edit.putBoolean(KEY_LOAD_AVATARS, loadAvatars);
		edit.putInt(KEY_XMPP_PRIORITY, priority);
		edit.putBoolean(KEY_XMPP_PRIORITY_BY_STATUS, usePriorityByStatus);
		edit.putInt(KEY_XMPP_PRIORITY_AVAILABLE, availablePriority);
		edit.putInt(KEY_XMPP_PRIORITY_CHAT, chatPriority);
		edit.putInt(KEY_XMPP_PRIORITY_AWAY, awayPriority);
		edit.putInt(KEY_XMPP_PRIORITY_EXTAWAY, extendedAwayPriority);
		edit.putInt(KEY_XMPP_PRIORITY_DND, doNotDisturbPriority);
		
		edit.putString(KEY_XMPP_SERVER, server);
		edit.putInt(KEY_XMPP_PORT, port);
		
		return edit.commit();
	}
	
	/**
	 * Priority values and the per-status switch are not reset, so they are saved unchanged. Port
	 * goes back to 0, which getPort then reports as 5222.
	 */
	public final boolean reset(Context context){
		account = "";
		password = "";
		username = "";
		realm = "";
		resourceName = "NormeVex IP communicator";
		onlineStatus = 0;
		previousOnlineStatus = 0;
		statusMessage = "";
		loadAvatars = true;
		server = "";
		port= 0;
		return save(context);
	}

}
