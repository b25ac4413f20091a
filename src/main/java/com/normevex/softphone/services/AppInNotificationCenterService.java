/*
 * Posts an ongoing notification when the service is started and removes it when the service is
 * destroyed. onStartCommand posts it under a fixed id, so a later start replaces the same
 * notification instead of adding a second one, and onDestroy cancels that id.
 */
package com.normevex.softphone.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.normevex.softphone.App;
import com.normevex.softphone.ChatListActivity;
import com.normevex.softphone.R;

/**
 * While started, keeps the app's ongoing icon in the notification center; a tap opens the chat
 * list. Stopping the service removes it.
 */
public class AppInNotificationCenterService extends Service {

	/**
	 * Used by both notify and cancel. If the two used different ids, stopping the service would
	 * leave the notification showing.
	 */
	private static final int NOTIFICATION_ID = 1;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Intent chatList = new Intent(this, ChatListActivity.class);
		// CLEAR_TOP together with SINGLE_TOP brings an existing chat list to the front instead of
		// stacking a new copy on top of it.
		chatList.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentTitle(App.APP_NAME);
		builder.setOngoing(true);
		builder.setContentIntent(PendingIntent.getActivity(this, 0, chatList, PendingIntent.FLAG_IMMUTABLE));
		getNotificationManager().notify(NOTIFICATION_ID, builder.build());
		// START_STICKY asks the system to restart the service after it is killed, which runs this
		// method again and posts the notification again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		getNotificationManager().cancel(NOTIFICATION_ID);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Null means no client can bind, so the service can only be started and stopped.
		return null;
	}

	private NotificationManager getNotificationManager() {
		return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
