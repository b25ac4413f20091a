package com.normevex.softphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.doubango.ngn.NgnEngine;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays Android's part for the app under Robolectric: runs the services the app starts, opens the
 * activities it starts, and lets background work and the main looper finish.
 */
public class Host {

	/**
	 * Forgets the process-wide singletons that earlier tests left, as a new process would, once
	 * the app's own start has finished; App is made again on the main thread, as the app does, and
	 * the services started so far are forgotten.
	 */
	public static Application newProcess() throws Exception {
		settle();
		for (Class<?> type : new Class<?>[] { App.class, NgnEngine.class }) {
			Field instance = type.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		App.getInstance();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).clearStartedServices();
		return app;
	}

	/** Waits for the AsyncTasks queued so far, then runs what they posted to the main thread. */
	public static void settle() throws InterruptedException {
		for (int round = 0; round < 3; round++) {
			final CountDownLatch done = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
				public void run() {
					done.countDown();
				}
			});
			done.await(30, TimeUnit.SECONDS);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** An action bar item with that id, as ActionBarSherlock hands it to onOptionsItemSelected. */
	public static com.actionbarsherlock.view.MenuItem menuItem(final int id) {
		return (com.actionbarsherlock.view.MenuItem) java.lang.reflect.Proxy.newProxyInstance(Host.class.getClassLoader(),
				new Class<?>[] { com.actionbarsherlock.view.MenuItem.class }, new java.lang.reflect.InvocationHandler() {
					public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) {
						return "getItemId".equals(method.getName()) ? (Object) id : null;
					}
				});
	}

	/** Runs what is queued on the main thread. */
	public static void runOnMain() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs each service the app has started, in order, until none is left. */
	@SuppressWarnings("unchecked")
	public static void runStartedServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(type)) {
				Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent();
			} else {
				Robolectric.buildService((Class<Service>) type, intent).create().startCommand(0, 1);
			}
			settle();
		}
	}

	/** Opens the activity the app started last, or returns null. */
	@SuppressWarnings("unchecked")
	public static Activity openStartedActivity() throws Exception {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return activity;
	}
}
