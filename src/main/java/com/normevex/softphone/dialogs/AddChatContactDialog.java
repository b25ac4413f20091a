/*
 * Builds a dialog for adding a chat contact, with an address field, an alias field and a group
 * field whose drop-down lists the roster groups read once at construction. On the add button the
 * address is checked against the platform email pattern. A failed check shows the same view again,
 * so what was typed stays. A passing check sends the address, alias and group text to
 * XmppService.addJabberIDtoRoster. The constructor inflates the view and builds both listeners
 * that show() attaches.
 */
package com.normevex.softphone.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.normevex.softphone.App;
import com.normevex.softphone.R;
import com.normevex.softphone.services.XmppService;
import com.normevex.softphone.utils.EmptyClickListenerWithHapticVibration;
import com.normevex.softphone.utils.InstantAutoCompleteTextView;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterGroup;

public class AddChatContactDialog {

    private final Activity activity;
    private View view;
    /**
     * Kept as a field because the add listener reads its text. Its suggestion list is fixed at
     * construction and does not follow later roster changes.
     */
    private final InstantAutoCompleteTextView groupField;
    private DialogInterface.OnClickListener onAddClickListener;
    private DialogInterface.OnClickListener onCancelClickListener;

    public AddChatContactDialog(final Activity activity) {
        this.activity = activity;

        // The view is inflated once here. show() takes it out of an earlier dialog to reuse it.
        view = activity.getLayoutInflater().inflate(R.layout.add_chat_contact, null);
        groupField = (InstantAutoCompleteTextView) view.findViewById(R.id.newChatContactGroup);

        // When there is no connection the array is empty, so the drop-down suggests nothing, but a
        // group name can still be typed.
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_dropdown_item_1line, getRosterGroups());
        groupField.setAdapter(adapter);
        // Opening the drop-down on focus lists the existing groups before anything is typed.
        groupField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    groupField.showDropDown();

                }
            }
        });

        onAddClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                App.getInstance().hapticVibration(activity);

                // The fields are those of the one view, shown again by show() after an invalid
                // address.
                TextView contactIDField = (TextView) view.findViewById(R.id.newChatContactID);
                TextView aliasField = (TextView) view.findViewById(R.id.newChatContactAlias);

                String email = contactIDField.getText().toString();
                String alias = aliasField.getText().toString();

                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
                    show();
                else
                    XmppService.addJabberIDtoRoster(email, alias, groupField.getText().toString());

            }
        };

        onCancelClickListener = new EmptyClickListenerWithHapticVibration(activity);
    }

    /**
     * Returns the names of the current roster groups. It returns an empty array when App reports
     * no XMPP connection, so construction works offline.
     */
    private String[] getRosterGroups() {
        List<String> groupNames = new ArrayList<>();

        if (App.getInstance().isXMPPConnectionAvailable()) {
            Roster roster = App.getInstance().getXmppConnection().getRoster();

            for (RosterGroup group : roster.getGroups()) {
                groupNames.add(group.getName());
            }
        }

        return groupNames.toArray(new String[0]);
    }

    public void show() {
        // A view can belong to only one parent. Reopening after a failed check takes it out of the
        // earlier dialog, with what was typed.
        if (view.getParent() != null)
            ((ViewGroup) view.getParent()).removeView(view);

        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.addContact))
                .setView(view)
                .setPositiveButton(activity.getString(R.string.add), onAddClickListener)
                .setNegativeButton(activity.getString(R.string.cancel), onCancelClickListener)
                .create()
                .show();
    }
}
