/*
 * Keeps a list of automation items, stored as one JSON array string under a single preference key.
 * reload rebuilds the list from that string, and save writes back what toString produces. Each
 * array element is an item's own string form, parsed again through AutomationItem.fromJSON.
 * getItems returns the list field itself, so callers edit it directly but must call save to
 * persist.
 */
package com.normevex.softphone.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.normevex.softphone.params.AutomationItem;
import com.normevex.softphone.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutomationConfig {
	private static final String LOG_PREFIX = "AutomationConfig";
	private static final String CONFIG_KEY = "automationConfig";
	
	private final List<AutomationItem> items;
	
	public AutomationConfig(Context context){
		items = new ArrayList<AutomationItem>();
		reload(context);
	}
	
	public final void reload(Context context){
		// Reload shared prefs into the array of items after clearing up
		SharedPreferences settings;
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		String temp = settings.getString(CONFIG_KEY, "");
		// The list is cleared before parsing. If an element fails partway, the items parsed before
		// it stay and the rest are skipped. For example, a bad third element leaves two items. An
		// absent or empty key leaves the list empty.
		items.clear();
		JSONObject item;
		try{
			if (temp != null && !temp.isEmpty()){
				JSONArray arr = new JSONArray(temp);
				for (int i=0; i < arr.length(); i++){
					// Elements are stored as strings rather than nested objects (see toString), so
					// each is read with optString and parsed into an object again.
					item = new JSONObject(arr.optString(i));
					items.add(AutomationItem.fromJSON(item));
				}
			}
		}catch (JSONException exc){
			Logger.error(LOG_PREFIX, exc.getLocalizedMessage(), exc);
		}
	}
	
	public List<AutomationItem> getItems(){
		return items;
	}
	
	@Override
	public String toString() {
		// serialize items to a stringified JSONArray object
		JSONArray arr = new JSONArray();
		for (int i=0; i<items.size(); i++){
			// Each item is added as its string form, which is why reload has to parse every
			// element a second time.
			arr.put(items.get(i).toString());
		}
		return arr.toString();
	}
	
	public final boolean save(Context context){
		SharedPreferences settings;
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = settings.edit();
		edit.putString(CONFIG_KEY, toString());
		return edit.commit();
	}


}
