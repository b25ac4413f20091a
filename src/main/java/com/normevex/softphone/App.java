package com.normevex.softphone;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;

import com.normevex.softphone.asynctask.ToggleDoNotDisturb;
import com.normevex.softphone.config.AccountConfig;
import com.normevex.softphone.config.SipAccountConfig;
import com.normevex.softphone.config.SystemConfig;
import com.normevex.softphone.config.XmppAccountConfig;
import com.normevex.softphone.network.ConnectivityManager;
import com.normevex.softphone.params.Contact;
import com.normevex.softphone.params.XmppUser;
import com.normevex.softphone.receivers.GSMCallReceiver;
import com.normevex.softphone.receivers.NetworkStatusReceiver;
import com.normevex.softphone.services.AppInNotificationCenterService;
import com.normevex.softphone.services.ConnectionService;
import com.normevex.softphone.services.XmppService;
import com.normevex.softphone.utils.ChatNotifications;
import com.normevex.softphone.utils.Function;
import com.normevex.softphone.utils.Logger;
import com.normevex.softphone.utils.Utility;
import com.normevex.ws.LoginResponse;
import com.normevex.ws.NormeVexWebServices;
import com.normevex.ws.NormeVexWebServicesFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.doubango.ngn.NgnEngine;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;

/**
 * Process-wide holder for connection, network, license and notification state, reached only
 * through getInstance(); fields are plain and unguarded, so callers on several threads see no
 * ordering between writes and reads.
 */
public class App {
	
	public static final String XMPP_RESOURCE = "Example IP communicator";
	// Timeout when connecting to the PBX
	public static final int CONNECTION_TIMEOUT = 3000;
	
 	/** Number of entries per page in the contacts list */
	public static final int ENTRIES_PER_PAGE = 25;
	
	/** Amount of time that must pass after the last character of a search before executing the search*/
	public static final int SEARCH_DELAY_IN_MILLIS = 600;
	
	/** Duration of a DTMF tone */
	public static final int DTMF_TONE_DURATION = 100;
	
	/** Maximum time to wait for data */
	public static final int WAIT_FOR_DATA_TIMEOUT = 30000;
	
	public static final String APP_NAME = "IP Communicator";
	
	public static final String EMAIL_REPORT_SENDER = "reports-sender@mail.example";
	public static final String EMAIL_REPORT_RECIPIENT = "reports@mail.example";
	public static final String EMAIL_REPORT_SMTP_SERVER = "smtp.mail.example";
	public static final int EMAIL_REPORT_SMTP_PORT = 25;
	
	private static final String LOG_PREFIX = "App";
	
	/** A little trick to get the app version */
	public static String getVersion(Context context) {
		String version = "";
		int build = 1;
		try {
			// If the package lookup fails, version stays empty and build stays 1, so the result is
			// " build 1" rather than an exception.
			PackageInfo pInfo = context.getPackageManager().getPackageInfo("com.normevex.softphone", 0);
			version = pInfo.versionName;
			build = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {}
		return version + " build " + build;
	}
	
	/** License checking interval in millis */
	public static final int LICENSE_VALIDITY_TIME = 180000;
	
	/** Singleton instance */
	private static App instance = null;
	
	/** Instance of XMPP connection */
	private XMPPTCPConnection xmppConnection = null;
	
	/** Instance of the file transfer manager, used to send and accept files */
	private FileTransferManager transferManager = null;
	
	/** true when a captive portal has been detected, false otherwise */
	private boolean captivePortalDetected = false;
	
	/** If true, the app is shutdown / shutting down */
	private boolean shutdown = false;
	
	/** Instance of vibrator object. Used for haptic feedback */
	private Vibrator vibrator = null;
	
	private String webServicesToken = "";
	private long webServicesTokenExpirationTimestamp = 0;
	/**
	 * Sorted set wrapped for synchronized single calls only; iterating it, as getXmppUser does, is
	 * not covered by that lock.
	 */
	private final Set<XmppUser> xmppUsersList = Collections.synchronizedSortedSet(new TreeSet<XmppUser>());
	/**
	 * Ids are only ever added, never removed, so the list grows for the life of the process and
	 * clearAllCallNotifications cancels every id seen so far on each call.
	 */
	private final List<Integer> callNotificationsIDs = new ArrayList<Integer>();
	private final ChatNotifications chatNotifications = new ChatNotifications();
	
	// Cache variables for login
	public boolean xmppConnectedOnce = false;
	private long licenseCreationTimestamp = 0;
	private String licenseUUID = "";
	
	/** Network status */
	private ConnectivityManager.NetworkStatus networkStatus;
	
	/** Just a cache for the web services instance */
	private NormeVexWebServices webServicesInstance;
	
	/** Indicates if the license is valid */
	private boolean isValidLicense;
	
	private final GSMCallReceiver gsmCallReceiver = new GSMCallReceiver();
	
	private Contact contactToView;
	
	/** Avatar of the other chat user */
	private Drawable otherUserAvatar;
	
	/** Default constructor */
	private App() {
			// Requires AppInitializer to have a context set before the first getInstance() call,
			// since the default avatar is loaded here.
			otherUserAvatar = AppInitializer.getContext().getResources().getDrawable(R.drawable.contact);
	}
	
	/**
	 * Gets an already existing instance of the application 
	 * @return THE application instance!
	 */
	public static synchronized App getInstance(){
		// Lazy creation under the class lock, so only one App is built even when several threads
		// call this at once.
		if (instance == null){
			instance = new App();
		}
		return instance;
	}
	
	public final Drawable getOtherUserAvatar() {
		return otherUserAvatar;
	}
	
	public final void setOtherUserAvatar(Drawable avatar) {
		// Null resets to the default contact drawable, so getOtherUserAvatar never returns null
		// once constructed.
		if(avatar == null) {
			otherUserAvatar = AppInitializer.getContext().getResources().getDrawable(R.drawable.contact);
		} else {
			this.otherUserAvatar = avatar;
		}
	}
	
	public final void setGSMCallReceiverEnabled(boolean enabled) {
		TelephonyManager telMan = (TelephonyManager) AppInitializer.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		if(enabled) {
			// The same listener object is used for both calls, so LISTEN_NONE unregisters exactly
			// what was registered here.
			telMan.listen(gsmCallReceiver, PhoneStateListener.LISTEN_CALL_STATE);
		} else {
			telMan.listen(gsmCallReceiver, PhoneStateListener.LISTEN_NONE);
		}
	}
	
	public String getDownloadPath(Context context) {
		String dir = "";
		
		try {
			dir = Utility.getApplicationPath(context);
			dir = dir + "/received";

			File downloadDir = new File(dir);

			if(!downloadDir.exists()) {
				// The mkdir result is not checked; the path is returned even if the folder could
				// not be made.
				downloadDir.mkdir();
			}
			
		} catch (Exception e) {
			// Any failure building the per-app folder falls back to the external storage root, so
			// files may then land outside the "received" folder.
			dir = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		
		return dir;
	}
	
	/**
	 * Builds "<download path>/<contactId>" and creates that one level; it relies on the parent
	 * having been created by the overload above.
	 */
	public String getDownloadPath(Context context, String contactId) {
		
		String dir = getDownloadPath(context);
		dir = dir + "/" + contactId;
		
		File chatDir = new File(dir);
		
		if(!chatDir.exists()) {
			chatDir.mkdir();
		}
		
		return dir;
	}
	
	/**
	 * Returns true if the shutdown of the app has been requested
	 * @return true if the shutdown of the app has been requested, false otherwise
	 */
	public final boolean isShutdownRequested() {
		return shutdown;
	}
	
	/** If the application is correctly configured and ontains both SIP
	 * and XMPP account data, it starts the connection to the PBX if not connected.
	 * 
	 * @param context
	 */
	public final void connectConfiguredServices(Context context) {
		
		AccountConfig config = getAccountConfig(context);
		
		// If the user provided account data
		if(config.isDefined()) { 
			ConnectionService.connectServices();
		}
	}
	
	/** Adds the application icon in notification center
	 * 
	 * @param context The application context
	 */
	public final void addAppIconInNotificationCenter(Context context) {
		Intent intent = new Intent(context, AppInNotificationCenterService.class);
		context.startService(intent);
	}
	
	/** Removes the application icon from notification center
	 * 
	 * @param activity
	 */
	private final void removeIconFromNotificationCenter(Activity activity) {
		Intent intent = new Intent(activity, AppInNotificationCenterService.class);
		activity.stopService(intent);
	}
	
	/** Enables or disables the network state monitor receiver, which is
	 * notified when the network state changes.
	 * 
	 * @param context The application context
	 * 
	 * @param enabled if true, enables the network state monitor, otherwise disables it
	 */
	public final void setNetworkStatusMonitor(Context context, boolean enabled) {
		
		int status = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		ComponentName receiver = new ComponentName(context, NetworkStatusReceiver.class);
		PackageManager pm  = context.getPackageManager();
		
		pm.setComponentEnabledSetting(receiver, status, PackageManager.DONT_KILL_APP);
	}
	
	/** Shutdown of the application. Removes the icon from the notification center,
	 * disables the network state monitor, stops all services, disables the GSM call
	 * receiver and then goes back to the chat list.
	 * 
	 * @param activity
	 */
	public final void shutdown(Activity activity) {
		// Set first so code checking isShutdownRequested sees the flag before services start to
		// stop.
		shutdown = true;
		removeIconFromNotificationCenter(activity);
		setNetworkStatusMonitor(activity.getApplicationContext(), false);
		stopAllServices(activity);
		Utility.disableReceiver(activity, NetworkStatusReceiver.class);
		setGSMCallReceiverEnabled(false);
		
		Intent intent = new Intent(activity, ChatListActivity.class);
		// CLEAR_TOP with SINGLE_TOP brings back an existing ChatListActivity and drops the
		// activities above it instead of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(intent);
	}
	
	/** Stops all services, excluding ConnectionService and NetworkStatusMonitor
	 * 
	 * @param context The application context
	 */
	public final void stopAllServices(Context context) {
		Logger.info(LOG_PREFIX, "Stopping all services");
		NgnEngine.getInstance().stop();
		XmppService.logout();
	}
	
	/** Performs haptic feedback (vibrations) */
	public final void hapticVibration(Context context) {
		synchronized (this) {		
			if(vibrator == null) {
				// Application context is used so the cached Vibrator does not hold on to the
				// calling activity.
				vibrator = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
			}
		}
		
		SystemConfig config = getSystemConfig(context);
		
		if(config.isHapticFeedback()) {
			// Vibrates for 15 ms, and only when the haptic feedback setting is on.
			vibrator.vibrate(15);
		}
	}
	
	/** Gets the current XMPP connection instance.
	 * 
	 * @return The current XMPP connection instance, null if not connected
	 */
	public final XMPPTCPConnection getXmppConnection() {
		return xmppConnection;
	}
	
	public final boolean isXMPPConnectionAvailable() {
		return xmppConnection != null && xmppConnection.isConnected();
	}
	
	/** Sets the current XMPP connection instance */
	public final void setXmppConnection(XMPPTCPConnection connection) {
		xmppConnection = connection;
	}
	
	/** Gets the current file transfer manager.
	 * 
	 * @return the current file transfer manager instance or null if file transfer is disabled
	 */
	public final FileTransferManager getFileTransferManager() {
		return transferManager;
	}
	
	/** Sets the current file transfer manager instance
	 * 
	 * @param newManager The new file transfer manager instance 
	 */
	public final void setFileTransferManager(FileTransferManager newManager) {
		transferManager = newManager;
	}
	
	public final Set<XmppUser> getXmppUsersList() {
		return xmppUsersList;
	}
	
	public final synchronized XmppUser[] getXmppUsersListAsArray() {
		// Synchronized on this App, not on the set's own lock, so concurrent adds through
		// getXmppUsersList can still change the size between size() and toArray.
		return getXmppUsersList().toArray(new XmppUser[xmppUsersList.size()]);
	}
	
	/** Gets the XmppUser object with the given username.
	 * 
	 * @param username The username of the XmppUser to return
	 * @return the retrieved XmppUser object. May return null
	 * if !xmppUsersList.contains(username)
	 */
	public final XmppUser getXmppUser(String username) {
		
		// Relies on XmppUser.equals comparing by username, so a probe object carrying only the
		// username finds the stored entry.
		XmppUser expected = new XmppUser();
		expected.setUsername(username);
		
		for (XmppUser xmppUser : xmppUsersList) {
			if(xmppUser.equals(expected)) {
				return xmppUser;
			}
		}
		
		return null;
	}
	
	public ChatNotifications getChatNotifications() {
		return chatNotifications;
	}
	
	/** Adds a new call notification
	 * 
	 * @param notificationID
	 */
	public final void addCallNotification(int notificationID) {
		callNotificationsIDs.add(notificationID);
	}
	
	/** Cancels all call notifications in the list
	 * 
	 * @param context The application context
	 */
	public final void clearAllCallNotifications(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		if(!callNotificationsIDs.isEmpty()) {
			Logger.debug(LOG_PREFIX, "removed call notifications: " + callNotificationsIDs.size());
			
			for (Integer notificationID : callNotificationsIDs) {
				notificationManager.cancel(notificationID);
			}
		}
	}
	
	public final boolean isValidLicense() {
		return isValidLicense;
	}
	
	public final void setValidLicense(boolean isValidLicense) {
		this.isValidLicense = isValidLicense;
	}
	
	/** Checks if there is connectivity with the PBX.
	 *  
	 * @return true if there is connectivity with the PBX, false otherwise
	 */
	public final boolean isNetworkAvailable() {
		// Only the two "PBX reachable" states count; a connected network without the PBX, or a
		// null status before the first update, returns false.
		return networkStatus == ConnectivityManager.NetworkStatus.MOBILE_WITH_PBX_REACHABLE ||
				networkStatus == ConnectivityManager.NetworkStatus.WIFI_WITH_PBX_REACHABLE;
	}
	
	/** Sets the current network status
	 * 
	 * @param newStatus
	 */
	public final void setNetworkStatus(ConnectivityManager.NetworkStatus newStatus) {
		networkStatus = newStatus;
	}
	
	public ConnectivityManager.NetworkStatus getNetworkStatus() {
		return networkStatus;
	}
	
	/**
	 * Checks if a captive portal is active
	 * @return true if a captive portal is active, false otherwise
	 */
	public final boolean isCaptivePortalDetected() {
		return captivePortalDetected;
	}
	
	/** Sets the captive portal active flag
	 * 
	 * @param detected true to indicate the captive portal as active, false otherwise
	 */
	public final void setCaptivePortalDetected(boolean detected) {
		captivePortalDetected = detected;
	}
	
	/** Returns an AccountConfig instance. the instance gives access to the SIP and XMP accounts
	 * within the application
	 * 
	 * @param context The application context
	 * @return the account configuration instance
	 */
	public final AccountConfig getAccountConfig(Context context) {
		// A new config object is built on every call; nothing is cached here.
		return new AccountConfig(context);
	}
	
	public final SipAccountConfig getSipAccountConfig(Context context) {
		return new SipAccountConfig(context);
	}
	
	public final XmppAccountConfig getXmppAccountConfig(Context context) {
		return new XmppAccountConfig(context);
	}

	public final SystemConfig getSystemConfig(Context context) {
		return new SystemConfig(context);
	}
	
	/** Gets the web services token. The token is cached until it expires,
	 * then it gets renewed */
	public final String getWebServicesToken(Context context) {
		// An expiry of 0 at start makes the first call always log in; a later call within validity
		// returns the cached token.
		if(webServicesTokenExpirationTimestamp <= System.currentTimeMillis()) {
			NormeVexWebServices webServices = getWebServicesInstance();
			AccountConfig accountConfig = getAccountConfig(context);
			
			if(webServices == null) {
				Logger.error(LOG_PREFIX, "Failed to renew web services token. Instance is null.");
				// With no web services instance the token becomes empty but the expiry is left
				// alone, so the next call tries again.
				webServicesToken = "";
			} else {
				Logger.debug(LOG_PREFIX, "Renewing web services token");
				LoginResponse loginResponse = webServices.login(accountConfig.getUsername(), accountConfig.getPassword());
				setWebServicesToken(loginResponse);
			}
		}
		return webServicesToken;
	}
	
	/** Sets the new web services session token */
	public final void setWebServicesToken(LoginResponse loginResponse) {
		webServicesToken = loginResponse.getToken();
		// Validity is multiplied as long to avoid int overflow; for example 3600 s gives an expiry
		// 3,600,000 ms after now.
		webServicesTokenExpirationTimestamp = System.currentTimeMillis() + (loginResponse.getValidityInSeconds() * 1000L);
	}
	
	/** Gets the cached web services instance of this application
	 * 
	 * @see {@link NormeVexWebServices}
	 * @return the current webservices instance
	 */
	public final NormeVexWebServices getWebServicesInstance() {
		return webServicesInstance;
	}
	
	/** Sets the cached web services instance of this application
	 * 
	 * @see {@link NormeVexWebServices}
	 * @param webServicesInstance
	 */
	public final void setWebServicesInstance(NormeVexWebServices webServicesInstance) {
		this.webServicesInstance = webServicesInstance;
		// A new instance logs in anew: the cached token belongs to the one before.
		webServicesTokenExpirationTimestamp = 0;
	}
	
	/**
	 * Recreates the top of the back stack.
	 * 
	 * @param activity
	 */
	public final void updateLastOpenedActivity(Activity activity) {
		
		Context context = activity.getApplicationContext();
		
		// Builds a back stack ending with the given activity and posts a notification that reopens it
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(activity);
		stackBuilder.addParentStack(activity);
		Intent intent = new Intent(context, activity.getClass());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		stackBuilder.addNextIntent(intent);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentTitle(App.APP_NAME);
		builder.setContentText("");
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
		// extras with the newest activity's stack.
		builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Fixed id -1234 means each call replaces the previous notification rather than adding a
		// new one.
		notificationManager.notify(-1234, builder.build());
	}
	
	public Contact getContactToView() {
		return contactToView;
	}
	
	public void setContactToView(Contact contactToView) {
		this.contactToView = contactToView;
	}
	
	public String getLicenseUUID(NormeVexWebServices webServices, String webServicesToken) {
		long currTime = System.currentTimeMillis();
		// A new license is booked when 180,000 ms (three minutes) have passed since the last one,
		// or when none is held yet.
		if(licenseCreationTimestamp + App.LICENSE_VALIDITY_TIME <= currTime || licenseUUID.isEmpty()) {
			licenseUUID = webServices.bookLicense(webServicesToken);
			licenseCreationTimestamp = currTime;
			Logger.info(LOG_PREFIX, "Created new license UUID");
		}
		return licenseUUID;
	}
	
	public void setDoNotDisturbMode(final Activity context, final CheckBox checkBox, final boolean enabled) {
		int pbxVersionIndex = getAccountConfig(context).getPbxVersionIndex();
		// Compares the stored index against the enum ordinal, so reordering the Version constants
		// changes which PBX counts as NG.
		boolean isNormevexNG = pbxVersionIndex == NormeVexWebServicesFactory.Version.ORCHESTRA_NG.ordinal();
		new ToggleDoNotDisturb(context, enabled, isNormevexNG, new Function() {
			
			@Override
			public void doSomething(Object... params) {
				// Runs only after the toggle succeeds; the preference and the checkbox are updated
				// together so they stay in step with the PBX.
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(KEY_DND_ENABLED, enabled);
				editor.commit();
				checkBox.setChecked(enabled);
			}
		}, new Function() {
			
			@Override
			public void doSomething(Object... params) {
				Utility.showMessageDialog(context, R.string.cantSetDND);
			}
		}).execute(); 
	}
	
	private static final String KEY_DND_ENABLED = "dndEnabled";
	
	public boolean isDoNotDisturbActive(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(KEY_DND_ENABLED, false);
	}
	
}
