package com.normevex.softphone.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.normevex.softphone.App;
import com.normevex.softphone.R;
import com.normevex.softphone.params.MainMenuItem;

/**
 * List adapter for the sliding main menu: each row shows the item's image and text, and its
 * checkbox when the item asks for one.
 */
public class MainMenuArrayAdapter extends ArrayAdapter<MainMenuItem> {
	private final LayoutInflater layoutInflater;

	public MainMenuArrayAdapter(Activity context) {
		super(context, R.layout.main_menu_row);
		layoutInflater = context.getLayoutInflater();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.main_menu_row, parent, false);
		}
		MainMenuItem item = getItem(position);
		ImageView image = (ImageView) convertView.findViewById(R.id.mainMenuItemImage);
		TextView text = (TextView) convertView.findViewById(R.id.mainMenuItemText);
		CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.mainMenuItemCheckBox);
		image.setImageResource(item.getImageResourceId());
		text.setText(item.getTextResourceId());
		checkBox.setVisibility(item.isCheckBoxVisible() ? View.VISIBLE : View.GONE);
		// The one checkbox row, do-not-disturb, shows the stored flag whenever it is drawn.
		checkBox.setChecked(item.isCheckBoxVisible() ? App.getInstance().isDoNotDisturbActive(getContext()) : item.getCheckBoxValue());
		return convertView;
	}
}
