/*
 * Holds the general account settings in memory: credentials, PBX address, SIP and XMPP
 * registration flags, version index, own phone number and default call type. The constructor calls
 * reload, so a new instance starts from the values stored in the app's default SharedPreferences.
 * Setters change only the fields, and nothing is stored until save writes all eight keys in one
 * commit. reset blanks every field and then saves, so it also overwrites what was stored.
 */
package com.normevex.softphone.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/******************************************************
 * Class to handle the general configuration 
 *
 */
public class AccountConfig {
	
	/**
	 * The default call type index is compared against these two values. Any other stored index
	 * makes both isVoIPCallType and isCallbackCallType return false.
	 */
	private static final int CALL_TYPE_VOIP = 0;
	private static final int CALL_TYPE_CALLBACK = 1;
	
	private static final String KEY_USERNAME = "username";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_PBXURL = "pbxUrl";
	private static final String KEY_REGISTER_SIP = "registerSip";
	
	private static final String KEY_REGISTER_XMPP = "registerXmpp";
	private static final String KEY_ORCHESTRA_VERSION = "orchestraVersion";
	private static final String KEY_MY_PHONE_NUMBER = "myPhoneNumber";
	private static final String KEY_DEFAULT_CALL_TYPE = "defaultCallType";
	
	
	// Account settings
	private String username;
	private String password;
	private String pbxAddress;
	private boolean registerSip;
	
	private boolean registerXmpp;
	private int pbxVersionIndex;
	private String myPhoneNumber;
	private int defaultCallTypeIndex;
	
	
	public AccountConfig(Context context){
		reload(context);
	}
	
	
	/**
	 * Each field falls back to an empty string, false or 0 when its key is absent. On first run
	 * this gives an undefined account (isDefined is false), the VoIP call type and version index
	 * 0.
	 */
	public final void reload(Context context){
		
		SharedPreferences settings;
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		username = settings.getString(KEY_USERNAME, "");
		password = settings.getString(KEY_PASSWORD, "");
		pbxAddress = settings.getString(KEY_PBXURL, "");
		registerSip = settings.getBoolean(KEY_REGISTER_SIP, false);
		
		registerXmpp = settings.getBoolean(KEY_REGISTER_XMPP, false);
		pbxVersionIndex = settings.getInt(KEY_ORCHESTRA_VERSION, 0);
		myPhoneNumber = settings.getString(KEY_MY_PHONE_NUMBER, "");
		defaultCallTypeIndex = settings.getInt(KEY_DEFAULT_CALL_TYPE, 0);
	}


	public final String getUsername() {
		return username;
	}


	public final void setUsername(String username) {
		this.username = username;
	}


	public final String getPassword() {
		return password;
	}


	public final void setPassword(String password) {
		this.password = password;
	}


	public final String getPbxAddress() {
		return pbxAddress;
	}


	public final void setPbxAddress(String pbxAddress) {
		this.pbxAddress = pbxAddress;
	}


	public final boolean isRegisterSip() {
		return registerSip;
	}


	public final void setRegisterSip(boolean registerSip) {
		this.registerSip = registerSip;
	}


	public final boolean isRegisterXmpp() {
		return registerXmpp;
	}


	public final void setRegisterXmpp(boolean registerXmpp) {
		this.registerXmpp = registerXmpp;
	}


	public final int getPbxVersionIndex() {
		return pbxVersionIndex;
	}


	public final void setPbxVersionIndex(int pbxVersionIndex) {
		this.pbxVersionIndex = pbxVersionIndex;
	}


	public final String getMyPhoneNumber() {
		return myPhoneNumber;
	}


	public final void setMyPhoneNumber(String myPhoneNumber) {
		this.myPhoneNumber = myPhoneNumber;
	}


	public final int getDefaultCallTypeIndex() {
		return defaultCallTypeIndex;
	}
	public final boolean isCallbackCallType(){
		return defaultCallTypeIndex == CALL_TYPE_CALLBACK;
	}
	public final boolean isVoIPCallType(){
		return defaultCallTypeIndex == CALL_TYPE_VOIP;
	}


	public final void setDefaultCallTypeIndex(int defaultCallTypeIndex) {
		this.defaultCallTypeIndex = defaultCallTypeIndex;
	}


	/**
	 * True only when username, password and PBX address are all non-null and non-empty. The flags,
	 * phone number and indices are not checked. For example, username "u", password "p" and an
	 * empty PBX address give false.
	 */
	public final boolean isDefined(){
		return (username != null && !username.isEmpty())
				&& (password != null && !password.isEmpty())
				&& (pbxAddress != null && !pbxAddress.isEmpty());				 
	}
	
	/**
	 * Every field goes into one editor, and the method returns the result of commit, which is
	 * false if the write fails. Fields changed by setters but never saved are lost on the next
	 * reload.
	 */
	public final boolean save(Context context){
		SharedPreferences settings;
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = settings.edit();
		
		edit.putString(KEY_USERNAME, username);
		edit.putString(KEY_PASSWORD, password);
		edit.putString(KEY_PBXURL, pbxAddress);
		edit.putBoolean(KEY_REGISTER_SIP, registerSip);
		edit.putBoolean(KEY_REGISTER_XMPP, registerXmpp);
		
		edit.putInt(KEY_ORCHESTRA_VERSION, pbxVersionIndex);
		edit.putString(KEY_MY_PHONE_NUMBER, myPhoneNumber);
		edit.putInt(KEY_DEFAULT_CALL_TYPE, defaultCallTypeIndex);
		
		return edit.commit();
	}
	
	/**
	 * The reset values match the fallbacks in reload, so a reload after reset yields the same
	 * state.
	 */
	public final boolean reset(Context context){
		username = "";
		password = "";
		pbxAddress = "";
		registerSip = false;
		registerXmpp = false;
		pbxVersionIndex = 0;
		myPhoneNumber = "";
		defaultCallTypeIndex = 0;
		return save(context);
	}
}
