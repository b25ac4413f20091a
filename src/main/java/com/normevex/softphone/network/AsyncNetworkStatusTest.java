/*
 * Runs ConnectivityManager's status check off the main thread, since it may block on a
 * reachability probe, and hands the resulting NetworkStatus to a callback on the main thread once
 * the task finishes.
 */
package com.normevex.softphone.network;

import android.content.Context;
import android.os.AsyncTask;

import com.normevex.softphone.AppInitializer;
import com.normevex.softphone.network.ConnectivityManager.NetworkStatus;

public class AsyncNetworkStatusTest extends AsyncTask<Void, Void, ConnectivityManager.NetworkStatus>
{
    public interface Callback
    {
        void onResult(ConnectivityManager.NetworkStatus result);
    }

    private final Callback callback;

    public AsyncNetworkStatusTest(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected NetworkStatus doInBackground(Void... params)
    {
        // A fresh ConnectivityManager is built on each run; its constructor restores the saved
        // state from preferences, but only the live status it computes is used here.
        Context ctx = AppInitializer.getContext();
        ConnectivityManager connMan = new ConnectivityManager(ctx);
        return connMan.getConnectivityStatus();
    }

    @Override
    protected void onPostExecute(NetworkStatus result)
    {
        super.onPostExecute(result);
        callback.onResult(result);
    }
}
