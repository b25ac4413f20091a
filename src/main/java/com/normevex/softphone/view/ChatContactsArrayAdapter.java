/*
 * Builds one row per XmppUser for a chat contact list, reusing recycled rows when the list passes
 * them in. Each row shows the display name, an avatar or a default contact picture, the status
 * message only when there is one, a color from getPresenceColor, and an unread count looked up in
 * the app-wide chat notifications by username. Tapping the call icon starts a LoadTelephoneNumbers
 * task for that row's user.
 */
package com.normevex.softphone.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.normevex.softphone.App;
import com.normevex.softphone.R;
import com.normevex.softphone.asynctask.LoadTelephoneNumbers;
import com.normevex.softphone.params.XmppUser;

public class ChatContactsArrayAdapter extends ArrayAdapter<XmppUser>{
	private final LayoutInflater layoutInflater;
	/**
	 * Kept as an Activity because the click handler passes it to LoadTelephoneNumbers and the
	 * avatar fallback reads resources from it.
	 */
	private final Activity context;
	
	public ChatContactsArrayAdapter(Activity context) {
		super(context, R.layout.chatlist_row);
		this.context = context;
		layoutInflater = context.getLayoutInflater();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = layoutInflater.inflate(R.layout.chatlist_row, parent, false);
		ImageView avatar = (ImageView) convertView.findViewById(R.id.contactAvatar);
		TextView contactName = (TextView) convertView.findViewById(R.id.contactName);
		TextView contactStatus = (TextView) convertView.findViewById(R.id.contactStatusMessage);
		ImageView onlineStatus = (ImageView) convertView.findViewById(R.id.contactOnlineStatusIndicator);
		TextView unreadMessages = (TextView) convertView.findViewById(R.id.numberOfUnreadMessages);
		ImageView callContact = (ImageView) convertView.findViewById(R.id.callContact);
		
		final XmppUser user = getItem(position);
		contactName.setText(user.getDisplayName());
		// A new listener is set on each bind and replaces the one on a recycled row, so a tap
		// always acts on the user captured for this position.
		callContact.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LoadTelephoneNumbers loadTelephoneNumbers = new LoadTelephoneNumbers(context, user);
				loadTelephoneNumbers.execute();
			}
		});
		Drawable avatarImage = user.getAvatar();
		if (avatarImage == null)
			avatar.setImageDrawable(context.getResources().getDrawable(R.drawable.contact));
		else
			avatar.setImageDrawable(avatarImage);
		// Null and empty status messages are treated alike and hidden with GONE, so the row takes
		// no space for them.
		if (user.getStatusMessage() == null || user.getStatusMessage().isEmpty()) {
			contactStatus.setText("");
			contactStatus.setVisibility(View.GONE);
		}
		else {
			contactStatus.setVisibility(View.VISIBLE);
			contactStatus.setText(user.getStatusMessage());
		}
		onlineStatus.setBackgroundColor(getPresenceColor(user.getPresenceStatus()));
		int chatNotifications = App.getInstance().getChatNotifications().getTotal(user.getUsername());
		// A count of zero or less clears and hides the badge, so a recycled row never keeps
		// another user's count.
		if (chatNotifications > 0) {
			unreadMessages.setText(Integer.toString(chatNotifications));
			unreadMessages.setVisibility(View.VISIBLE);
		}
		else {
			unreadMessages.setText("");
			unreadMessages.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	/**
	 * AVAILABLE and CHAT both map to green, and OFFLINE and any status not listed fall through to
	 * gray. A null status throws a NullPointerException from the switch.
	 */
	private int getPresenceColor(XmppUser.PresenceStatus presenceStatus) {
		int color;
		switch (presenceStatus) {
		case AVAILABLE:
			color = Color.GREEN;
			break;
		case AWAY:
			color = Color.YELLOW;
			break;
		case CHAT:
			color = Color.GREEN;
			break;
		case DO_NOT_DISTURB:
			color = Color.RED;
			break;
		case EXTENDED_AWAY:
			color = Color.rgb(225, 127, 0);
			break;
		case OFFLINE:
		default:
			color = Color.GRAY;
		}
		
		return color;
	}
}
