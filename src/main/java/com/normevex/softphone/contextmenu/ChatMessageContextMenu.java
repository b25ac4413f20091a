/*
 * Adds a long-press menu to a chat message list backed by a Cursor over the messages table,
 * offering copy and delete. The handler reads the message text and _id from the cursor row, finds
 * the view for that row and passes all three to the dialog. Copy puts the text on the clipboard
 * and shows a toast. Delete removes the row from the messages provider by _id and then hides the
 * row's view.
 */
package com.normevex.softphone.contextmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.normevex.softphone.App;
import com.normevex.softphone.R;
import com.normevex.softphone.db.DatabaseHelper;
import com.normevex.softphone.db.MessagesProvider;
import com.normevex.softphone.utils.Logger;
import com.normevex.softphone.utils.Utility;

public class ChatMessageContextMenu {

    private static final String LOG_PREFIX = "ChatMessageContextMenu";

    private final Activity context;

    public ChatMessageContextMenu(Activity context) {
        this.context = context;
    }

    public void applyTo(ListView messagesList) {
        messagesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                App.getInstance().hapticVibration(context);
                // Assumes the adapter returns a Cursor already moved to this row, so the column
                // reads below come from the pressed message.
                final Cursor c = (Cursor) parent.getAdapter().getItem(position);

                final int messageIndex = c.getColumnIndex(DatabaseHelper.TABLE_MESSAGES_COL_MESSAGE);
                final String message = c.getString(messageIndex);
                final int idIndex = c.getColumnIndex(DatabaseHelper.TABLE_MESSAGES_COL_ID);
                final int messageId = c.getInt(idIndex);
                // Child views are indexed from the first visible row, not from the adapter start
                View messageView = parent.getChildAt(position - parent.getFirstVisiblePosition());
                // For example, position 12 with first visible position 10 gives child 2.
                // getChildAt returns null when that index falls outside the visible children, and
                // the pressed view's parent is then used instead.
                if (messageView == null) {
                    messageView = (View) view.getParent();
                }

                showMessageContextMenu(messageId, message, messageView);

                return true;
            }
        });
    }

    private void showMessageContextMenu(final int id, final String message, final View messageView) {
        Logger.info(LOG_PREFIX, "showMessageContextMenu messageView is null? " + (messageView == null ? "true" : "false"));

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Index 0 is copy; every other index, which here can only be 1, is delete.
        final CharSequence[] items = { context.getString(R.string.copy), context.getString(R.string.delete) };

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                App.getInstance().hapticVibration(context);
                switch (which) {
                    case 0:
                        Utility.copyTextToClipboard(context, message);
                        Toast.makeText(context, context.getString(R.string.messageCopied), Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        deleteMessage(id, messageView);
                        break;
                }
            }
        });

        final AlertDialog dlg = builder.create();
        dlg.show();
    }

    private void deleteMessage(final int id, final View messageView) {
        Logger.info(LOG_PREFIX, "deleteMessage messageView is null? " + (messageView == null ? "true" : "false"));

        // Deletes through the collection URI with an _id selection, so the provider's MESSAGE
        // branch applies it.
        final String where = DatabaseHelper.TABLE_MESSAGES_COL_ID + " = ?";
        final String[] whereArgs = new String[] { Integer.toString(id) };
        context.getContentResolver().delete(MessagesProvider.CONTENT_URI, where, whereArgs);

        // The database row is already gone at this point; hiding the view removes the row on
        // screen, and any exception thrown while hiding it, including for a null view, is ignored.
        try {
            messageView.setVisibility(View.GONE);
        } catch (Exception exc) {}
    }

}
