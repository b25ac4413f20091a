/*
 * A view that inflates a title, a description and a check box into itself and acts as one row for
 * a setting that can be switched on and off. A tap on the title, the description or the row itself
 * flips the check box by hand, while a tap on the box relies on its own toggle. Every tap vibrates
 * and then calls the single listener given through setOnClickListener.
 */
package com.normevex.softphone.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normevex.softphone.App;
import com.normevex.softphone.R;

public class CheckBoxPreference extends LinearLayout implements View.OnClickListener {
	private final Context context;
	private final TextView text;
	private final TextView description;
	private final CheckBox checkBox;

	private OnClickListener clickListener;

	public CheckBoxPreference(Context context) {
		this(context, null);
	}

	public CheckBoxPreference(final Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		final LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.checkbox_preference, this);

		text = (TextView) this.findViewById(R.id.prefTitle);
		description = (TextView) this.findViewById(R.id.prefDescription);
		checkBox = (CheckBox) this.findViewById(R.id.prefValue);

		text.setOnClickListener(this);
		description.setOnClickListener(this);
		checkBox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The check box has already toggled itself, so this handler only vibrates and
				// passes the click on.
				App.getInstance().hapticVibration(context);

				if (clickListener != null) {
					clickListener.onClick(v);
				}
			}
		});
		// Sets this view as the row's own click handler through the superclass, since the
		// overridden setOnClickListener only stores the outside listener.
		super.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		App.getInstance().hapticVibration(this.context);
		checkBox.setChecked(!checkBox.isChecked()); // force check box toggle even if user's tap happens on empty space

		if (this.clickListener != null) {
			this.clickListener.onClick(v);
		}
	}

	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		// Replaces any earlier listener; the view it receives is whichever child or row was
		// tapped.
		this.clickListener = listener;
	}

	public CharSequence getTitle() {
		return this.text.getText();
	}

	public void setTitle(CharSequence value) {
		this.text.setText(value);
	}

	public CharSequence getDescription() {
		return this.description.getText();
	}

	public void setDescription(CharSequence value) {
		this.description.setText(value);
	}

	public boolean isChecked() {
		return this.checkBox.isChecked();
	}

	public void setChecked(boolean value) {
		this.checkBox.setChecked(value);
	}
}
