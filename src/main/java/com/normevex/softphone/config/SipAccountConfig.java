/*
 * Holds the SIP account settings and stores them in two places: the doubango NGN engine's
 * configuration service and the app's default SharedPreferences. reload reads only the
 * preferences. save pushes the fields, plus a fixed set of network options, into the engine and
 * commits them, then writes the preferences. The no-argument constructor gives blank values with
 * the default port and does not touch storage.
 */
package com.normevex.softphone.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.utils.NgnConfigurationEntry;

public class SipAccountConfig {
	
	private static final String KEY_PRIVATE_ID="sipPrivateId";
	private static final String KEY_PASSWORD="sipPassword";
	private static final String KEY_REALM="sipRealm";
	private static final String KEY_HOST="sipHost";
	private static final String KEY_PORT="sipPort";
	private static final String KEY_DISPLAY_NAME="sipDisplayName";
	
	public static final int DEFAULT_SIP_PORT = 5060;
	
	private String privateId;
	private String password;
	private String realm;
	private String host;
	private int port;
	private String displayName;
	
	public SipAccountConfig(Context context){
		reload(context);
	}
	
	public SipAccountConfig(){
		privateId = "";
		password = "";
		realm = "";
		port = DEFAULT_SIP_PORT;
		displayName = "";
		host = "";
	}

	public final void reload(Context context){
		
		SharedPreferences settings;
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		privateId = settings.getString(KEY_PRIVATE_ID, "");
		password = settings.getString(KEY_PASSWORD, "");
		realm = settings.getString(KEY_REALM, "");
		host = settings.getString(KEY_HOST, "");
		port = settings.getInt(KEY_PORT, DEFAULT_SIP_PORT);
		// The display name falls back to the private ID read just above. With privateId "1001" and
		// no stored display name, the display name becomes "1001".
		displayName = settings.getString(KEY_DISPLAY_NAME, privateId);
	}

	public final String getPrivateId() {
		return privateId;
	}

	public final void setPrivateId(String privateId) {
		this.privateId = privateId;
	}

	public final String getPassword() {
		return password;
	}

	public final void setPassword(String password) {
		this.password = password;
	}

	public final String getRealm() {
		return realm;
	}

	public final void setRealm(String realm) {
		this.realm = realm;
	}

	public final String getHost() {
		return host;
	}

	public final void setHost(String host) {
		this.host = host;
	}

	public final int getPort() {
		return port;
	}

	public final void setPort(int port) {
		this.port = port;
	}

	public final String getDisplayName() {
		return displayName;
	}

	public final void setDisplayName(String newName) {
		this.displayName = newName;
	}
	
	/**
	 * Only private ID, password and realm must be non-empty. Host and port play no part, so an
	 * empty host still counts as defined.
	 */
	public final boolean isDefined(){
		return (privateId != null && !privateId.isEmpty())
				&& (password != null && !password.isEmpty())
				&& (realm != null && !realm.isEmpty());
				 
	}
	
	/**
	 * The public identity is built as "sip:" + privateId + "@" + realm, and the realm entry as
	 * "sip:" + realm. For privateId "1001" and realm "r", these are "sip:1001@r" and "sip:r". The
	 * private identity is the bare privateId.
	 */
	public final boolean save(Context context){
		NgnEngine engine = NgnEngine.getInstance();
		INgnConfigurationService configurationService = engine.getConfigurationService();
		configurationService.putString(NgnConfigurationEntry.IDENTITY_DISPLAY_NAME,
				displayName);
		configurationService.putString(NgnConfigurationEntry.IDENTITY_IMPU,
				"sip:" + privateId + "@" + realm);
		configurationService.putString(NgnConfigurationEntry.IDENTITY_IMPI,
				privateId);
		configurationService.putString(NgnConfigurationEntry.IDENTITY_PASSWORD,
				password);
		configurationService.putString(NgnConfigurationEntry.NETWORK_PCSCF_HOST,
				host);
		configurationService.putInt(NgnConfigurationEntry.NETWORK_PCSCF_PORT,
				port);
		configurationService.putString(NgnConfigurationEntry.NETWORK_REALM,
				"sip:" + realm);
		// These engine options do not come from any field: Wi-Fi and 3G on, registration timeout
		// 60, early IMS and SigComp off. They are written the same way on every save.
		configurationService.putBoolean(NgnConfigurationEntry.NETWORK_USE_WIFI,
				true);
		configurationService.putBoolean(NgnConfigurationEntry.NETWORK_USE_3G,
				true);
		configurationService.putInt(NgnConfigurationEntry.NETWORK_REGISTRATION_TIMEOUT,
				60);
		configurationService.putBoolean(NgnConfigurationEntry.NETWORK_USE_EARLY_IMS,
				false);
		
		configurationService.putBoolean(NgnConfigurationEntry.NETWORK_USE_SIGCOMP,
				false);
		
		// The engine settings are committed before the preferences are written. The returned
		// boolean reflects only the preference commit, not the engine one.
		configurationService.commit();
		
		SharedPreferences settings;
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = settings.edit();
		
		edit.putString(KEY_PRIVATE_ID, privateId);
		edit.putString(KEY_PASSWORD, password);
		edit.putString(KEY_REALM, realm);
		edit.putString(KEY_HOST, host);
		edit.putInt(KEY_PORT, port);
		edit.putString(KEY_DISPLAY_NAME, displayName);
		
		
		return edit.commit();
	}
	
	/**
	 * Because reset ends in save, the engine identity is overwritten too. The public identity
	 * becomes "sip:@", since both parts are empty.
	 */
	public final boolean reset(Context context){
		privateId = "";
		password = "";
		realm = "";
		port = DEFAULT_SIP_PORT;
		displayName = "";
		host = "";
		return save(context);
	}
}
