/*
 * Edits the XMPP status message in a single-line text dialog. On OK the text is stored in the
 * XmppAccountConfig from App and saved. The given TextView then shows the message, or a set-status
 * prompt when it is empty, and the message is sent with XmppService.changeStatusMessage. The
 * EditText is created once in the constructor and handed to the dialog in show().
 */
package com.normevex.softphone.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.normevex.softphone.App;
import com.normevex.softphone.R;
import com.normevex.softphone.config.XmppAccountConfig;
import com.normevex.softphone.services.XmppService;
import com.normevex.softphone.utils.EmptyClickListenerWithHapticVibration;

public class ChangeStatusMessageDialog {
    private final Activity activity;
    /**
     * Starts empty; the current status message is not put into it.
     */
    private final EditText input;
    private final DialogInterface.OnClickListener onOkClickListener;
    private final DialogInterface.OnClickListener onCancelClickListener;

    public ChangeStatusMessageDialog(final Activity activity, final TextView statusMessage) {
        this.activity = activity;
        input = new EditText(activity);
        input.setMaxLines(1);
        input.setSingleLine();

        onOkClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                App.getInstance().hapticVibration(activity);

                XmppAccountConfig xmppAccount = App.getInstance().getXmppAccountConfig(activity);
                xmppAccount.setStatusMessage(input.getText().toString());

                // Save configuration
                xmppAccount.save(activity);

                // The label is read back from the config after saving. Clearing the field
                // therefore shows the setStatus string rather than blank text.
                if (xmppAccount.getStatusMessage().isEmpty())
                    statusMessage.setText(activity.getString(R.string.setStatus));
                else
                    statusMessage.setText(xmppAccount.getStatusMessage());

                // Send new status to server
                XmppService.changeStatusMessage(xmppAccount.getStatusMessage());
            }
        };
        onCancelClickListener = new EmptyClickListenerWithHapticVibration(activity);
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.editStatus))
                .setMessage(activity.getString(R.string.editStatusText))
                .setView(input)
                .setPositiveButton("Ok", onOkClickListener)
                .setNegativeButton(activity.getString(R.string.cancel), onCancelClickListener)
                .create()
                .show();
    }

}
