package com.normevex.softphone.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class CustomEditText extends EditText {

	/**
	 * Constructor
	 * @param context
	 */
	public CustomEditText(Context context) {
		super(context);
	}
	
	/**
	 * Constructor
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Constructor
	 * @param context
	 * @param attrs
	 */
	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Appends one or more characters at the end of this edit text and then set automatically the cursor to the end
	 * @param text characters being appended
	 */
	public void appendToEndAndScroll(CharSequence text) {
		this.append(text);
		this.scrollToTheEnd();
	}
	
	/**
	 * Deletes one or all characters
	 * @param deleteOnlyLast true for deleting just the last char, false for deleting all
	 */
	public void deleteCharacter(boolean deleteOnlyLast) {
		final CharSequence currentText = this.getText();
		if (currentText.length() > 0) {
			if (deleteOnlyLast) { // delete just one character
				this.setText(currentText.subSequence(0, currentText.length() - 1));
			}
			else { // delete all
				this.setText("");
			}
		}
		this.scrollToTheEnd();
	}
	
	private void scrollToTheEnd() {
		final CharSequence finalText = this.getText();
		if (finalText != null) {
			this.setSelection(finalText.length(), finalText.length());
		}
	} 
	
	@Override
	public void onSelectionChanged(int initialPosition, int finalPosition) {
		super.onSelectionChanged(initialPosition, finalPosition);
	}
}
