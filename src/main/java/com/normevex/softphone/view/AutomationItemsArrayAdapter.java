/*
 * Shows each automation item in the platform's two-line row: the label on the first line, the
 * number and digits on the second.
 */
package com.normevex.softphone.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.normevex.softphone.params.AutomationItem;

/**
 * List adapter for automation items: the label, then the number to call and the DTMF digits.
 */
public class AutomationItemsArrayAdapter extends ArrayAdapter<AutomationItem> {
	private final LayoutInflater layoutInflater;

	public AutomationItemsArrayAdapter(Activity context) {
		super(context, android.R.layout.simple_list_item_2);
		layoutInflater = context.getLayoutInflater();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The list recycles rows, so a row is inflated only when none is handed in. Both text
		// views are set on every call, so a reused row never keeps another item's text.
		if (convertView == null) {
			convertView = layoutInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		AutomationItem item = getItem(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(item.getLabel());
		((TextView) convertView.findViewById(android.R.id.text2)).setText(item.getNumberToCall() + "  " + item.getDtmfDigits());
		return convertView;
	}
}
