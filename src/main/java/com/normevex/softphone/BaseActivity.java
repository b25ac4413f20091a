/*
 * Base screen that attaches a sliding side menu of navigation entries, opened and closed by the
 * action bar home button or the hardware menu key. onCreate fills an adapter in a fixed order and
 * sends each tap through a haptic pulse to that entry's own click listener. While the activity is
 * resumed it also listens for login-result broadcasts from the connection service and passes the
 * integer result to onLoginResultReceived, an empty hook for subclasses.
 */
package com.normevex.softphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.normevex.softphone.params.MainMenuItem;
import com.normevex.softphone.receivers.LoginResponse;
import com.normevex.softphone.services.ConnectionService;
import com.normevex.softphone.utils.Function;
import com.normevex.softphone.view.MainMenuArrayAdapter;

public class BaseActivity extends SlidingFragmentActivity {
	private InputMethodManager inputManager;
	private ListView menuList;
	/**
	 * The callback casts the first result element to Integer and forwards it, so a sender that
	 * puts anything else first fails the cast.
	 */
	private final BroadcastReceiver loginResult = new LoginResponse(this, new Function() {
		public void doSomething(Object... result) {
			onLoginResultReceived(((Integer) result[0]).intValue());
		}
	});

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The behind view is set first so that the menuList lookup just after it can find the
		// list.
		this.setBehindContentView(R.layout.list);
		this.menuList = (ListView) this.findViewById(R.id.menuList);
		final MainMenuArrayAdapter adapter = new MainMenuArrayAdapter(this);
		this.addMainMenuItems(adapter);
		this.menuList.setAdapter(adapter);
		// Clicks are dispatched by position, so positions follow the order entries were added in
		// addMainMenuItems; each tap vibrates first, then runs the entry's own listener.
		this.menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				App.getInstance().hapticVibration(BaseActivity.this);
				adapter.getItem(position).getOnClickListener().onClick(view);
			}
		});
		// Menu appearance: shadow width 15, an offset of 100 that keeps that much of the content
		// visible while open, a 0.35 fade, and swipe-to-open from anywhere on the content.
		SlidingMenu sm = this.getSlidingMenu();
		sm.setShadowWidth(15);
		sm.setBehindOffset(100);
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		// The action bar stays in place instead of sliding with the content.
		this.setSlidingActionBarEnabled(false);
		this.inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard whenever the menu opens; with no focused view getCurrentFocus
		// returns null, and the exception that follows is swallowed so opening still works.
		sm.setOnOpenListener(new SlidingMenu.OnOpenListener() {
			public void onOpen() {
				try {
					IBinder windowToken = BaseActivity.this.getCurrentFocus().getWindowToken();
					BaseActivity.this.inputManager.hideSoftInputFromWindow(windowToken, 0);
				} catch (Exception ignored) {
				}

			}
		});
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Every selection vibrates, even one handed to the superclass; only the home button is handled
	 * here, by toggling the side menu.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet;
		App.getInstance().hapticVibration(this);
		switch (item.getItemId()) {
		case android.R.id.home:
			toggle(); /*Показать/скрыть главное меню*/
			bRet = true;
			break;
		default:
			bRet = super.onOptionsItemSelected(item);
		}
		return bRet;
	}

	protected void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so login results arrive only while this
		// screen is in the foreground; the two calls must stay paired.
		final IntentFilter loginResultFilter = new IntentFilter(ConnectionService.BROADCAST_ACTION);
		loginResultFilter.addCategory(Intent.CATEGORY_DEFAULT);
		this.registerReceiver(this.loginResult, loginResultFilter);
	}

	protected void onPause() {
		super.onPause();
		this.unregisterReceiver(this.loginResult);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean bRet;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			App.getInstance().hapticVibration(this);
			this.toggle(); /*Показать/скрыть главное меню*/
			bRet = true;
		} else
			bRet = super.onKeyUp(keyCode, event);
		return bRet;
	}

	/**
	 * Empty by default; subclasses override it to react to the login result code.
	 */
	protected void onLoginResultReceived(int result) {
	}

	/**
	 * Entries show in the order added here. Navigation entries close the menu before starting
	 * their activity. The do-not-disturb entry leaves the menu open and is built with the current
	 * mode and true as its last two arguments.
	 */
	private void addMainMenuItems(MainMenuArrayAdapter adapter) {
		adapter.add(new MainMenuItem(R.drawable.icon_chat, R.string.action_chat_list, new View.OnClickListener() {
			public void onClick(View view) {
				BaseActivity.this.toggle();
				BaseActivity.this.startActivity(new Intent(BaseActivity.this, ChatListActivity.class));
			}
		}, true, false));
		adapter.add(new MainMenuItem(R.drawable.icon_call, R.string.dialpad_menu, new View.OnClickListener() {
			public void onClick(View view) {
				BaseActivity.this.toggle();
				BaseActivity.this.startActivity(new Intent(BaseActivity.this, DialPadActivity.class));
			}
		}, true, false));
		adapter.add(new MainMenuItem(R.drawable.icon_call_registry, R.string.callRegistry, new View.OnClickListener() {
			public void onClick(View view) {
				BaseActivity.this.toggle();
				BaseActivity.this.startActivity(new Intent(BaseActivity.this, CallRegistryActivity.class));
			}
		}, true, false));
		adapter.add(new MainMenuItem(R.drawable.icon_contacts, R.string.contacts, new View.OnClickListener() {
			public void onClick(View view) {
				BaseActivity.this.toggle();
				BaseActivity.this.startActivity(new Intent(BaseActivity.this, SearchContactsActivity.class));
			}
		}, true, false));
		adapter.add(new MainMenuItem(R.drawable.icon_fax, R.string.sendFax, new View.OnClickListener() {
			public void onClick(View view) {
				BaseActivity.this.toggle();
				BaseActivity.this.startActivity(new Intent(BaseActivity.this, FaxActivity.class));
			}
		}, true, false));
		adapter.add(new MainMenuItem(R.drawable.icon_automation, R.string.automation, new View.OnClickListener() {
			public void onClick(View view) {
				BaseActivity.this.toggle();
				BaseActivity.this.startActivity(new Intent(BaseActivity.this, AutomationActivity.class));
			}
		}, true, false));
		adapter.add(new MainMenuItem(R.drawable.icon_dnd, R.string.dnd, new View.OnClickListener() {
			public void onClick(View view) {
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.mainMenuItemCheckBox);
				// The new mode is the opposite of the one read at click time, not the value
				// captured when the menu was built.
				App.getInstance().setDoNotDisturbMode(BaseActivity.this, checkBox, !App.getInstance().isDoNotDisturbActive(BaseActivity.this));
			}
		}, App.getInstance().isDoNotDisturbActive(this), true));
		adapter.add(new MainMenuItem(R.drawable.icon_settings, R.string.settings_menu, new View.OnClickListener() {
			public void onClick(View view) {
				BaseActivity.this.toggle();
				BaseActivity.this.startActivity(new Intent(BaseActivity.this, SettingsActivity.class));
			}
		}, true, false));
		adapter.add(new MainMenuItem(R.drawable.icon_info, R.string.appInfo, new View.OnClickListener() {
			public void onClick(View view) {
				BaseActivity.this.toggle();
				BaseActivity.this.startActivity(new Intent(BaseActivity.this, InfoActivity.class));
			}
		}, true, false));
		// Shutdown runs on a new thread, so the click handler returns at once instead of blocking
		// the UI thread.
		adapter.add(new MainMenuItem(R.drawable.icon_exit, R.string.exit, new View.OnClickListener() {
			public void onClick(View view) {
				Runnable r = new Runnable() {
					public void run() {
						App.getInstance().shutdown(BaseActivity.this);
					}
				};
				new Thread(r).start();
			}
		}, true, false));
	}
}
