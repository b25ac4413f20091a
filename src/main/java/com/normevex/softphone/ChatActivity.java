/*
 * Shows the conversation with one XMPP contact, taken from the launching intent, as a list fed by
 * a cursor loader over MessagesProvider rows whose recipient is that contact's username, and lets
 * the user send text or pick a file. Text goes out through XmppService.sendMessage. The activity
 * hears about sent and received messages through broadcasts that it registers in onResume and
 * drops in onPause. When a broadcast names the open contact, the handler calls forceLoad on the
 * loader stored by onCreateLoader, and the new rows reach the list through onLoadFinished. A
 * left-to-right swipe on the list or the home button closes the screen.
 */
package com.normevex.softphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ipaulpro.afilechooser.FileChooserActivity;
import com.ipaulpro.afilechooser.utils.FileUtils;
import com.normevex.softphone.asynctask.LoadTelephoneNumbers;
import com.normevex.softphone.contextmenu.ChatMessageContextMenu;
import com.normevex.softphone.db.MessagesProvider;
import com.normevex.softphone.params.XmppUser;
import com.normevex.softphone.services.XmppService;
import com.normevex.softphone.utils.Function;
import com.normevex.softphone.utils.Logger;
import com.normevex.softphone.utils.SwipeDetector;
import com.normevex.softphone.utils.Utility;
import com.normevex.softphone.view.ChatMessageCursorAdapter;

import java.io.File;

public class ChatActivity extends SherlockFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Intent extra key for the XmppUser parcelable; onCreate and onResume both call methods on it
	 * at once, so callers must always supply it.
	 */
	public static final String PARAM_XMPP_USER = "xmppUser";

	/**
	 * One id shared by initLoader and restartLoader, so both address the same loader slot.
	 */
	private static final int LIST_LOADER = 1;
	/**
	 * Request code that onActivityResult matches to recognise the file chooser's answer.
	 */
	private static final int FILE_CHOOSER = 1234;

	private TextView message;
	private ImageView sendButton;
	private ListView messageList;
	private XmppUser xmppUser;
	private ChatMessageCursorAdapter cursorAdapter;
	private ChatMessageContextMenu contextMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.chat);
		xmppUser = this.getIntent().getParcelableExtra(PARAM_XMPP_USER);
		this.setTitle(xmppUser.getDisplayName());

		// Prepare the loader. Either re-connect with an existing one, or start a
		// new one.
		getSupportLoaderManager().initLoader(LIST_LOADER, null, this);

		messageList = (ListView) this.findViewById(R.id.chatMessagesView);

		// The same detector is set as the list's touch listener and is also handed to the adapter.
		SwipeDetector swipeDetector = new SwipeDetector(this);
		swipeDetector.setOnLeftToRightSwipeHandler(new Function() {
			@Override
			public void doSomething(Object... parameters) {
				finish();
			}
		});

		messageList.setOnTouchListener(swipeDetector);

		cursorAdapter = new ChatMessageCursorAdapter(this, swipeDetector);
		messageList.setAdapter(cursorAdapter);

		// Always-scroll transcript mode keeps the newest message in view when rows are added.
		messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

		contextMenu = new ChatMessageContextMenu(this);
		contextMenu.applyTo(messageList);

		message = (TextView) this.findViewById(R.id.message);
		message.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		// Single-line input makes the keyboard offer the Done action set below. Turning horizontal
		// scrolling off afterwards lets long text wrap up to the four-line limit.
		message.setSingleLine(true);
		message.setMaxLines(4);
		message.setHorizontallyScrolling(false);
		message.setImeOptions(EditorInfo.IME_ACTION_DONE);

		sendButton = (ImageView) this.findViewById(R.id.sendButton);

		registerUIlisteners();

	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.chat_contact, menu);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true); // set up button on left side

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		super.onOptionsItemSelected(item);
		// Every menu selection vibrates first, including items that fall through and return false.
		App.getInstance().hapticVibration(this);
		switch (item.getItemId()) {

			case android.R.id.home: // button on left side
				finish();
				return true;

			case R.id.action_call_contact:
				new LoadTelephoneNumbers(this, xmppUser).execute();
				return true;

			case R.id.action_send_file:
				onSendFile();
				return true;

		}
		return false;
	}

	private void registerUIlisteners() {

		sendButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				App.getInstance().hapticVibration(ChatActivity.this);
				onSendButton(v);
			}
		});

	}

	@Override
	protected void onPause() {
		super.onPause();
		// A single unregister call undoes both registerReceiver calls in onResume, because both
		// used this one receiver instance.
		this.unregisterReceiver(messageReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Read again on every resume, so the title, the notification clearing and the loader query
		// all follow the contact in the current intent.
		xmppUser = this.getIntent().getParcelableExtra(PARAM_XMPP_USER);
		this.setTitle(xmppUser.getDisplayName());
		this.getSupportActionBar().setIcon(App.getInstance().getOtherUserAvatar());

		// clear previous notifications for this message
		if (xmppUser != null) App.getInstance().getChatNotifications().clear(this, xmppUser.getUsername(), true);

		// register to message received from user
		IntentFilter filter = new IntentFilter(XmppService.BROADCAST_MESSAGE_RECEIVED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		this.registerReceiver(messageReceiver, filter);

		// register to message sent by user
		IntentFilter filterSent = new IntentFilter(XmppService.BROADCAST_MESSAGE_SENT);
		filterSent.addCategory(Intent.CATEGORY_DEFAULT);
		this.registerReceiver(messageReceiver, filterSent);

		// restartLoader builds a fresh loader through onCreateLoader. The query then uses the
		// username just read, and the cursorLoader field points at the loader that the broadcast
		// handler will reload.
		this.getSupportLoaderManager().restartLoader(LIST_LOADER, null, this);

	}

	private void onSendButton(View v) {

		if (xmppUser == null) {
			Utility.showMessageDialog(this, R.string.noDestinationUser);
			return;
		}

		// Empty text is ignored without feedback; whitespace-only text is still sent.
		if (message.getText().toString().isEmpty()) return;

		// cannot send message without connection
		if (!App.getInstance().isXMPPConnectionAvailable() || !App.getInstance().isNetworkAvailable()) {
			Utility.showMessageDialog(this, R.string.noXmppConnection);
			return;
		}

		// The list is not touched here. It refreshes only when an XMPP_MESSAGE_SENT or
		// XMPP_MESSAGE_RECEIVED broadcast naming this contact reaches messageReceiver.
		XmppService.sendMessage(xmppUser.getUsername(), message.getText().toString());

		// The field is cleared only after the send call returns.
		message.setText("");

	}

	/**
	 * Registered for both the received and the sent action, so both kinds of event go through
	 * onMessageSentOrReceived.
	 */
	private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {

			onMessageSentOrReceived(intent);
		}
	};

	private void onMessageSentOrReceived(Intent intent) {

		// Missing extras become empty strings, so the comparisons below always work on non-null
		// values.
		String from = intent.getStringExtra(XmppService.PARAM_MESSAGE_FROM);
		if(from==null) from = "";

		String to = intent.getStringExtra(XmppService.PARAM_MESSAGE_TO);
		if(to==null) to = "";

		// clear notification if message opened
		if(xmppUser!=null && xmppUser.getUsername().equals(from)) App.getInstance().getChatNotifications().clear(this, xmppUser.getUsername(), true);

		// refresh message list if is opened
		if (xmppUser !=null && (xmppUser.getUsername().equals(from) || xmppUser.getUsername().equals(to))) cursorLoader.forceLoad();

	}

	/**
	 * Selects id, text, recipient, timestamp and type from MessagesProvider, limited to rows whose
	 * recipient equals the contact's username, with no sort order. For the username "alice" the
	 * filter is recipient = 'alice'. The loader is kept in the cursorLoader field so that broadcasts
	 * can force a reload.
	 */
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		Uri baseUri = MessagesProvider.CONTENT_URI;

		// show only the messages of the specified destination user
		cursorLoader = new CursorLoader(this.getApplicationContext(), baseUri,
								  new String[]{"_id", "message", "recipient", "timestamp", "type"},
								  "recipient = ? ",
								  new String[]{xmppUser.getUsername()}, null);
		return cursorLoader;
	}

	/**
	 * Latest loader returned by onCreateLoader; onMessageSentOrReceived calls forceLoad on it.
	 */
	private CursorLoader cursorLoader;

	/**
	 * After the fresh rows are swapped in, the list jumps to the last row; with 10 messages it
	 * selects position 9.
	 */
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		cursorAdapter.swapCursor(data);
		messageList.setSelection(cursorAdapter.getCount() - 1);
	}

	/**
	 * Detaching the cursor stops the adapter from reading one the loader is about to release.
	 */
	public void onLoaderReset(Loader<Cursor> loader) {
		cursorAdapter.swapCursor(null);
	}

	/**
	 * The chooser opens at the stored download path when one is set; an empty string means none is
	 * stored, and no path extra is added.
	 */
	private void onSendFile() {
		Intent target = new Intent(this, FileChooserActivity.class);
		String downloadPath = App.getInstance().getDownloadPath(this);
		if(!downloadPath.isEmpty()) target.putExtra("path", downloadPath); // open last path if any
		startActivityForResult(target, FILE_CHOOSER);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the file chooser's OK result is acted on; cancels and other request codes do
		// nothing.
		switch (requestCode) {

			case FILE_CHOOSER:
				if (resultCode == RESULT_OK) {
					final Uri uri = data.getData();
					File file = FileUtils.getFile(uri);
					// A transfer goes to a full JID: the contact's resource with the best presence.
					try {
						String to = App.getInstance().getXmppConnection().getRoster().getPresence(xmppUser.getUsername()).getFrom();
						App.getInstance().getFileTransferManager().createOutgoingFileTransfer(to).sendFile(file, file.getName());
					} catch (Exception e) {
						Logger.error("ChatActivity", "Can't send " + file + " to " + xmppUser.getUsername(), e);
					}
				}
				break;

		}

	}

}
