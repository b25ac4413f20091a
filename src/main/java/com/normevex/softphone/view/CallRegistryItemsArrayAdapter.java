/*
 * Fills the rows of a call history list from CallRegistryItem values, inflating the
 * call_registry_item layout only when no recycled row is passed in. Each row shows the number, a
 * localized call-type label with a matching icon, and the start time, and missed calls are drawn
 * in red. The start time appears as hours and minutes when it falls on the day the adapter was
 * built, and otherwise as a full date with the time on a second line.
 */
package com.normevex.softphone.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.normevex.softphone.R;
import com.normevex.softphone.params.CallRegistryItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class CallRegistryItemsArrayAdapter extends ArrayAdapter<CallRegistryItem> {
	private final LayoutInflater layoutInflater;
	private final SimpleDateFormat dateFormat;
	private final SimpleDateFormat hourFormat;
	/**
	 * Captured once in the constructor, so "today" means the day the adapter was created, not the
	 * day a row is drawn.
	 */
	private final Calendar todayCalendar;
	
	public CallRegistryItemsArrayAdapter(Context context) {
		super(context, R.layout.call_registry_item);
		// The context must be an Activity; any other Context fails this cast with a
		// ClassCastException.
		layoutInflater = ((Activity) context).getLayoutInflater();
		dateFormat = new SimpleDateFormat("dd/MM/yyyy\nHH:mm");
		hourFormat = new SimpleDateFormat("HH:mm");
		todayCalendar = new GregorianCalendar();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String dateValue;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.call_registry_item, parent, false);
		}
		TextView number = (TextView) convertView.findViewById(R.id.callRegistryItemNumber);
		TextView callType = (TextView) convertView.findViewById(R.id.callRegistryItemCallType);
		TextView date = (TextView) convertView.findViewById(R.id.callRegistryItemDate);
		ImageView image = (ImageView) convertView.findViewById(R.id.callTypeImage);
		CallRegistryItem item = getItem(position);
		number.setText(item.getNumber());
		// Colors are reset on every call because convertView may be a recycled row that was last
		// painted red for a missed call.
		callType.setTextColor(Color.GRAY);
		number.setTextColor(Color.BLACK);
		date.setTextColor(Color.BLACK);
		switch (item.getCallType()) {
		case INCOMING:
			callType.setText(getContext().getString(R.string.incomingCall));
			image.setImageResource(R.drawable.call_incoming);
			break;
		case OUTGOING:
			callType.setText(getContext().getString(R.string.outgoingCall));
			image.setImageResource(R.drawable.call_outgoing);
			break;
		case MISSED:
			callType.setTextColor(Color.RED);
			number.setTextColor(Color.RED);
			date.setTextColor(Color.RED);
			callType.setText(getContext().getString(R.string.missedCall));
			image.setImageResource(R.drawable.call_missed);
			break;
		}
		
		Calendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(item.getStartTime());
		// Day, month and year must all match; comparing only the day would show just the time for
		// a call on the same day number in another month.
		if(calendar.get(Calendar.DAY_OF_MONTH) == todayCalendar.get(Calendar.DAY_OF_MONTH) 
		&& calendar.get(Calendar.MONTH) == todayCalendar.get(Calendar.MONTH) 
		&& calendar.get(Calendar.YEAR) == todayCalendar.get(Calendar.YEAR)) {
			dateValue = hourFormat.format(item.getStartTime());
		}
		else {
			dateValue = dateFormat.format(item.getStartTime());
		}
		date.setText(dateValue);
		
		return convertView;
	}
}
