/*
 * Logs the lifecycle events of a Smack XMPP connection. The only event that acts on the connection
 * is a successful reconnection, which reloads the roster of the connection given at construction
 * so contacts and presences are fetched again.
 */
package com.normevex.softphone.services;

import com.normevex.softphone.utils.Logger;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;

public class XmppConnectionListener implements ConnectionListener {

	private static final String LOG_PREFIX = "XmppConnectionListener";
	/**
	 * The connection whose roster is reloaded; the connection passed to authenticated and
	 * connected is only logged.
	 */
	private final XMPPConnection conn;
	
	public XmppConnectionListener(XMPPConnection connection) {
		conn = connection;
	}

	@Override
	public void connectionClosed() {
		Logger.info(LOG_PREFIX, "Connection closed");
	}

	@Override
	public void connectionClosedOnError(Exception error) {
		Logger.info(LOG_PREFIX, "Connection closed on error");
	}

	@Override
	public void reconnectingIn(int seconds) {
		Logger.debug(LOG_PREFIX, "Reconnecting in " + seconds);
	}

	@Override
	public void reconnectionFailed(Exception error) {
		Logger.debug(LOG_PREFIX, "Reconnection failed!");
	}

	@Override
	public void reconnectionSuccessful() {
		Logger.info(LOG_PREFIX, "Reconnection successful");
		// A NotLoggedInException during the reload is swallowed without logging, and a
		// NotConnectedException is logged as an error; neither is rethrown.
		try {
			conn.getRoster().reload();
		} catch (SmackException.NotLoggedInException e) {
		} catch (SmackException.NotConnectedException e) {
			Logger.error(LOG_PREFIX, "Not connected Exception.", e);
		}
	}

	@Override
	public void authenticated(XMPPConnection connection) {
		Logger.info(LOG_PREFIX, "XMPP authenticated");
		
	}

	@Override
	public void connected(XMPPConnection connection) {
		Logger.info(LOG_PREFIX, "XMPP connected");
	}

}
