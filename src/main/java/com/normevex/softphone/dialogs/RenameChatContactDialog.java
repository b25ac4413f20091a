/*
 * Changes a chat contact's alias in a single-line dialog titled with the contact's display name.
 * On the rename button a non-empty alias goes to XmppService.changeJabberIDalias with the user's
 * username. An empty one shows the dialog again, with a fresh field when the old one still has a
 * parent.
 */
package com.normevex.softphone.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.normevex.softphone.App;
import com.normevex.softphone.R;
import com.normevex.softphone.params.XmppUser;
import com.normevex.softphone.services.XmppService;
import com.normevex.softphone.utils.EmptyClickListenerWithHapticVibration;

public class RenameChatContactDialog 
{
	/**
	 * Not final because createNewInputEditText replaces it. The rename listener reads it at click
	 * time, so it sees the field of the dialog shown last.
	 */
	private EditText input;
	private final Activity activity;
	private final String userDisplayName;
	private final DialogInterface.OnClickListener onRenameClickListener;
	private final DialogInterface.OnClickListener onCancelClickListener;
	
	public RenameChatContactDialog(final Activity activity, final XmppUser user) 
	{
		this.activity = activity;
		// Read once, so every reshown dialog keeps the title from construction time.
		this.userDisplayName = user.getDisplayName();
		
		createNewInputEditText();
		
		onRenameClickListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				App.getInstance().hapticVibration(activity);
				
				String newAlias = input.getText().toString();
				if ( newAlias.isEmpty() )
				{
					show();
				}
				else
				{
					XmppService.changeJabberIDalias(user.getUsername(), newAlias);
				}
			}
		};
		
		onCancelClickListener = new EmptyClickListenerWithHapticVibration(activity);
	}
	
	private void createNewInputEditText()
	{
		input = new EditText(activity);
		input.setMaxLines(1);
		input.setSingleLine();
	}
	
	public void show()
	{
		// An EditText still attached to the earlier dialog cannot join a new one, so an empty
		// replacement is made and the rejected text is not carried over.
		if(input.getParent() != null)
		{
			createNewInputEditText();
		}
		
		new AlertDialog.Builder(activity)
			.setTitle(userDisplayName)
			.setMessage(activity.getString(R.string.newAlias))
			.setView(input)
			.setPositiveButton(activity.getString(R.string.rename), onRenameClickListener)
			.setNegativeButton(activity.getString(R.string.cancel), onCancelClickListener)
			.create()
			.show();
	}
}
