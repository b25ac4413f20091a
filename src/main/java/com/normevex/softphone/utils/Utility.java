/*
 * Static helpers for the softphone: connectivity and captive-portal checks, dialogs,
 * notifications, clipboard, intents for mail, maps and browser, device and storage reports, and
 * placing SIP calls through the Doubango NGN engine. isConnectedToInternet calls
 * isWalledGardenConnection and records the outcome on App. getDeviceInfo builds its text from the
 * storage and RAM helpers, which rely on formatSize. makeSIPcall first turns the dialed text into
 * a URI with getSipURI, and then holds any other active call before dialing. The class keeps no
 * state, and its private constructor stops instances being made.
 */
package com.normevex.softphone.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.ClipboardManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import com.normevex.softphone.App;
import com.normevex.softphone.R;


import java.io.File;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.sip.NgnSipStack;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.doubango.ngn.utils.NgnUriUtils;

public class Utility{
	/**
	 * Probe address that should answer with an empty 204 response when the path to the internet is
	 * open.
	 */
	private final static String WALLED_GARDEN_URL = "http://clients3.google.com/generate_204";
	/**
	 * The same limit is used for connecting and for reading, so one probe can block for about 10 s
	 * in each phase.
	 */
	private final static int WALLED_GARDEN_SOCKET_TIMEOUT_MS = 10000;
	
	//IT CAN'T BE INSTANTIATED
	private Utility() 	{  }
	
	/**
	 * It check if the network is connected.
	 * @param context
	 * @return
	 */
	public static boolean	isConnectedToInternet(Context context)	{
		// Starts false and becomes true only when a network is active and the probe finds no
		// portal.
		boolean internetConnected = false;
		//NETWORK CHECK
		ConnectivityManager connMgr = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connMgr.getActiveNetworkInfo();
		// The Wi-Fi and mobile states below feed only the log line; the result depends on the
		// active network alone.
		NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean internetConnectedToNetwork = network != null && network.isConnected();
		boolean wifiInterfaceConnected = wifi != null && wifi.isConnected();
		boolean mobileInterfaceConnected = mobile != null && mobile.isConnected();
		boolean behindCaptivePortal = false;
		// The network probe runs only when a network is active, so the call returns at once when
		// offline.
		if (internetConnectedToNetwork)	{
			//IS IT A CAPTIVE PORTAL?
			behindCaptivePortal = isWalledGardenConnection();
			if (!behindCaptivePortal)	{
				internetConnected = true;
			}
		}
		else	{
			internetConnected = false;
		}
		// Written on every call, so the App flag goes back to false when the device is offline or
		// the probe fails.
		App.getInstance().setCaptivePortalDetected(behindCaptivePortal);
		Logger.debug("Utility", "Network is now " + getInternetStatusString(internetConnected)
				+ (behindCaptivePortal ? " behind CP" : "" ) + ", WiFi " + getInternetStatusString(wifiInterfaceConnected)
						+ ", Mobile " + getInternetStatusString(mobileInterfaceConnected));
		
		return internetConnected;
	}
	
	/**
	 * Turns a flag into the word used in the connectivity log, e.g. true gives "connected".
	 */
	public static String getInternetStatusString(boolean val)	{
		return (val ? "connected" : "disconnected");
	}
	
	public static boolean isWalledGardenConnection()	{
		HttpURLConnection urlConnection = null;
        try {
        	// Replaces the calling thread's StrictMode policy so the request is not flagged on
        	// that thread, for example the main thread; the policy stays in place after the method
        	// returns.
        	StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        	URL url = new URL(WALLED_GARDEN_URL);

            urlConnection = (HttpURLConnection) url.openConnection();
            // With redirects off, a portal's redirect is seen here as its own status code instead
            // of being followed to a login page.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setConnectTimeout(WALLED_GARDEN_SOCKET_TIMEOUT_MS);
            urlConnection.setReadTimeout(WALLED_GARDEN_SOCKET_TIMEOUT_MS);
            urlConnection.setUseCaches(false);
            // Sends the request; the status code read below comes from this exchange.
            urlConnection.getInputStream();
            // Any answer other than 204 means something in between answered for the real server
            return (urlConnection.getResponseCode() != HttpURLConnection.HTTP_NO_CONTENT);//IT'S CP
        } catch (Exception e) {
            // A timeout, a DNS failure or any I/O error counts as no portal, so
            // isConnectedToInternet then reports the network as connected.
            return false;//NOT TREATED AS CP
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
	}
	
	/**
	 * It show an alert with one button: Ok
	 * @param a The activity in which the dialog is going to be shown
	 * @param messageResId The resource id of the message
	 */
	public static final void showMessageDialog(Activity a, int messageResId)	
	{	
		// Resolves the string resource and hands off to the String overload, so both overloads
		// build the same dialog.
		showMessageDialog(a, a.getString(messageResId));
	}
	
	/**
	 * It show an alert with one button: Ok
	 * @param a The activity in which the dialog is going to be shown
	 * @param message The message of the alert
	 */
	public static final void showMessageDialog(Activity a, String message)	
	{
		AlertDialog alert = new AlertDialog.Builder(a).create();
		alert.setMessage(message);
		// Back and touches outside cannot dismiss the dialog, so the OK button is the only way to
		// close it.
		alert.setCancelable(false);
		alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", 
			new DialogInterface.OnClickListener() 
		{			
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.cancel();
			}
		});
		alert.show();
	}
	
	/**
	 * Send a notification
	 * @param title
	 * @param message
	 * @param context
	 * @param parentActivityClass
	 * @param destinationActivityIntent
	 */
	public static int sendNotification(final String title, final String message, 
			final Context context,
			final Class<? extends Activity> parentActivityClass,
			Intent destinationActivityIntent,
			final int notificationIconResourceId,
			boolean replaceNotificationWithSameTitle) {
		// The synthetic back stack lets Back from the opened activity lead to its declared parent
		// and not out of the app.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
	    // Adds the back stack for the Intent (but not the Intent itself)
	    stackBuilder.addParentStack(parentActivityClass);
	    // Adds the Intent that starts the Activity to the top of the stack
	    stackBuilder.addNextIntent(destinationActivityIntent);
	   
	     
	     NotificationCompat.Builder builder =
	    	        new NotificationCompat.Builder(context);
	    	    builder.setSmallIcon(notificationIconResourceId);
	    	    builder.setContentTitle(title);
	    	    builder.setContentText(message);
	    	    
	    	    int notificationId;
	    	    // With replacement on, the same title always hashes to the same id, so a new
	    	    // notification takes the place of the older one with that title; otherwise the id
	    	    // comes from the clock.
	    	    if (replaceNotificationWithSameTitle)
					notificationId = title.hashCode();
				else
					notificationId = (int) System.currentTimeMillis()/1000;
	    	    
	    	    // The notification id is the request code, so each notification keeps its own
	    	    // PendingIntent and extras; FLAG_UPDATE_CURRENT refreshes the one it replaces.
	    	    PendingIntent resultPendingIntent =
	    	            stackBuilder.getPendingIntent(
	    	                notificationId,
	    	                PendingIntent.FLAG_UPDATE_CURRENT
	    	            );
	    	    builder.setContentIntent(resultPendingIntent);
	    	    // Tapping the notification removes it from the shade.
	    	    builder.setAutoCancel(true);
	    	    builder.setDefaults(Notification.DEFAULT_SOUND);
	    	    // Gets an instance of the NotificationManager service
	    	    NotificationManager notificationManager = 
	    	            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    	    //replaces the notification if we already have one with the same id
    	    notificationManager.notify(notificationId, builder.build());
	    	    // Callers keep this id to remove the notification later through
	    	    // cancelNotification.
	    	    return notificationId;
	}
	
	public static void cancelNotification(Context context, int notificationId)	{
		NotificationManager notifyMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Takes the id returned by sendNotification; an id that is not shown is ignored.
		notifyMgr.cancel(notificationId);
	}
	
	/**
	 * It allows the activity to show above keyguard
	 * @param activity
	 */
	
	@SuppressWarnings("deprecation")
	public static void showActivityEvenIfTheScreenIsLocked(Activity activity)	{
		//SHOWS IN WAKE-UP MODE AND AFTER KEYGUARD
		Window window = activity.getWindow();
		// Lets the window appear over the lock screen and dismisses a keyguard that has no
		// security.
		window.addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		// Wakes the screen when the window appears and keeps it on while the window is visible.
		window.addFlags(
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	/**
	 * @return The current date and time as String
	 */
	public static String getCurrentDateTime()	{
		// Day/month/year and 24-hour time, in the device's default locale and time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		return sdf.format(Calendar.getInstance().getTime());
	}
	
	/**
	 * Return the number from a sip URI (example: "sip:foo@sip.example" returns "foo")
	 * @param sipUri The SIP URI
	 * @return
	 */
	public static String getNumberFromSipUri(String sipUri)	{
		// Null or empty input gives "" and not null.
		if (sipUri != null && !sipUri.isEmpty())	{
			// Removes every "sip:" in the text; the part before the first "@" is the number, and
			// text with no "@" is returned whole.
			sipUri = sipUri.replace("sip:", "");
			return (sipUri.split("@")[0]);
		}
		else
			return "";
	}
	
	public static DefaultHttpClient getNewHttpClient() {

		HttpParams params = new BasicHttpParams();
        // Connect and read timeouts come from App constants and also apply to the fallback client
        // below.
        HttpConnectionParams.setConnectionTimeout(params, App.CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, App.WAIT_FOR_DATA_TIMEOUT);
		try {
			SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
			// The browser-compatible verifier accepts a certificate whose wildcard name matches
			// the host, including its subdomains.
			socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			SchemeRegistry registry = new SchemeRegistry();
			// Plain HTTP on port 80 and TLS on port 443; the thread-safe manager below lets
			// several threads share the client.
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", socketFactory, 443));
			
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			// If building the registry fails, a default client with the same timeouts is returned,
			// so callers always get a client.
			return new DefaultHttpClient(params);
		}
	}
	
	public static int parseInt(final String str, int defaultValue)
	{
		try{
			// Null, empty or non-decimal text, or a value outside int range, gives defaultValue.
			return Integer.parseInt(str, 10);
		}catch(Exception e)
		{
			return defaultValue;
		}
	};
	
	public static void sendEmail(Activity context, String addr, String subject, String body)
	{
		Intent email = new Intent(Intent.ACTION_SEND);
		// This MIME type narrows the chooser to apps that handle mail.
		email.setType("message/rfc822");
		email.putExtra(Intent.EXTRA_EMAIL, new String[]{addr});
		email.putExtra(Intent.EXTRA_SUBJECT, subject);
		email.putExtra(Intent.EXTRA_TEXT, body);
		
		try
		{
			// The chooser lists each mail app; with none installed the call throws and the toast
			// below appears.
			context.startActivity(Intent.createChooser(email, context.getString(R.string.sendMailChooser)));
		}catch(ActivityNotFoundException e)
		{
			Toast.makeText(context, context.getString(R.string.noMailClients), Toast.LENGTH_SHORT).show();
		}
	}
	
	public static void copyTextToClipboard(Context context, String text)	{
		// Before Honeycomb only the text clipboard API exists; newer versions use the ClipData API
		// in a separate method.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) 
		{
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
		}
		else
			copyOnHoneycombOrNewerAndroid(context, text);
	}
	
	/**
	 * Kept in its own method so the newer clipboard classes are referenced only where the API
	 * level allows them.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static void copyOnHoneycombOrNewerAndroid(Context context, String text)	{
		android.content.ClipboardManager clipboard = 
				(android.content.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE); 
		// The label is shown only in system clipboard views; the copied content is the plain text.
		android.content.ClipData clip = android.content.ClipData.newPlainText("label", text);
        clipboard.setPrimaryClip(clip);
	}
	
	public static void openMapsOnAddress(Activity context, String address)	{
		Uri gmmIntentUri;
		try {
			// The address is URL-encoded into a search query, e.g. "12 Main St" becomes
			// geo:0,0?q=12+Main+St, so the maps app looks it up by text.
			gmmIntentUri = Uri.parse("geo:0,0?q=" + URLEncoder.encode(address, "UTF-8"));
			Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
			context.startActivity(mapIntent);
		}
		catch(ActivityNotFoundException anfe)	{
			// Shown when no installed app handles geo: URIs.
			showMessageDialog(context, R.string.noMapsApp);
		}
		catch(UnsupportedEncodingException unee)
		{
			
		}
	}
	
	public static void openBrowser(Context context, String url){
	    if (!url.startsWith("http://") && !url.startsWith("https://"))
	         url = "http://" + url;
	    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    context.startActivity(browserIntent);
	}
	
	public static void showConfirmDialog(Activity context, String title, String message,
			DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener){
		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		ad.setTitle(title);
		ad.setMessage(message);
		// A null listener is allowed; that button then only closes the dialog.
		ad.setPositiveButton(context.getString(R.string.yes), yesListener);
		ad.setNegativeButton(context.getString(R.string.no), noListener);
		ad.show();
	}
	
	public static Bitmap getScaledBitmap(Bitmap myBitmap, int dp)	{
		int width = myBitmap.getWidth();
		int height = myBitmap.getHeight();
		float scale;
		// The longer side is scaled to dp and the other keeps the aspect ratio, e.g. 200x100 with
		// dp 50 gives scale 0.25 and a 50x25 bitmap; square images use the height.
		if (width > height)
			scale = (float) dp / width;
		else
			scale = (float) dp / height;
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scale, scale);

		// "RECREATE" THE NEW BITMAP
		return Bitmap.createBitmap(myBitmap, 0, 0, width, height, matrix, true);
	}
	
	public static String getDeviceInfo(){
		final StringBuilder out = new StringBuilder();
		
		// Builds a multi-line report: device and model, Android release and kernel version, build
		// and API level, then storage and RAM lines.
		out.append(Build.DEVICE).append(" ")
		   .append(Build.MODEL).append(" (").append(Build.PRODUCT).append(")")
		   .append("\nAndroid ").append(Build.VERSION.RELEASE)             
		   .append(" ").append(System.getProperty("os.version"))         
		   .append("\nBuild: ").append(Build.VERSION.INCREMENTAL)         
		   .append("\nAPI: ").append( Build.VERSION.SDK_INT)
		   .append("\nInternal storage: ").append( getInternalStorageInfo())
		   .append("\nPrimary external storage: ").append(getExternalStorageInfo())
		   .append("\n").append(getRamInfo());
		
		return out.toString();
	}
	
	/**
	 * Reads the value after the colon on each of the first two lines of /proc/meminfo; if the read
	 * fails the result is empty, so the RAM line of getDeviceInfo is blank.
	 */
	private static String getRamInfo(){
    	final StringBuilder out = new StringBuilder();
    	RandomAccessFile reader = null;
        try { 
            reader = new RandomAccessFile("/proc/meminfo", "r");
            final String load = reader.readLine();
 
            final String[] memInfo = load.split(":");
            final String total = memInfo[1].trim();
            final String avail = reader.readLine().split(":")[1].trim();
            out.append("RAM: ").append(avail).append(" free of ").append(total);
        } catch (final Exception e) { 
        } finally {
            if (null != reader) {
                // Closing is attempted whether or not the read succeeded; a close error is
                // ignored.
                try { reader.close(); } 
                catch (Exception e) {  }
            }
        }
        return out.toString();
    }
	
	private static String getInternalStorageInfo(){
    	final File path = Environment.getDataDirectory();
    	final StatFs stat = new StatFs(path.getPath());
    	// Values are held as long so block count times block size does not overflow, e.g.
    	// 1,000,000 blocks of 4096 bytes is 4,096,000,000, past the int range.
    	final long blockSize = stat.getBlockSize();
    	final long availableBlocks = stat.getAvailableBlocks();
    	final long totalBlocks = stat.getBlockCount();
    	return formatSize(availableBlocks * blockSize) + " free of " + formatSize( totalBlocks * blockSize );
	}
	
	private static String getExternalStorageInfo(){
		String external;
        		// Any state other than mounted, read-only included, is reported as "not present".
        		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            external = "not present";
        }else{
            final File path = Environment.getExternalStorageDirectory();
            final StatFs stat = new StatFs(path.getPath());
            final long blockSize = stat.getBlockSize();
            final long availableBlocks = stat.getAvailableBlocks();
            final long totalBlocks = stat.getBlockCount();
            // A note is added only when the storage is built in and not removable.
            external = formatSize(availableBlocks * blockSize) + " free of " + formatSize( totalBlocks * blockSize ) +
            		        	(  Environment.isExternalStorageRemovable() ? "" : " (not removable)" );
        }
        return external;
    }
	
	/**
	 * Divides by 1024 at most twice using integer division, so there is no GB unit: 5,000,000
	 * gives 4882 kB and then "4 MB", 512 gives "512" with no suffix, and 2,147,483,648 gives "2048
	 * MB".
	 */
	public static String formatSize(final long size){
    	String suffix = null; 
        long sizeCorrected = size;
        if (sizeCorrected >= 1024){
            suffix = " kB";
            sizeCorrected /= 1024;
            if (sizeCorrected >= 1024){
                suffix = " MB";
                sizeCorrected /= 1024;
            }
        }
        final StringBuilder resultBuffer = new StringBuilder(Long.toString(sizeCorrected));
        if(suffix != null){
            resultBuffer.append(suffix);
        }
        return resultBuffer.toString();
    }
	
	public static String getApplicationPath(Context context) throws PackageManager.NameNotFoundException{
		PackageManager packageManager = context.getPackageManager();
		// Looks up the app's own package; the checked exception is passed to the caller.
		PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
		return packageInfo.applicationInfo.dataDir;
	}	
	
	public static String getSipURI(String numberToCall){
		// Get sipURI if the number is an E.164 phone-number
		String sipUri = NgnUriUtils.makeValidSipUri(numberToCall);
		if (sipUri != null && sipUri.startsWith("tel:")){
			// Check if the service is ready
			final NgnSipStack sipStack;
			NgnEngine engine = NgnEngine.getInstance();
			INgnSipService sipService = engine.getSipService();
			// ENUM lookup needs a running SIP stack; without one the tel: URI is returned
			// unchanged.
			if ((sipStack=sipService.getSipStack())!= null){
				final String e164 = NgnUriUtils.getValidPhoneNumber(sipUri);
				if (e164 != null){
					final String enumDomain = engine.getConfigurationService().
					        getString(NgnConfigurationEntry.GENERAL_ENUM_DOMAIN, "e164.org");
					final String uri = sipStack.dnsENUM("E2U+SIP", e164, enumDomain);
					// When the DNS lookup finds no SIP record the tel: URI is kept.
					if (uri != null)
						// e.g. !^.*$!sips:customer-service@example.com!
						sipUri = uri;
				}
			}
		}
		// Null becomes "" so callers such as makeSIPcall can test with isEmpty.
		return sipUri == null ? "" : sipUri;
	}
	
	public static long makeSIPcall(String numberToCall, boolean isVideoEnabled) throws Exception	{
		NgnMediaType mediaType;
		String uri = getSipURI(numberToCall);
		// An empty URI means getSipURI could not build one, so no session is created.
		if (uri.isEmpty())	{
			throw new Exception("Failed to normalize sip URI '" + numberToCall + "'");
		}
		if (isVideoEnabled)
			mediaType = NgnMediaType.AudioVideo;
		else
			mediaType = NgnMediaType.Audio;
		
		NgnEngine engine = NgnEngine.getInstance();
		INgnSipService sipService = engine.getSipService();
		// The new session is created before the hold below so its id can be left out when
		// searching for other active calls.
		NgnAVSession session = NgnAVSession.createOutgoingSession(sipService.getSipStack(), mediaType);			
		session.setRemotePartyUri(uri);
		final NgnAVSession avSession;
		// Any other active call is put on hold before dialing, so only one call carries media.
		if ((avSession = NgnAVSession.getFirstActiveCallAndNot(session.getId())) != null) {
			avSession.holdCall();
		}
		if(!session.makeCall(uri))		{
			// The new session is released and the call put on hold above is taken back.
			session.decRef();
			if (avSession != null) {
				avSession.resumeCall();
			}
			throw new Exception("Failed to place the call");
		}
		// The id lets other code find this session later, for example through setSessionID of
		// VideoOrientationListener.
		return session.getId();
	}
	
	public static void showNoInternetConnectionDialog(final Activity context)	{
		// The button, set as the dialog's view, opens the wireless settings screen while the
		// dialog stays open.
		Button openNetworkSettingsButton = new Button(context);
		openNetworkSettingsButton.setText(context.getString(R.string.openNetworkSettings));
		openNetworkSettingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));				
			}
		});
		new AlertDialog.Builder(context).setView(openNetworkSettingsButton).setMessage(context.getString(R.string.noInternetConnection))
		.setPositiveButton("Ok", new EmptyClickListenerWithHapticVibration(context)).create().show();
	}
	
	public static void hideKeyboard(final InputMethodManager inputMethodManager, final Activity activity)    {
		
		// With no view in focus, the window's own token is used.
		final View focus = activity.getCurrentFocus();
		// The token lets the input method manager find the window whose keyboard to hide; flags 0
		// hide it whatever way it was shown.
		final IBinder windowToken = (focus != null ? focus : activity.getWindow().getDecorView()).getWindowToken();
		inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
	}
	
	public static void showKeyboardOnView(final View view,
			InputMethodManager inputMethodManager)	{
	      // SHOW_IMPLICIT marks the request as not made directly by the user; the view needs focus
	      // for the keyboard to appear.
	      inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}
	
	public static void enableReceiver(Context context, Class<? extends BroadcastReceiver> receiver)	{
		ComponentName component = new ComponentName(context, receiver);
		// The setting is stored by the package manager and lasts until it is changed again;
		// DONT_KILL_APP keeps the app's process running.
		context.getPackageManager().setComponentEnabledSetting(component,
		        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
		        PackageManager.DONT_KILL_APP);
	}
	
	public static void disableReceiver(Context context, Class<? extends BroadcastReceiver> receiver)	{
		ComponentName component = new ComponentName(context, receiver);
		// Same as enableReceiver but disables the receiver, so broadcasts declared for it are no
		// longer delivered.
		context.getPackageManager().setComponentEnabledSetting(component,
		        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
		        PackageManager.DONT_KILL_APP);
	}
}
