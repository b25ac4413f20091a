/*
 * Lets the user edit or delete automation items from a list through a long-press menu. applyTo
 * installs a long-click handler that looks up the item by row position in the config's item list
 * and opens a two-entry dialog. Editing is handed to AutomationItemDialog. Deleting removes the
 * item from the config, rebuilds the adapter from the remaining items and saves the config. The
 * adapter rows must stay in the same order as config.getItems(), because a row position is used
 * directly as an index into that list.
 */
package com.normevex.softphone.contextmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.normevex.softphone.App;
import com.normevex.softphone.R;
import com.normevex.softphone.config.AutomationConfig;
import com.normevex.softphone.dialogs.AutomationItemDialog;
import com.normevex.softphone.params.AutomationItem;
import com.normevex.softphone.utils.Logger;
import com.normevex.softphone.view.AutomationItemsArrayAdapter;

public class AutomationItemsContextMenu {

    private static final String LOG_PREFIX = "AutomationItemsContextMenu";
    
    private final Activity context;
    /**
     * Not final so that updateConfig can replace it; the long-click handler and both menu actions
     * read this field when they run, so they use whatever config was set last.
     */
    private AutomationConfig config;
    private final AutomationItemsArrayAdapter adapter;

    public AutomationItemsContextMenu(Activity context, AutomationConfig config, AutomationItemsArrayAdapter adapter) {
        this.context = context;
        this.config = config;
        this.adapter = adapter;
    }

    public void applyTo(ListView automationItemsList) {
        automationItemsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                App.getInstance().hapticVibration(context);
                showContextMenu(config.getItems().get(position));

                // Returning true consumes the long press, so no regular item click is also
                // delivered for it.
                return true;
            }
        });
    }

    private void showContextMenu(final AutomationItem item) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final CharSequence[] items = { context.getString(R.string.edit), context.getString(R.string.delete) };

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                App.getInstance().hapticVibration(context);
                switch (which) {
                    // Index 0 is edit; every other index, which here can only be 1, is delete.
                    case 0:
                        new AutomationItemDialog(context, config, adapter, true, item).show();
                        break;
                    default:
                        deleteItem(item);
                        break;
                }
            }
        });
        builder.setTitle(item.getLabel());

        final AlertDialog dlg = builder.create();
        dlg.show();
    }

    private void deleteItem(AutomationItem item) {
        config.getItems().remove(item);
        // Clearing and re-adding every item keeps the adapter order identical to the config list,
        // which the position lookup in applyTo depends on.
        adapter.clear();
        
        for(AutomationItem autoItem: config.getItems())
            adapter.add(autoItem);
        
        adapter.notifyDataSetChanged();
        // The deletion stays in memory and on screen even if saving fails; only an error is
        // logged.
        if( !config.save(context) )
            Logger.error(LOG_PREFIX, "Error while saving automation items after deletion");
    }

    public void updateConfig(AutomationConfig config) {
        this.config = config;
    }

}
