/*
 * Shows the user's XMPP roster, along with controls for their own presence, status message and
 * avatar. The list is rebuilt from App's user array on every resume and whenever a roster-change
 * broadcast arrives. A message-received broadcast clears that sender's notification and redraws
 * the rows. Both receivers are registered in onResume and unregistered in onPause, so the two must
 * stay paired. Changing presence, the status message, the avatar or the contacts requires a live
 * XMPP connection; without one the code either skips the change or shows a dialog. A progress bar
 * stays visible until contacts exist or loading is known to be over.
 */
package com.normevex.softphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.normevex.softphone.asynctask.LoadOwnAvatar;
import com.normevex.softphone.asynctask.SaveOwnAvatar;
import com.normevex.softphone.config.AccountConfig;
import com.normevex.softphone.contextmenu.ChatListContactsContextMenu;
import com.normevex.softphone.dialogs.AddChatContactDialog;
import com.normevex.softphone.dialogs.ChangeStatusMessageDialog;
import com.normevex.softphone.params.ConnectionStatus;
import com.normevex.softphone.params.XmppUser;
import com.normevex.softphone.services.XmppService;
import com.normevex.softphone.utils.Utility;
import com.normevex.softphone.view.ChatContactsArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class ChatListActivity extends BaseActivity {

	/**
	 * Request code for the gallery pick, checked in onActivityResult.
	 */
	private static final int RESULT_LOAD_IMAGE = 1;

	private ListView contactListView;
	private ArrayAdapter<XmppUser> listAdapter;
	private ProgressBar loadingContacts;
	private Spinner onlineStatus;
	private TextView statusMessage;
	private ImageView avatar;
	private ChatListContactsContextMenu contextMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.chatlist);

		loadingContacts = (ProgressBar) this.findViewById(R.id.loadingContacts);
		contactListView = (ListView) this.findViewById(R.id.chatList);
		listAdapter = new ChatContactsArrayAdapter(this);
		contactListView.setAdapter(listAdapter);

		contextMenu = new ChatListContactsContextMenu(this);
		contextMenu.applyTo(contactListView);

		onlineStatus = (Spinner) this.findViewById(R.id.xmppOnlineStatus);
		onlineStatus.setAdapter(getXmppOnlineStatuses());
		// The spinner position is the stored status's enum ordinal, so the string order in
		// getXmppOnlineStatuses must follow that enum's order.
		onlineStatus.setSelection(App.getInstance().getXmppAccountConfig(this).getOnlineStatus().ordinal());
		// The picked position goes to changePresenceStatus as a plain index. Without a connection,
		// a pick only moves the spinner and is not sent.
		onlineStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
				// change presence status only when connected
				if (App.getInstance().isXMPPConnectionAvailable()) {
					XmppService.changePresenceStatus(pos);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
				return;
			}
		});

		statusMessage = (TextView) this.findViewById(R.id.xmppStatusMessage);
		String status = App.getInstance().getXmppAccountConfig(this).getStatusMessage();
		// An empty stored message shows the setStatus prompt instead, so the label always has
		// tappable text.
		if (status.isEmpty()) status = this.getString(R.string.setStatus);
		statusMessage.setText(status);
		statusMessage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				App.getInstance().hapticVibration(ChatListActivity.this);
				// The dialog is given the label view itself, together with this activity.
				if (App.getInstance().isXMPPConnectionAvailable()) new ChangeStatusMessageDialog(ChatListActivity.this, statusMessage).show();
				else Utility.showMessageDialog(ChatListActivity.this, R.string.noChatConnection);
			}
		});

		avatar = (ImageView) this.findViewById(R.id.xmppAvatar);
		avatar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				App.getInstance().hapticVibration(ChatListActivity.this);
				if (App.getInstance().isXMPPConnectionAvailable()) {
					// Picks from external image content; the answer returns to onActivityResult
					// under RESULT_LOAD_IMAGE.
					Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(i, RESULT_LOAD_IMAGE);
				} else Utility.showMessageDialog(ChatListActivity.this, R.string.noChatConnection);
			}
		});

	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.chatlist, menu);
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Must mirror the two registrations in onResume, because unregistering a receiver that is
		// not registered throws.
		this.unregisterReceiver(rosterChangedReceiver);
		this.unregisterReceiver(messageReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Fills the list at once from App's current users, so it is not empty while waiting for a
		// roster broadcast.
		onRosterChanged(null);
		// The progress bar goes away when contacts already exist, or when XMPP registration is off
		// and no roster will ever arrive.
		if (!listAdapter.isEmpty()) loadingContacts.setVisibility(View.GONE);
		if (!new AccountConfig(this).isRegisterXmpp()) loadingContacts.setVisibility(View.GONE);

		// clear all previous xmpp message notifications
		App.getInstance().getChatNotifications().clearAll(this, false);

		IntentFilter filterRosterChange = new IntentFilter(XmppService.BROADCAST_XMPP_ROSTER_CHANGE);
		filterRosterChange.addCategory(Intent.CATEGORY_DEFAULT);
		this.registerReceiver(rosterChangedReceiver, filterRosterChange);

		IntentFilter filter = new IntentFilter(XmppService.BROADCAST_MESSAGE_RECEIVED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		this.registerReceiver(messageReceiver, filter);

		// if app exit was requested finish and kill process
		if(App.getInstance().isShutdownRequested()) {
			// Finishing the activity and then killing the app's own process ends the whole app,
			// not just this screen.
			this.finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		else App.getInstance().updateLastOpenedActivity(this);

	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		super.onOptionsItemSelected(item);

		// Only the add-contact item is handled, and every item returns true whether handled or
		// not.
		if (item.getItemId() == R.id.action_add_group_contact) {
			if (App.getInstance().isXMPPConnectionAvailable()) new AddChatContactDialog(this).show();
			else Utility.showMessageDialog(this, R.string.noChatConnection);

		}

		return true;

	}

	/**
	 * Builds spinner entries in a fixed order, positions 0 to 4: available, free to chat, away,
	 * extended away, do not disturb. Those positions are the indexes passed to
	 * changePresenceStatus.
	 */
	private ArrayAdapter<String> getXmppOnlineStatuses() {
		// Populate the Spinner
		List<String> list = new ArrayList<String>();
		list.add(this.getString(R.string.available));
		list.add(this.getString(R.string.freeToChat));
		list.add(this.getString(R.string.away));
		list.add(this.getString(R.string.extendedAway));
		list.add(this.getString(R.string.dnd));

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
		// Drop down layout style - list view with radio button
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return dataAdapter;

	}

	/**
	 * Any roster broadcast hides the progress bar, since contacts are now known, and then rebuilds
	 * the list.
	 */
	private final BroadcastReceiver rosterChangedReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			loadingContacts.setVisibility(View.GONE);
			onRosterChanged(intent);
		}
	};

	private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {

			// A missing sender becomes an empty string before notifications are cleared.
			String sender = intent.getStringExtra(XmppService.PARAM_MESSAGE_FROM);
			if(sender==null) sender = "";

			ChatListActivity.this.onMessageReceived(sender);
		}
	};

	/**
	 * Clears the sender's notification and redraws the existing rows; the adapter's items are not
	 * reloaded here.
	 */
	private void onMessageReceived(String sender) {
		App.getInstance().getChatNotifications().clear(this, sender, false);
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Loads the own avatar if it is still missing, then empties the adapter and refills it in the
	 * order of App's user array before redrawing.
	 */
	private void onRosterChanged(Intent intent) {

		// show own avatar if not set
		loadOwnAvatarIfNotLoaded();

		listAdapter.clear();
		for (XmppUser user : App.getInstance().getXmppUsersListAsArray()) {
			listAdapter.add(user);
		}
		listAdapter.notifyDataSetChanged();

	}

	/**
	 * Compares the constant state of the shown drawable with that of the placeholder contact
	 * drawable. A match means no avatar has been set yet, so LoadOwnAvatar runs for the view.
	 */
	private void loadOwnAvatarIfNotLoaded() {

		// set own avatar if not set yet
		if (this.avatar.getDrawable().getConstantState().equals(this.getResources().getDrawable(R.drawable.contact).getConstantState()))
			(new LoadOwnAvatar(this, this.avatar)).execute();

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Proceeds only for the image pick, with an OK result and non-null data.
		if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {

			// load own avatar from picture
			Uri selectedImage = data.getData();
			// Asks the media store for the DATA column to turn the picked content URI into a file
			// path, using only the first row.
			String[] filePathColumn = {MediaStore.Images.Media.DATA};
			Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
			String picturePath = null;
			// No cursor, no row or no path column gives no path, and no avatar is saved.
			if (cursor != null) {
				try {
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					if (cursor.moveToFirst() && columnIndex >= 0)
						picturePath = cursor.getString(columnIndex);
				} finally {
					// The cursor is closed before the save task starts, since only the path string
					// is passed on.
					cursor.close();
				}
			}

			if (picturePath != null)
				(new SaveOwnAvatar(this, this.avatar, picturePath)).execute();

		}

	}

	/**
	 * After the base handling, the progress bar hides when contacts are already listed. With an
	 * empty list it hides for every status except LOGIN_OK, which leaves it showing.
	 */
	@Override
	protected void onLoginResultReceived(int status) {

		super.onLoginResultReceived(status);

		if (!listAdapter.isEmpty()) loadingContacts.setVisibility(View.GONE);
		else if (status != ConnectionStatus.LOGIN_OK) loadingContacts.setVisibility(View.GONE);

	}

}
