/*
 * Probes a host and port in the background and reports the outcome on the main thread through one
 * of two callback methods.
 */
package com.normevex.softphone.network;

import android.content.Context;
import android.os.AsyncTask;

import com.normevex.softphone.AppInitializer;

public class AsyncReachabilityTest extends AsyncTask<Void, Void, Boolean>
{
    public interface Callback
    {
        void onReachable();
        void onUnreachable();
    }

    private final String host;
    private final int port;
    private final Callback callback;

    public AsyncReachabilityTest(String host, int port, Callback callback)
    {
        this.callback = callback;
        this.host = host;
        this.port = port;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        Context ctx = AppInitializer.getContext();
        ReachabilityTest test = new ReachabilityTest(ctx, host, port);
        return test.isReachable();
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        super.onPostExecute(result);

        // Unboxing a null would throw, so null is checked first and, like false, leads to
        // onUnreachable; exactly one callback method runs per task.
        if(result != null && result)
            callback.onReachable();
        else
            callback.onUnreachable();
    }
}
