/*
 * Adds or edits an automation item (label, number to call, DTMF digits, hang-up flag) in one
 * dialog that writes into an AutomationConfig and mirrors the change into a list adapter. In edit
 * mode the fields start filled from itemToEdit, and the saved item replaces it by position in the
 * config list. Otherwise the new item is appended. After the list is updated the config is saved
 * through the activity. A missing label or number shows the same view again instead.
 */
package com.normevex.softphone.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.normevex.softphone.App;
import com.normevex.softphone.R;
import com.normevex.softphone.config.AutomationConfig;
import com.normevex.softphone.params.AutomationItem;
import com.normevex.softphone.utils.EmptyClickListenerWithHapticVibration;
import com.normevex.softphone.view.AutomationItemsArrayAdapter;

public class AutomationItemDialog
{
	private final Activity activity;
	private View view;
	private final EditText label;
	private final EditText numberToCall;
	private final EditText dtmfDigits;
	private final CheckBox hangUpTheCall;
	private DialogInterface.OnClickListener onAddClickListener;
	private DialogInterface.OnClickListener onCancelClickListener;
	private final AutomationConfig automationConfig;
	/**
	 * Chooses both the button and title texts in show() and whether the add listener replaces or
	 * appends.
	 */
	private final boolean editMode;

	public AutomationItemDialog(final Activity activity, final AutomationConfig automations, final AutomationItemsArrayAdapter adapter, final boolean editMode, final AutomationItem itemToEdit)
	{
		this.activity = activity;
		this.automationConfig = automations;
		this.editMode = editMode;

		view = activity.getLayoutInflater().inflate(R.layout.add_edit_automation, null);
		label = (EditText)view.findViewById(R.id.labelField);
		numberToCall = (EditText)view.findViewById(R.id.numberToCall);
		dtmfDigits = (EditText)view.findViewById(R.id.dtmfDigits);
		hangUpTheCall = (CheckBox)view.findViewById(R.id.hangUpCheckBox);
		
		// Without an item to edit, the fields start empty even in edit mode.
		if (editMode && itemToEdit != null)
		{
			label.setText(itemToEdit.getLabel());
			numberToCall.setText(itemToEdit.getNumberToCall());
			dtmfDigits.setText(itemToEdit.getDtmfDigits());
			hangUpTheCall.setChecked(itemToEdit.isHangUpCall());
		}
		
		onAddClickListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				App.getInstance().hapticVibration(activity);
				
				// Add item name/value to internal list
				String labelStr = label.getText().toString();
				String numberToCallStr = numberToCall.getText().toString();
				
				// Only label and number are required; DTMF digits may be empty and are stored as
				// typed.
				if ( labelStr != null && !labelStr.isEmpty() &&
						numberToCallStr != null && !numberToCallStr.isEmpty() )
				{
					AutomationItem newItem = new AutomationItem();
					newItem.setLabel(labelStr);
					newItem.setNumberToCall(numberToCallStr);
					newItem.setDtmfDigits(dtmfDigits.getText().toString());
					newItem.setHangUpCall(hangUpTheCall.isChecked());
	
					if (editMode)
					{
						// The lookup uses AutomationItem equality against the list. A found item
						// is replaced by a new object at the same position, so list order is kept.
						// If the item is no longer in the list, the list is left unchanged.
						int index = automationConfig.getItems().indexOf(itemToEdit);
						if (index >= 0)
						{
							automationConfig.getItems().set(index, newItem);
							// Update listview
							adapter.clear();
							for (AutomationItem item : automationConfig.getItems())
								adapter.add(item);
						}
					}
					else
	
					{
						automationConfig.getItems().add(newItem);
						// Update listview
						adapter.add(newItem);
					}
					adapter.notifyDataSetChanged();

					// Runs for both branches, after the adapter has been notified.
					automationConfig.save(activity);
				}
				else
				{
					show();
				}
			}
		};
		onCancelClickListener = new EmptyClickListenerWithHapticVibration(activity);		
	}
	
	public void show()
	{
		// A single view cannot have two parents, so it is taken out of the previous dialog; the
		// fields read on add stay the ones shown, with what was typed in them.
		if(view.getParent() != null)
		{
			((ViewGroup) view.getParent()).removeView(view);
		}

		String positiveButtonText;
		String title;
		
		if (editMode)
		{
			positiveButtonText = activity.getString(R.string.save);
			title = activity.getString(R.string.editAutomation);
		}
		else
		{
			positiveButtonText = activity.getString(R.string.add);
			title = activity.getString(R.string.newAutomation);
		}
		
		new AlertDialog.Builder(activity)
			.setTitle(title) 
			.setView(view)
 			.setPositiveButton(positiveButtonText, onAddClickListener)
			.setNegativeButton(activity.getString(R.string.cancel), onCancelClickListener)
			.create()
			.show();
	}
}
