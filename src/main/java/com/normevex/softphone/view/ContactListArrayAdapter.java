/*
 * Shows contacts as rows with a picture, the surname in bold followed by the first name, and the
 * company, inflating contacts_list_row only when no recycled row is given.
 */
package com.normevex.softphone.view;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.normevex.softphone.R;
import com.normevex.softphone.params.Contact;

public class ContactListArrayAdapter extends ArrayAdapter<Contact> {
	private final LayoutInflater layoutInflater;
	
	public ContactListArrayAdapter(Context context) {
		super(context, R.layout.contacts_list_row);
		// The context must be an Activity, or this cast throws a ClassCastException.
		layoutInflater = ((Activity) context).getLayoutInflater();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.contacts_list_row, parent, false);
		}
		Contact contact = getItem(position);
		ImageView image = (ImageView) convertView.findViewById(R.id.contactImage);
		TextView nameSurname = (TextView) convertView.findViewById(R.id.contactsItem);
		TextView company = (TextView) convertView.findViewById(R.id.contactsItemCompany);
		// Contacts without an image get the default contact drawable, which also replaces a
		// picture left on a recycled row.
		if (contact.getImage() == null)
			image.setImageResource(R.drawable.contact);
		else
			image.setImageDrawable(contact.getImage());
		// Html.fromHtml turns the b tags into bold styling, so only the surname appears bold.
		nameSurname.setText(Html.fromHtml("<b>" + contact.getSurname() + "</b> " + contact.getName()));
		company.setText(contact.getCompany());

		return convertView;
	}
}
