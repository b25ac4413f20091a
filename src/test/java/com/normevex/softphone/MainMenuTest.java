/*
 * Checks the app's start, the sliding main menu of ChatListActivity and its exit entry under
 * Robolectric. Each test begins with background work settled and a ChatListActivity built through
 * its lifecycle, and clickEntry clicks a menu row by position. The tests cover the state right
 * after start, which activity each menu position opens, and that position 9 stops the engine and
 * notification service and ends on a finishing ChatListActivity.
 */
package com.normevex.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.normevex.softphone.receivers.NetworkStatusReceiver;
import com.normevex.softphone.services.AppInNotificationCenterService;

import org.doubango.ngn.NgnEngine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1 (start), J2 (main menu) and J31 (exit). */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	private ChatListActivity chatList;

	@Before
	public void start() throws Exception {
		// Settling before building lets the AsyncTasks queued at app start finish, so the chat
		// list is created on an idle main looper.
		Host.settle();
		chatList = Robolectric.buildActivity(ChatListActivity.class).setup().get();
		Host.settle();
	}

	@Test
	public void appBootsAndShowsTheChatListWithItsMenu() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// After start the network receiver is enabled, the engine is started, a network status is
		// set and the first service started is AppInNotificationCenterService.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
				.getComponentEnabledSetting(new ComponentName(app, NetworkStatusReceiver.class)));
		assertTrue(NgnEngine.getInstance().isStarted());
		assertNotNull(App.getInstance().getNetworkStatus());
		assertEquals(AppInNotificationCenterService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

		ListView menu = (ListView) chatList.findViewById(R.id.menuList);
		// Ten rows: positions 0 to 8 are checked as screens and position 9 is the exit entry.
		assertEquals(10, menu.getAdapter().getCount());
		assertFalse(chatList.getSlidingMenu().isMenuShowing());
		// Key-up of the menu key opens the sliding menu; the home item then closes it again.
		chatList.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertTrue(chatList.getSlidingMenu().isMenuShowing());
		chatList.onOptionsItemSelected(Host.menuItem(android.R.id.home));
		assertFalse(chatList.getSlidingMenu().isMenuShowing());
	}

	@Test
	public void eachEntryOpensItsScreen() throws Exception {
		// Array index equals menu position; the null at 6 skips that row, and the array ends at 8
		// so exit, at 9, is left to its own test.
		Class<?>[] screens = { ChatListActivity.class, DialPadActivity.class, CallRegistryActivity.class,
				SearchContactsActivity.class, FaxActivity.class, AutomationActivity.class, null,
				SettingsActivity.class, InfoActivity.class };
		for (int position = 0; position < screens.length; position++) {
			if (screens[position] == null) {
				continue;
			}
			clickEntry(position);
			// Takes the intent the click queued and builds that activity, so each position's
			// started intent is consumed before the next click.
			Activity screen = Host.openStartedActivity();
			assertEquals(screens[position], screen.getClass());
			assertFalse(screen.isFinishing());
		}
	}

	@Test
	public void exitShutsDownAndEndsAtTheChatList() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		clickEntry(9);
		// The activity start that ends the exit arrives asynchronously, so this polls at most 100
		// times at 50 ms for a queued activity before checking the shutdown.
		for (int i = 0; i < 100 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; i++) {
			Thread.sleep(50);
		}
		assertTrue(App.getInstance().isShutdownRequested());
		assertFalse(NgnEngine.getInstance().getSipService().isRegistered());
		Context app = RuntimeEnvironment.getApplication();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
				.getComponentEnabledSetting(new ComponentName(app, NetworkStatusReceiver.class)));
		assertEquals(AppInNotificationCenterService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		Activity end = Host.openStartedActivity();
		assertTrue(end instanceof ChatListActivity);
		assertTrue(end.isFinishing());
	}

	private void clickEntry(int position) {
		ListView menu = (ListView) chatList.findViewById(R.id.menuList);
		// getView with no convertView builds a fresh row, so performItemClick gets a real view for
		// that position; runOnMain then runs what the click posted.
		View row = menu.getAdapter().getView(position, null, menu);
		menu.performItemClick(row, position, position);
		Host.runOnMain();
	}
}
