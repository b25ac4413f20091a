/*
 * Keeps, for each user address, the ids of chat notifications posted so they can be cancelled
 * later. add appends an id to that user's list and getTotal counts the list. clear cancels each
 * listed notification for one user and can also empty the list; clearAll does this for each
 * tracked user.
 */
package com.normevex.softphone.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChatNotifications {
	private static final String LOG_PREFIX = "ChatNotifications";
	
	private final Map<String, List<Integer>> userNotifications = new HashMap<String, List<Integer>>();
	
	public int getTotal(String userAOR) {
		List<Integer> notifications = this.userNotifications.get(userAOR);
		// A user never added, or whose list was emptied, counts as zero.
		return (notifications != null && !notifications.isEmpty()) ? notifications.size() : 0;
	}
	
	public final void add(String userAOR, int notificationId) {
		List<Integer> notifications = this.userNotifications.get(userAOR);
		if (notifications == null) {
			notifications = new ArrayList<Integer>();
		}
		notifications.add(notificationId);
		this.userNotifications.put(userAOR, notifications);
	}
	
	public final void clear(Context context, String userAOR, boolean clearList) {
		List<Integer> notifications = this.userNotifications.get(userAOR);
		if (notifications == null || notifications.isEmpty()) {
			return;
		}
		
		Logger.debug(LOG_PREFIX, "cleared " + notifications.size() + " chat notifications for " + userAOR);
		for (Integer id : notifications) {
			Utility.cancelNotification(context, id);
		}
		
		// With clearList false the ids stay recorded, so a later clear cancels them again and
		// getTotal still counts them.
		if (clearList) {
			notifications.clear();
		}
	}
	
	public final void clearAll(Context context, boolean clearList) {
		Set<String> keys = this.userNotifications.keySet();
		if (keys == null || keys.isEmpty()) {
			return;
		}
		
		for (String key : keys) {
			clear(context, key, clearList);
		}
	}
}
