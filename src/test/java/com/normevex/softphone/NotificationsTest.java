/*
 * Checks the two notifications the app posts: the ongoing one under id 1 from
 * AppInNotificationCenterService, and the one under id -1234 that follows the last opened screen.
 * The test runs the service the app asked to start, checks its notification's title, ongoing flag
 * and target, opens two screens in turn and checks that id -1234 now targets the newer one, then
 * destroys the service and checks id 1 is gone.
 */
package com.normevex.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.normevex.softphone.services.AppInNotificationCenterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPendingIntent;

/** J30: the ongoing app icon and the notification of the last opened screen. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

	private static Intent opened(Notification notification) {
		// A PendingIntent can hold several intents and the last one is the activity that opens;
		// with a single saved intent the array has length one and that intent is returned.
		Intent[] intents = ((ShadowPendingIntent) Shadow.extract(notification.contentIntent)).getSavedIntents();
		return intents[intents.length - 1];
	}

	@Test
	public void appIconStaysWhileRunningAndTheLastScreenCanBeReopened() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Settling first lets the service start queued during app start reach the started-service
		// list read next.
		Host.settle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(AppInNotificationCenterService.class.getName(), started.getComponent().getClassName());
		// Starting the service by hand is what posts the ongoing notification under id 1 checked
		// below.
		ServiceController<AppInNotificationCenterService> icon = Robolectric.buildService(AppInNotificationCenterService.class, started).create().startCommand(0, 1);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification ongoing = shadowOf(manager).getNotification(1);
		assertEquals(App.APP_NAME, shadowOf(ongoing).getContentTitle());
		assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(ChatListActivity.class.getName(), opened(ongoing).getComponent().getClassName());

		Robolectric.buildActivity(DialPadActivity.class).setup();
		assertEquals(DialPadActivity.class.getName(), opened(shadowOf(manager).getNotification(-1234)).getComponent().getClassName());
		Robolectric.buildActivity(FaxActivity.class).setup();
		assertEquals(FaxActivity.class.getName(), opened(shadowOf(manager).getNotification(-1234)).getComponent().getClassName());

		icon.destroy();
		assertNull(shadowOf(manager).getNotification(1));
	}
}
