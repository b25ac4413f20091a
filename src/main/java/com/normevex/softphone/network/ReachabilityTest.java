package com.normevex.softphone.network;

import android.content.Context;

import com.normevex.softphone.App;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Tells whether a TCP connection to host:port opens within App.CONNECTION_TIMEOUT. It blocks, so
 * it must not run on the UI thread.
 */
public class ReachabilityTest
{
    private final Context context;
    private final String host;
    private final int port;

    public ReachabilityTest(Context context, String host, int port)
    {
        this.context = context;
        this.host = host;
        this.port = port;
    }

    public boolean isReachable()
    {
        if (host == null || host.isEmpty())
            return false;

        Socket socket = new Socket();
        try
        {
            socket.connect(new InetSocketAddress(host, port), App.CONNECTION_TIMEOUT);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            try { socket.close(); } catch (Exception ignored) {}
        }
    }
}
