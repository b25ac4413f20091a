/*
 * Wires a chat contact list so that a tap opens a conversation and a long press opens a six-entry
 * action menu for that contact. Both handlers take the XmppUser from the list at the touched
 * position. Menu actions open the chat screen or a dialog, or start an asynchronous number lookup.
 * Clearing history and removing a contact first ask for confirmation through
 * Utility.showConfirmDialog and act only in its yes listener. Clearing deletes the contact's rows
 * from the messages provider by recipient, and removing drops the contact's username from the
 * roster through XmppService.
 */
package com.normevex.softphone.contextmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.normevex.softphone.App;
import com.normevex.softphone.ChatActivity;
import com.normevex.softphone.R;
import com.normevex.softphone.asynctask.LoadTelephoneNumbers;
import com.normevex.softphone.db.DatabaseHelper;
import com.normevex.softphone.db.MessagesProvider;
import com.normevex.softphone.dialogs.MoveChatContactToAnotherGroupDialog;
import com.normevex.softphone.dialogs.RenameChatContactDialog;
import com.normevex.softphone.params.XmppUser;
import com.normevex.softphone.services.XmppService;
import com.normevex.softphone.utils.EmptyClickListenerWithHapticVibration;
import com.normevex.softphone.utils.Logger;
import com.normevex.softphone.utils.Utility;

public class ChatListContactsContextMenu {

    private static final String LOG_PREFIX = "ChatListContactsContextMenu";

    private final Activity context;

    public ChatListContactsContextMenu(Activity context) {
        this.context = context;
    }

    public void applyTo(final ListView contactList) {
        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                App.getInstance().hapticVibration(context);
                // The cast assumes every row the list returns is an XmppUser.
                final XmppUser user = (XmppUser) contactList.getItemAtPosition(position);
                openChatWindow(user);
            }
        });

        contactList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                App.getInstance().hapticVibration(context);
                final XmppUser user = (XmppUser) contactList.getItemAtPosition(position);
                showContactContextMenu(user);

                // Returning true consumes the event, so the tap listener above does not also open
                // the chat after a long press.
                return true;
            }
        });
    }

    private void showContactContextMenu(final XmppUser user) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(user.getDisplayName());
        // The order of these labels fixes the indexes 0 to 5 handled in the switch below, so
        // adding or reordering an entry means changing both together.
        final CharSequence[] items = {
                context.getString(R.string.openChat),
                context.getString(R.string.call),
                context.getString(R.string.clearConversations),
                context.getString(R.string.rename),
                context.getString(R.string.moveToAnotherGroup),
                context.getString(R.string.delete) };

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                App.getInstance().hapticVibration(context);
                switch (which) {
                    case 0:
                        openChatWindow(user);
                        break;
                    case 1: {
                        // Nothing else happens here after execute; whatever follows from the
                        // lookup is left to LoadTelephoneNumbers.
                        final LoadTelephoneNumbers getNumbers = new LoadTelephoneNumbers(context, user);
                        getNumbers.execute();
                        break;
                    }
                    case 2:
                        clearConversations(user);
                        break;
                    case 3:
                        new RenameChatContactDialog(context, user).show();
                        break;
                    case 4:
                        new MoveChatContactToAnotherGroupDialog(context, user).show();
                        break;
                    case 5:
                        deleteContact(user);
                        break;
                }
            }
        });

        final AlertDialog dlg = builder.create();
        dlg.show();
    }

    private void openChatWindow(XmppUser user) {
        // The user travels as an extra under ChatActivity's own key. The avatar is stored on the
        // App instance before startActivity, so it is already set when the chat screen starts.
        final Intent chatIntent = new Intent(context.getBaseContext(), ChatActivity.class);
        
        chatIntent.putExtra(ChatActivity.PARAM_XMPP_USER, user);
        App.getInstance().setOtherUserAvatar(user.getAvatar());
        context.startActivity(chatIntent);
    }

    private void clearConversations(final XmppUser user) {

        // The delete runs only when the user confirms; the negative button gets an
        // EmptyClickListenerWithHapticVibration.
        final DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteAllMessages(user);
            }
        };

        final String message = context.getString(R.string.clearConversationsConfirm) + " " + user.getDisplayName()
                + "?";
        final String title = context.getString(R.string.clearConversations);

        Utility.showConfirmDialog(context, title, message, yesListener,
                new EmptyClickListenerWithHapticVibration(context));
    }

    private void deleteAllMessages(XmppUser user) {
        // Matches every message whose recipient equals the contact's username, incoming and
        // outgoing alike, because the type column is not part of the filter. The username is
        // passed as a bound argument, not concatenated into the clause.
        final String where = DatabaseHelper.TABLE_MESSAGES_COL_RECIPIENT + " = ?";
        final String recipient = user.getUsername();
        final String[] whereArgs = new String[] { recipient };

        // The collection URI routes to the provider's MESSAGE branch, which applies this selection
        // as given; the returned count is only logged.
        final int deletedRows = context.getContentResolver().delete(MessagesProvider.CONTENT_URI, where, whereArgs);
        final String message = context.getString(R.string.deletedMessagesPrefix) + " "
                + user.getDisplayName() + " " + context.getString(R.string.deletedMessagesSuffix);

        Logger.debug(LOG_PREFIX, message + " (rows deleted: " + deletedRows + ")");
        // The toast is built on the application context rather than the activity.
        Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    private void deleteContact(final XmppUser user) {

        final DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Only the roster entry is removed here; the contact's stored messages are not
                // touched.
                XmppService.deleteJabberIDfromRoster(user.getUsername());
            }
        };

        final String message = context.getString(R.string.deleteContactConfirm) + " " + user.getDisplayName() + "?";
        final String title = context.getString(R.string.delete);

        Utility.showConfirmDialog(context, title, message, yesListener,
                new EmptyClickListenerWithHapticVibration(context));
    }
}
