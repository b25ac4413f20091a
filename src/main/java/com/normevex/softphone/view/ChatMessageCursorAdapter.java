/*
 * Binds chat messages from a database cursor to two row layouts: incoming messages get the left
 * layout and all other types the right one. newView picks the layout from the row's "type" column
 * and stores its text views in a ChatViewHolder tag, and bindView fills that holder with the
 * linkified message and a timestamp. The adapter starts with no cursor, so rows appear only after
 * one is supplied through the CursorAdapter methods.
 */
package com.normevex.softphone.view;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normevex.softphone.R;
import com.normevex.softphone.db.MessagesProvider;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ChatMessageCursorAdapter extends CursorAdapter {
	private final LayoutInflater layoutInflater;
	private final SimpleDateFormat dateFormat;
	private final SimpleDateFormat hourFormat;
	private final Calendar todayCalendar;
	/**
	 * Attached to both text views of each row when the row is created, so this listener receives
	 * touches on the message and its date.
	 */
	private final View.OnTouchListener touchListener;
	
	public ChatMessageCursorAdapter(Context context, View.OnTouchListener touchListener) {
		super(context, null, false);
		dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		hourFormat = new SimpleDateFormat("HH:mm");
		todayCalendar = new GregorianCalendar();
		layoutInflater = LayoutInflater.from(context);
		this.touchListener = touchListener;
	}
	
	public static class ChatViewHolder {
		TextView message;
		TextView date;
	}
	
	private int getMessageType(Cursor cursor) {
		// The column is looked up by name on each call; getColumnIndex returns -1 when the cursor
		// has no "type" column.
		int colIndex = cursor.getColumnIndex("type");
		return cursor.getInt(colIndex);
	}
	
	private String getTimestampString(long timestamp) {
		String result;
		Calendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(timestamp);
		// Compares with the day the adapter was built: same-day timestamps show only HH:mm, older
		// ones show dd/MM/yyyy HH:mm on one line.
		if(calendar.get(Calendar.DAY_OF_MONTH) == todayCalendar.get(Calendar.DAY_OF_MONTH) 
		&& calendar.get(Calendar.MONTH) == todayCalendar.get(Calendar.MONTH) 
		&& calendar.get(Calendar.YEAR) == todayCalendar.get(Calendar.YEAR))
			result = hourFormat.format(timestamp);
		else
			result = dateFormat.format(timestamp);
		
		return result;
	}

	@Override
	public int getItemViewType(int position) {
		// getItem returns the adapter's cursor moved to this position, so the type read below
		// belongs to this row.
		Cursor cursor = (Cursor) this.getItem(position);
		// type 1 is an incoming message
		return getMessageType(cursor) == MessagesProvider.Type.INCOMING ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the two values from getItemViewType, so the list only hands a row back for
		// reuse to a position with the same layout and holder.
		return 2;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ChatViewHolder holder = (ChatViewHolder) view.getTag();
		int msgCol = cursor.getColumnIndex("message");
		int timestampCol = cursor.getColumnIndex("timestamp");
		
		holder.message.setText(cursor.getString(msgCol));
		holder.date.setText(getTimestampString(cursor.getLong(timestampCol)));
		
		// Runs after setText because Linkify scans the text already in the view; the movement
		// method makes the links it finds respond to taps.
		Linkify.addLinks(holder.message, Linkify.ALL);
		holder.message.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		ChatViewHolder holder = new ChatViewHolder();
		View itemView;
		if (getMessageType(cursor) == MessagesProvider.Type.INCOMING) {
			itemView = layoutInflater.inflate(R.layout.chat_element_left, parent, false);
			holder.message = (TextView) itemView.findViewById(R.id.chatMessageTextLeft);
			holder.date = (TextView) itemView.findViewById(R.id.chatMessageDateLeft);
		}
		else {
			itemView = layoutInflater.inflate(R.layout.chat_element_right, parent, false);
			holder.message = (TextView) itemView.findViewById(R.id.chatMessageTextRight);
			holder.date = (TextView) itemView.findViewById(R.id.chatMessageDateRight);
		}
		
		holder.date.setOnTouchListener(touchListener);
		holder.message.setOnTouchListener(touchListener);
		
		itemView.setTag(holder);
		return itemView;
	}
}
