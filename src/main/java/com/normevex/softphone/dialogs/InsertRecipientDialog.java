/*
 * Asks for a fax recipient number in a numeric single-line field and hands the text to the
 * callback's doSomething. An empty entry reopens the dialog. When the old field is still attached
 * to an earlier dialog, show() makes a fresh, empty one.
 */
package com.normevex.softphone.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.normevex.softphone.App;
import com.normevex.softphone.R;
import com.normevex.softphone.utils.EmptyClickListenerWithHapticVibration;
import com.normevex.softphone.utils.Function;

public class InsertRecipientDialog
{
	private final Activity activity;
	/**
	 * Not final because show() may swap in a new EditText. The OK listener reads this field at
	 * click time, so it sees the field of the dialog shown last.
	 */
	private EditText input;
	private final DialogInterface.OnClickListener onOkClickListener;
	private final DialogInterface.OnClickListener onCancelClickListener;

	public InsertRecipientDialog(final Activity activity, final Function callback)
	{
		this.activity = activity;
		this.input = getNewInput();
		
		onOkClickListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				App.getInstance().hapticVibration(activity);
				
				String faxNumber = input.getText().toString();
				if ( faxNumber.isEmpty() )
					show();
				else
					callback.doSomething(faxNumber);
			}
		};
		onCancelClickListener = new EmptyClickListenerWithHapticVibration(activity);
	}
	
	private EditText getNewInput()
	{
		EditText newInput = new EditText(activity);
		// The number input type only chooses the keyboard and does not validate the text, so OK
		// tests nothing but emptiness.
		newInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		newInput.setMaxLines(1);
		newInput.setSingleLine();
		return newInput;
	}
	
	public void show()
	{
		if(input.getParent() != null)
		{
			input = getNewInput();
		}
		
		new AlertDialog.Builder(activity)
			.setTitle(activity.getString(R.string.addRecipient))
			.setMessage(activity.getString(R.string.faxInsertNumber))
			.setView(input)
			.setPositiveButton("Ok", onOkClickListener)
			.setNegativeButton(activity.getString(R.string.cancel), onCancelClickListener)
			.create()
			.show();
	}
}
