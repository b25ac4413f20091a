/*
 * Offers two ways to add a fax recipient in a list dialog. Typing a number opens
 * InsertRecipientDialog with the same callback, and searching starts SearchTelephoneActivity. This
 * class only passes the callback on and never calls it itself.
 */
package com.normevex.softphone.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.normevex.softphone.App;
import com.normevex.softphone.R;
import com.normevex.softphone.SearchTelephoneActivity;
import com.normevex.softphone.utils.Function;

public class AddRecipientOptionsDialog {

    private final Activity context;
    private final Function callback;

    public AddRecipientOptionsDialog(Activity context, Function callback) {
        this.context = context;
        this.callback = callback;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.addRecipient));
        CharSequence[] options =
                {
                        context.getString(R.string.faxInsertNumber),
                        context.getString(R.string.faxSearchNumber)
                };

        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                App.getInstance().hapticVibration(context);

                // Index 0 is the first entry of options, the insert-number item. Any other index,
                // here only 1, opens the search, so the options array and these cases must change
                // together.
                switch (which) {
                    case 0:
                        new InsertRecipientDialog(context, callback).show();
                        break;

                    default:
                        SearchTelephoneActivity.start(context);
                        break;
                }
            }
        });
        AlertDialog dlg = builder.create();
        dlg.show();
    }

}
