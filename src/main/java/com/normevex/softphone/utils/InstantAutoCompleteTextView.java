/*
 * An auto-complete field whose threshold starts at zero, so filtering can begin with any text in
 * the field, even none.
 */
package com.normevex.softphone.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class InstantAutoCompleteTextView extends AutoCompleteTextView {
	private int threshold = 0;

	public InstantAutoCompleteTextView(Context context) {
		super(context);
	}

	public InstantAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public InstantAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setThreshold(int threshold) {
		if (this.threshold < 0) {
			this.threshold = 0;
		}

		this.threshold = threshold;
	}

	@Override
	public boolean enoughToFilter() {
		// With threshold 0 even empty text passes, since a length of 0 is >= 0.
		return this.getText().length() >= this.threshold;
	}

	@Override
	public int getThreshold() {
		return this.threshold;
	}
}
