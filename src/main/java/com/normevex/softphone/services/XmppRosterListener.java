/*
 * Keeps App's list of XMPP users in step with a Smack roster and broadcasts
 * BROADCAST_XMPP_ROSTER_CHANGE after changes so views can refresh. Construction copies the current
 * roster entries, with their presence, into the list. After that, roster callbacks add, remove or
 * rename users, and presence callbacks swap a listed user for a new object holding the fresh
 * presence and status message. Avatars are requested from XmppService for added and updated users
 * and carried over when a presence replaces a user.
 */
package com.normevex.softphone.services;

import android.content.Context;
import android.content.Intent;

import com.normevex.softphone.App;
import com.normevex.softphone.params.XmppUser;
import com.normevex.softphone.utils.Logger;

import java.util.Collection;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.Presence;

public class XmppRosterListener implements RosterListener {
	
	private static final String LOG_PREFIX = "XmppRosterListener";
	private final App app;
	private final Roster roster;
	private final Context context;
	
	public XmppRosterListener(Context context, Roster roster){
		this.context = context;
		this.roster = roster;
		app = App.getInstance();
		addUsersFromRoster();
	}
	
	private void addUsersFromRoster(){
		Collection<RosterEntry> rosterEntries = roster.getEntries();
		if(rosterEntries == null || rosterEntries.isEmpty()){
			Logger.debug(LOG_PREFIX, "Roster is empty at the moment.");
		}
		else{
			for(final RosterEntry rosterEntry : rosterEntries){
				XmppUser user = new XmppUser();
				user.setUsername(rosterEntry.getUser());
				user.setName(rosterEntry.getName());
				XmppService.loadAvatarForJabberID(user.getUsername());
				Presence presence = roster.getPresence(rosterEntry.getUser());
				user.setPresence(presence);
				// Membership is tested with contains, that is XmppUser.equals; an entry already in
				// the list is kept, not refreshed.
				if(!app.getXmppUsersList().contains(user)){
					Logger.debug(LOG_PREFIX, user.getUsername() + " added on boot");
					app.getXmppUsersList().add(user);
				}
			}
			// One broadcast covers the whole batch, and an empty roster sends none.
			notifyThatRosterHasBeenChanged();
		}
	}

	@Override
	public void entriesAdded(Collection<String> entries) {
		for(String entry : entries){
			// New entries get a username and, if the roster already knows the address, a name; no
			// presence is set here.
			XmppUser user = new XmppUser();
			user.setUsername(entry);
			setNameFromRoster(user, entry);
			
			XmppService.loadAvatarForJabberID(user.getUsername());
			if(!app.getXmppUsersList().contains(user)){
				Logger.debug(LOG_PREFIX, entry + " added");
				app.getXmppUsersList().add(user);
			}
		}
		notifyThatRosterHasBeenChanged();
	}

	@Override
	public void entriesDeleted(Collection<String> entries) {
		for(String entry : entries){
			XmppUser userToRemove = app.getXmppUser(entry);
			if(userToRemove != null){
				Logger.debug(LOG_PREFIX, entry + " has been removed");
				app.getXmppUsersList().remove(userToRemove);
			}
		}
		notifyThatRosterHasBeenChanged();
	}

	@Override
	public void entriesUpdated(Collection<String> entries) {
		for(String entry : entries){
			Logger.info(LOG_PREFIX, "Updating " + entry);
			RosterEntry rosterEntry = roster.getEntry(entry);
			
			if(rosterEntry != null){
				XmppUser existingUser = app.getXmppUser(entry);
				app.getXmppUsersList().remove(existingUser);
				existingUser.setName(rosterEntry.getName());
				XmppService.loadAvatarForJabberID(existingUser.getUsername());
				app.getXmppUsersList().add(existingUser);
				// Here the broadcast is sent once per updated entry rather than once per batch,
				// and entries missing from the roster are only logged.
				notifyThatRosterHasBeenChanged();
			}
			else{
				Logger.error(LOG_PREFIX, "Can't update " + entry + ". Not in roster.");
			}
		}
	}

	@Override
	public void presenceChanged(Presence presence) {
		final String username = getUsername(presence.getFrom());
		// Roster.getPresence gives the roster's combined presence for the bare address across its
		// resources, rather than the single packet just received.
		Presence filteredPresence = roster.getPresence(username);

		XmppUser user = new XmppUser();
		user.setUsername(username);
		user.setPresence(filteredPresence);
		user.setStatusMessage(filteredPresence.getStatus());
		
		setNameFromRoster(user, username);
		
		XmppUser existingUser = app.getXmppUser(username);
		// Only users already in the list are replaced; a presence from an unknown address adds
		// nothing, yet the change broadcast is still sent.
		if(existingUser != null){
			user.setAvatar(existingUser.getAvatar());
			Logger.info(LOG_PREFIX, username + " is now " + user.getPresenceStatus());
			
			app.getXmppUsersList().remove(existingUser);
			app.getXmppUsersList().add(user);
		}
		
		notifyThatRosterHasBeenChanged();
	}
	
	/** Signals a change in the roster */
	private void notifyThatRosterHasBeenChanged(){
		Intent rosterChanged = new Intent();
		rosterChanged.addCategory(Intent.CATEGORY_DEFAULT);
		rosterChanged.setAction(XmppService.BROADCAST_XMPP_ROSTER_CHANGE);
		context.sendBroadcast(rosterChanged);
	}
	
	/**
	 * Strips the resource part, so user@host/phone becomes user@host; an address without a slash
	 * is returned unchanged.
	 */
	private String getUsername(String from){
		if(from.contains("/")){
			int slashPosition = from.indexOf("/");
			return from.substring(0, slashPosition);
		}
		return from;
	}
	
	/**
	 * Leaves the name untouched when the address is not in the roster.
	 */
	private void setNameFromRoster(XmppUser user, String from){
		RosterEntry rosterEntry = roster.getEntry(from);
		if(rosterEntry != null){
			user.setName(rosterEntry.getName());
		}
	}

}
