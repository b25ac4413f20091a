/*
 * Lists phone numbers in the same contacts_list_row layout used for contacts. The name field holds
 * the contact name, and the company field holds a localized phone type label followed by the
 * number.
 */
package com.normevex.softphone.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.normevex.softphone.R;
import com.normevex.softphone.params.Contact;
import com.normevex.softphone.params.PhoneNumber;

public class ContactPhonesArrayAdapter extends ArrayAdapter<PhoneNumber> {
	private final LayoutInflater layoutInflater;
	
	public ContactPhonesArrayAdapter(Context context) {
		super(context, R.layout.contacts_list_row);
		// The context must be an Activity, or this cast throws a ClassCastException.
		layoutInflater = ((Activity) context).getLayoutInflater();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.contacts_list_row, parent, false);
		}
		PhoneNumber number = getItem(position);
		TextView nameSurname = (TextView) convertView.findViewById(R.id.contactsItem);
		TextView phoneNumber = (TextView) convertView.findViewById(R.id.contactsItemCompany);
		nameSurname.setText(number.getContactName());
		// For a MOBILE number this gives the localized mobile string, then ": ", then the number.
		phoneNumber.setText(getPhoneTypeLocalizedString(number.getType()) + number.getPhoneNumber());
		
		return convertView;
	}
	
	/**
	 * Returns the localized label followed by ": "; a type that is not listed gives just ": " in
	 * front of the number.
	 */
	private String getPhoneTypeLocalizedString(Contact.PhoneType type) {
		String phoneType;
		switch (type) {
		case FAX:
			phoneType = getContext().getString(R.string.fax);
			break;
		case MOBILE:
			phoneType = getContext().getString(R.string.mobile);
			break;
		case OFFICE:
			phoneType = getContext().getString(R.string.office);
			break;
		case HOME:
			phoneType = getContext().getString(R.string.home);
			break;
		default:
			phoneType = "";
			break;
		}
		
		return phoneType + ": ";
	}

}
