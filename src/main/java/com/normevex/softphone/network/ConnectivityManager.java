/*
 * Classifies the device's current network as Wi-Fi, mobile or none and, when there is a network,
 * whether the configured PBX address answers on port 443. The last status is kept in a field and
 * persisted by its enum ordinal in private SharedPreferences, so checkForChanges can compare
 * against a value from an earlier instance or run. Each constructor call restores that stored
 * value. checkForChanges then probes, stores the new status and notifies a listener, but only when
 * the status has changed.
 */
package com.normevex.softphone.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.normevex.softphone.App;
import com.normevex.softphone.config.AccountConfig;

public class ConnectivityManager
{
    private static final String LOG_TAG = "ConnectivityManager";
    private static final String PREFS_NAME = "com.normevex.softphone.ConnectivityManager";
    private static final String KEY_STATUS = PREFS_NAME + ".status";

    /**
     * Values are stored by ordinal, so reordering or inserting constants changes what already
     * saved numbers decode to.
     */
    public enum NetworkStatus
    {
        WIFI_WITH_PBX_REACHABLE,
        WIFI_WITH_PBX_UNREACHABLE,
        MOBILE_WITH_PBX_REACHABLE,
        MOBILE_WITH_PBX_UNREACHABLE,
        NOT_CONNECTED
    }

    public interface Listener
    {
        void onConnectivityChange(NetworkStatus oldStatus, NetworkStatus newStatus);
    }
    
    private final Context context;
    private final android.net.ConnectivityManager connMan;
    private NetworkStatus savedStatus;

    public ConnectivityManager(Context context)
    {
        this.context = context;
        connMan = (android.net.ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        restoreState();
    }

    public void checkForChanges(Listener listener)
    {
        NetworkStatus newStatus = getConnectivityStatus();

        // Statuses are enum constants, so reference comparison is enough; the listener gets the
        // previous and new values, and the new one is saved before the listener runs.
        if(newStatus != savedStatus)
        {
            Log.d(LOG_TAG, "Status changed from " + savedStatus + " to " + newStatus);
            NetworkStatus previousStatus = savedStatus;
            savedStatus = newStatus;
            saveState();

            Log.d(LOG_TAG, "Invoking listener's onConnectivityChange");
            listener.onConnectivityChange(previousStatus, newStatus);
        }
    }

    private void restoreState()
    {
        Log.d(LOG_TAG, "Restoring saved state");
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // With nothing stored yet, the default 0 selects the first constant,
        // WIFI_WITH_PBX_REACHABLE, so a first check that finds any other status reports a change.
        int status = prefs.getInt(KEY_STATUS, 0);

        NetworkStatus[] values = NetworkStatus.values();
        savedStatus = values[status];
    }

    private boolean saveState()
    {
        Log.d(LOG_TAG, "Saving state");
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(KEY_STATUS, savedStatus.ordinal());
        // commit writes synchronously and returns whether the write succeeded; checkForChanges
        // does not use the result.
        return editor.commit();
    }

    public NetworkStatus getConnectivityStatus()
    {
        NetworkInfo activeNet = connMan.getActiveNetworkInfo();
        AccountConfig config = App.getInstance().getAccountConfig(context);
        // The probe is built before the network type is known but runs only in the Wi-Fi, mobile
        // or Wi-Fi-enabled branches, so returning NOT_CONNECTED costs no probe.
        ReachabilityTest test = new ReachabilityTest(context, config.getPbxAddress(), 443);

        if(activeNet != null)
        {
            if(activeNet.getType() == android.net.ConnectivityManager.TYPE_WIFI)
            {
                boolean isReachable = test.isReachable();
                return isReachable ? NetworkStatus.WIFI_WITH_PBX_REACHABLE : NetworkStatus.WIFI_WITH_PBX_UNREACHABLE;
            }
            else if(activeNet.getType() == android.net.ConnectivityManager.TYPE_MOBILE)
            {
                boolean isReachable = test.isReachable();
                return isReachable ? NetworkStatus.MOBILE_WITH_PBX_REACHABLE : NetworkStatus.MOBILE_WITH_PBX_UNREACHABLE;
            }
        }

        // Reached when there is no active network, or when its type is neither Wi-Fi nor mobile;
        // if Wi-Fi is merely switched on, the probe still runs and the result is reported as a
        // Wi-Fi status.
        WifiManager wifiMan = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

        if(wifiMan.isWifiEnabled())
        {
            boolean isReachable = test.isReachable();
            return isReachable ? NetworkStatus.WIFI_WITH_PBX_REACHABLE : NetworkStatus.WIFI_WITH_PBX_UNREACHABLE;
        }

        return NetworkStatus.NOT_CONNECTED;
    }

    public static boolean isWiFi(Context context)
    {
        android.net.ConnectivityManager connMan = (android.net.ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = connMan.getActiveNetworkInfo();
        return (net != null) && (net.getType() == android.net.ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Runs a full status check, probe included, under this object's lock; only the two reachable
     * statuses count as connected.
     */
    public synchronized boolean isConnected()
    {
        NetworkStatus status = getConnectivityStatus();
        return status == NetworkStatus.MOBILE_WITH_PBX_REACHABLE || status == NetworkStatus.WIFI_WITH_PBX_REACHABLE;
    }
}
