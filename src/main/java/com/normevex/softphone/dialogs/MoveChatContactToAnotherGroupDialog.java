/*
 * Moves a chat contact to another roster group through a list dialog whose items are the current
 * roster group names followed by one add-group entry. Picking a group name calls
 * XmppService.moveJabberIDtoAnotherGroup with it. Picking the last entry opens a second dialog
 * that asks for a new group name and moves the contact there. The options are built in the
 * constructor from App's XMPP connection. show() only checks that a connection is available and
 * logs an error instead of showing the dialog when it is not.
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
import com.normevex.softphone.utils.Logger;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.XMPPConnection;

/**
 * Dialog to move chat contact to another group
 */
public class MoveChatContactToAnotherGroupDialog
{
    private final static String LOG_PREFIX = MoveChatContactToAnotherGroupDialog.class.getSimpleName();

    private final Activity activity;
    /**
     * Holds one slot per roster group plus one; the last slot holds the add-group text, and the
     * click listener depends on that position.
     */
    private final CharSequence[] options;
    private final DialogInterface.OnClickListener onItemsClickListener;

    public MoveChatContactToAnotherGroupDialog(final Activity activity, final XmppUser user)
    {
        this.activity = activity;
        options = getAllGroupsPlusAddNewGroupOption();
        onItemsClickListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                App.getInstance().hapticVibration(activity);

                // Example: with groups "Friends" and "Work" the options length is 3. Index 0 or 1
                // moves the contact to that group, and index 2 is the add-group entry.
                if (which < options.length - 1)
                {
                    XmppService.moveJabberIDtoAnotherGroup(user.getUsername(), options[which].toString());
                }
                else
                {
                    // create new group and move this contact to it
                    createNewGroupAndMoveContactToIt(user);
                }
            }
        };
    }

    public void show()
    {
        if ( !App.getInstance().isXMPPConnectionAvailable() )
        {
            Logger.error(LOG_PREFIX, "no XMPP connection available!");
        }
        else
        {
            new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.moveToAnotherGroup))
                    .setItems(options, onItemsClickListener)
                    .create()
                    .show();
        }
    }

    private CharSequence[] getAllGroupsPlusAddNewGroupOption()
    {
        // Runs once, from the constructor. Groups added later appear only in a newly constructed
        // dialog.
        XMPPConnection connection = App.getInstance().getXmppConnection();
        Roster roster = connection.getRoster();

        int totalGroups = roster.getGroupCount();
        CharSequence[] options = new CharSequence[totalGroups + 1];

        int i = 0;
        // Filling by a running index puts the add-group text right after the last group name when
        // getGroups yields getGroupCount entries.
        for (RosterGroup group : roster.getGroups())
        {
            options[i] = group.getName();
            i++;
        }

        options[i] = activity.getString(R.string.addGroup);

        return options;
    }

    /**
     * Create new group and move user to it.<br/>
     * If no new group name provided the dialog to ask the new group name will be shown again.
     *
     * @param user XmppUser
     */
    private void createNewGroupAndMoveContactToIt(final XmppUser user)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.addGroup))
                .setMessage(activity.getString(R.string.newGroupName));

        // A new EditText is made on every call, so a repeated prompt starts with a fresh,
        // unattached field.
        final EditText input = new EditText(activity);
        input.setMaxLines(1);
        input.setSingleLine();
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                String newGroupName = input.getText().toString();

                // Each empty attempt opens another prompt with no limit; only cancel or a
                // non-empty name ends the loop.
                if ( newGroupName.isEmpty() )
                {
                    // repeat the operation
                    createNewGroupAndMoveContactToIt(user);
                }
                else
                {
                    // The name is passed as typed, without trimming, so a name of only spaces is
                    // accepted.
                    XmppService.moveJabberIDtoAnotherGroup(user.getUsername(), newGroupName);
                }
            }
        });
        alert.setNegativeButton(activity.getString(R.string.cancel),
                new EmptyClickListenerWithHapticVibration(activity));

        alert.show();
    }
}
