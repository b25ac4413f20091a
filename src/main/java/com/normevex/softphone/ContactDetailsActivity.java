package com.normevex.softphone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.normevex.softphone.params.Contact;
import com.normevex.softphone.params.Contact.PhoneType;
import com.normevex.softphone.utils.Utility;

import java.util.List;

/**
 * Show the full details of a contact.
 */
public class ContactDetailsActivity extends SherlockActivity {

	private ImageView image;
	private LinearLayout officePhones, mobilePhones, fax, homePhones,
			emailElements,
			// addressElements is a LinearLayout of clickable TextViews
			addressElements;
	private TextView name, surname, company, officeLabel, mobileLabel,
			faxLabel, homeLabel, emailLabel, addressLabel, homePageLabel,
			homePage, notesLabel, notes;
	private Contact contact;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.contact_details);

		image = (ImageView) findViewById(R.id.contactDetailsImage);
		name = (TextView) findViewById(R.id.contactDetailsName);
		surname = (TextView) findViewById(R.id.contactDetailsSurname);
		company = (TextView) findViewById(R.id.contactDetailsCompany);
		officeLabel = (TextView) findViewById(R.id.contactDetailsOfficeLabel);
		officePhones = (LinearLayout) findViewById(R.id.contactDetailsOfficePhones);
		mobileLabel = (TextView) findViewById(R.id.contactDetailsMobileLabel);
		mobilePhones = (LinearLayout) findViewById(R.id.contactDetailsMobilePhones);
		faxLabel = (TextView) findViewById(R.id.contactDetailsFaxLabel);
		fax = (LinearLayout) findViewById(R.id.contactDetailsFax);
		homeLabel = (TextView) findViewById(R.id.contactDetailsHomeLabel);
		homePhones = (LinearLayout) findViewById(R.id.contactDetailsHomePhones);
		emailLabel = (TextView) findViewById(R.id.contactDetailsEmailLabel);
		emailElements = (LinearLayout) findViewById(R.id.contactDetailsEmailElements);
		addressLabel = (TextView) findViewById(R.id.contactDetailsAddressLabel);
		addressElements = (LinearLayout) findViewById(R.id.contactDetailsAddressElements);
		homePageLabel = (TextView) findViewById(R.id.contactDetailsUrlLabel);
		homePage = (TextView) findViewById(R.id.contactDetailsUrl);
		homePage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onHomePageClick();
			}
		});
		notesLabel = (TextView) findViewById(R.id.contactDetailsNotesLabel);
		notes = (TextView) findViewById(R.id.contactDetailsNotes);
		notes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onNotesClick();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		App.getInstance().hapticVibration(this);

		boolean next;

		switch (item.getItemId()) {

		case android.R.id.home:
			finish();
			next = true;
			break;
		default:
			next = super.onOptionsItemSelected(item);
			break;
		}

		return next;

	}

	@Override
	protected void onResume() {
		super.onResume();

		App.getInstance().updateLastOpenedActivity(this);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		contact = App.getInstance().getContactToView();

		// With no contact to show, the views keep whatever they showed before, or the layout
		// defaults on first start.
		if (contact != null) {

			// Profile image
			if (contact.getImage() != null)
				image.setImageDrawable(contact.getImage());

			// Name, Surname and company
			setValueOrHideIfEmpty(name, contact.getName());
			// Each empty field is hidden with GONE, so the row takes no space and the next shown
			// field moves up.
			setValueOrHideIfEmpty(surname, contact.getSurname());
			setValueOrHideIfEmpty(company, contact.getCompany());

			// Office phones
			addPhoneNumbers(officeLabel, officePhones,
					contact.getPhonesListByType(PhoneType.OFFICE));
			// Mobile phones
			addPhoneNumbers(mobileLabel, mobilePhones,
					contact.getPhonesListByType(PhoneType.MOBILE));
			// Fax
			addPhoneNumbers(faxLabel, fax,
					contact.getPhonesListByType(PhoneType.FAX));
			// Home phones
			addPhoneNumbers(homeLabel, homePhones,
					contact.getPhonesListByType(PhoneType.HOME));

			// Email addresses
			if (contact.getEmail().isEmpty()) {
				emailLabel.setVisibility(View.GONE);
				emailElements.setVisibility(View.GONE);
			} else {
				emailLabel.setVisibility(View.VISIBLE);
				// The contact is reloaded on every resume, so the old rows must be cleared first
				// or each resume would add the addresses again.
				emailElements.removeAllViews();
				emailElements.setVisibility(View.VISIBLE);

				// Each row holds its own final copy of the address, so a tap always mails the
				// address shown on that row.
				for (final String email : contact.getEmail()) {
					TextView tv = (TextView) getLayoutInflater().inflate(
							R.layout.simplerow, null);
					tv.setText(email);
					tv.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							App.getInstance().hapticVibration(
									ContactDetailsActivity.this);
							Utility.sendEmail(ContactDetailsActivity.this,
									email, "", "");
						}
					});
					emailElements.addView(tv);
				}
			}

			// Address
			final String address = getAddress(contact);
			// An empty string from getAddress means no address field was set, so the label and the
			// block are both hidden.
			if (!address.isEmpty()) {
				addressLabel.setVisibility(View.VISIBLE);
				addressElements.setVisibility(View.VISIBLE);
				// Rows from an earlier resume are removed so that only one address row is shown.
				addressElements.removeAllViews();
				TextView tv = (TextView) getLayoutInflater().inflate(
						R.layout.simplerow, null);
				tv.setText(address);
				tv.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						onAddressClick(address);
					}
				});
				addressElements.addView(tv);
			} else {
				addressLabel.setVisibility(View.GONE);
				addressElements.setVisibility(View.GONE);
			}

			// Home page
			if (contact.getHomePageUrl().isEmpty()) {
				homePageLabel.setVisibility(View.GONE);
				homePage.setVisibility(View.GONE);
			} else {
				homePageLabel.setVisibility(View.VISIBLE);
				homePage.setVisibility(View.VISIBLE);
				// The URL is escaped, so a quote or angle bracket in it stays text.
				homePage.setText(Html.fromHtml("<a href=\""
						+ TextUtils.htmlEncode(contact.getHomePageUrl()) + "\">"
						+ TextUtils.htmlEncode(contact.getHomePageUrl()) + "</a>"));
			}

			// Notes
			if (contact.getNotes().isEmpty()) {
				notesLabel.setVisibility(View.GONE);
				notes.setVisibility(View.GONE);
			} else {
				notesLabel.setVisibility(View.VISIBLE);
				notes.setVisibility(View.VISIBLE);
				notes.setText(contact.getNotes());
			}

		}

	}

	/**
	 * Display the phone number(s) of the contact and register the onClick event
	 * for each number.
	 * 
	 * @param label
	 *            the textview of the label
	 * @param phonesLayout
	 *            the linearlayout that contain the elements
	 * @param numbers
	 *            the phone numbers to display
	 */
	private void addPhoneNumbers(TextView label, LinearLayout phonesLayout,
			List<String> numbers) {

		// No number
		if (numbers == null || numbers.isEmpty()) {
			label.setVisibility(View.GONE);
			phonesLayout.setVisibility(View.GONE);
		} else {
			label.setVisibility(View.VISIBLE);
			// Clearing here, not when the list is empty, is enough because an empty list hides the
			// whole block.
			phonesLayout.removeAllViews();
			phonesLayout.setVisibility(View.VISIBLE);

			for (final String number : numbers) {

				// The TextView with the number inside
				TextView tv = (TextView) getLayoutInflater().inflate(
						R.layout.simplerow, null);
				tv.setText(number);
				tv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onNumberClick(number);
					}
				});

				phonesLayout.addView(tv);

			}

		}
	}

	/**
	 * Click the phone number.
	 * 
	 * @param number
	 *            the clicked phone number
	 */
	private void onNumberClick(final String number) {
		App.getInstance().hapticVibration(this);

		// The index of each item is the value of which in the switch below, so the order here must
		// match the cases.
		final CharSequence[] items = { getString(R.string.copy),
				getString(R.string.call), getString(R.string.callWithGSM) };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(number);
		builder.setItems(items, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				switch (which) {

				case 0:
					Utility.copyTextToClipboard(ContactDetailsActivity.this,
							number);
					break;

				case 1:
					// The call goes through the dial pad with RECALL_ACTION, which strips
					// non-digits and dials at once.
					Intent callIntent = new Intent(getApplicationContext(),
							DialPadActivity.class);
					callIntent.setAction(DialPadActivity.RECALL_ACTION);
					callIntent.putExtra(DialPadActivity.RECALL_NUMBER, number);
					startActivity(callIntent);
					break;

				case 2:
					// ACTION_CALL dials at once through the phone network without a dialer prompt,
					// and needs the call-phone permission.
					Intent gsmCallIntent = new Intent(Intent.ACTION_CALL);
					gsmCallIntent.setData(Uri.parse("tel:" + number));
					startActivity(gsmCallIntent);
					break;

				default:
				}

			}
		});
		AlertDialog dlg = builder.create();
		dlg.show();

	}

	/**
	 * Click the address.
	 * 
	 * @param address
	 *            the clicked address
	 */
	private void onAddressClick(final String address) {
		App.getInstance().hapticVibration(this);

		// Items 0 and 1 match the cases in the switch below.
		final CharSequence[] items = { getString(R.string.copyAddress),
				getString(R.string.navigateTo) };

		// Each address part is on its own line, so commas make a one-line query, e.g. "Main St
		// 1\n00100 Rome\nItaly" becomes "Main St 1,00100 Rome,Italy".
		final String addressCSV = address.replace("\n", ",");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("");
		builder.setItems(items, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				switch (which) {

				case 0:
					Utility.copyTextToClipboard(ContactDetailsActivity.this,
							address);
					break;

				case 1:
					Utility.openMapsOnAddress(ContactDetailsActivity.this,
							addressCSV);
					break;

				default:
				}

			}
		});
		AlertDialog dlg = builder.create();
		dlg.show();

	}

	/**
	 * Click the home page url.
	 */
	private void onHomePageClick() {
		App.getInstance().hapticVibration(this);

		final CharSequence[] items = { getString(R.string.copy),
				getString(R.string.openUrlInBrowser) };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The contact field is read again on each tap, so a later resume that loads another
		// contact changes what is copied or opened.
		builder.setTitle(contact.getHomePageUrl());
		builder.setItems(items, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				switch (which) {

				case 0:
					Utility.copyTextToClipboard(ContactDetailsActivity.this,
							contact.getHomePageUrl());
					break;

				case 1:
					Utility.openBrowser(ContactDetailsActivity.this,
							contact.getHomePageUrl());
					break;

				default:
				}

			}
		});
		AlertDialog dlg = builder.create();
		dlg.show();

	}

	/**
	 * Click the notes.
	 */
	private void onNotesClick() {
		App.getInstance().hapticVibration(this);
		// The notes view is only visible when the notes are not empty, so a tap never copies an
		// empty text.
		Utility.copyTextToClipboard(this, contact.getNotes());
		Toast.makeText(this, getString(R.string.notesCopied), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Set the text in a TextView. If the text is empty then the TextView is
	 * hidden.
	 * 
	 * @param view
	 *            the TextView to set the text
	 * @param value
	 *            the value to set in the textview
	 */
	private void setValueOrHideIfEmpty(TextView view, String value) {

		// Null counts as empty, so a missing field is hidden and is not shown as the text "null".
		if (value == null || value.isEmpty()) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
			view.setText(value);
		}

	}

	/**
	 * Return the contact address, if defined. It returns an empty String if no
	 * address fields are defined.
	 * 
	 * @param contact
	 *            the contact
	 * @return the contact address, if defined
	 */
	private String getAddress(Contact contact) {
		StringBuilder str = new StringBuilder();

		// Each part ends with its own newline if set, and the country comes last without one, so
		// no blank line is left when a part is missing.
		str.append(addNewLineIfNotEmpty(contact.getAddress()))
				.append(getPostalCodeAndCity(contact))
				.append(addNewLineIfNotEmpty(contact.getState()))
				.append(contact.getCountry());

		return str.toString();
	}

	/**
	 * Add a new line character if the String is not null and not void. Used to
	 * avoid several newline characters if one or more address field are not
	 * defined
	 * 
	 * @param string
	 *            the text to extend
	 * @return the text followed by a newline, or the text itself if empty
	 */
	private String addNewLineIfNotEmpty(String string) {
		// Null is returned unchanged, and StringBuilder.append then adds the text "null" to the
		// address.
		return (string == null || string.isEmpty()) ? string : string + "\n";
	}

	/**
	 * Add a space if the String is not null and not void. Used to avoid
	 * concatenating the postal code with the town without a space
	 * 
	 * @param string
	 *            the text to extend
	 * @return the text followed by a space, or the text itself if empty
	 */
	private String addSpaceIfNotEmpty(String string) {
		return (string == null || string.isEmpty()) ? string : string + " ";
	}

	/**
	 * Return a string. It is composed with the postal code and the town.
	 * 
	 * @param contact
	 *            the contact
	 * @return the postal code and the town, or an empty string if no town is
	 *         defined
	 */
	private String getPostalCodeAndCity(Contact contact) {
		// A set postal code ends with a space, e.g. "00100" becomes "00100 ".
		String postalCode = addSpaceIfNotEmpty(contact.getPostalCode());

		// With no city, the postal code is dropped as well, even if it is set.
		if (!contact.getCity().isEmpty()) {
			// A null postal code yields "null" here, which then comes before the city.
			String city = postalCode + contact.getCity();

			return addNewLineIfNotEmpty(city);

		} else {
			return "";
		}

	}

}
