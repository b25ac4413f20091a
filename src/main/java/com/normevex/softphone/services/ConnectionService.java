/*
 * Runs the login sequence on an IntentService worker thread: the two static starters queue
 * intents, and onHandleIntent handles them one at a time. A connect request checks the network,
 * creates the web-services client for the configured PBX, then gets a token and a license. It then
 * registers or unregisters SIP and XMPP according to the account settings and broadcasts a single
 * result code. A connectivity change compares the new network status with the one stored in App.
 * Only when they differ does it either rerun the whole connect sequence or stop the SIP engine.
 */
package com.normevex.softphone.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.normevex.softphone.App;
import com.normevex.softphone.AppInitializer;
import com.normevex.softphone.config.AccountConfig;
import com.normevex.softphone.config.SipAccountConfig;
import com.normevex.softphone.config.XmppAccountConfig;
import com.normevex.softphone.network.ConnectivityManager;
import com.normevex.softphone.params.ConnectionStatus;
import com.normevex.softphone.utils.Logger;
import com.normevex.ws.NormeVexWebServices;
import com.normevex.ws.NormeVexWebServicesFactory;

import java.util.List;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.utils.NgnConfigurationEntry;

/**
 * Executes login operations asynchronously.
 */
public class ConnectionService extends IntentService {
	
	private static final String LOG_PREFIX = "ConnectionService";
	private static final String ACTION_CONNECT_SERVICES = "com.normevex.softphone.intent.action.CONNECT_SERVICES";
	private static final String ACTION_CONNECTIVITY_CHANGE = "com.normevex.softphone.intent.action.CONNECTIVITY_CHANGE";
	/**
	 * Action and extra key of the result broadcast; receivers such as LoginResponse read the code
	 * from RESPONSE_PARAM.
	 */
	public static final String BROADCAST_ACTION = "com.normevex.softphone.intent.action.LOGIN_RESULT";
	public static final String RESPONSE_PARAM = "response";
	
	public ConnectionService() {
		super(LOG_PREFIX);
	}
	
	/**
	 * Both starters build the intent with the application context from AppInitializer rather than
	 * a caller's context, and the work itself runs later on the worker thread.
	 */
	public static void connectServices(){
		Context context = AppInitializer.getContext();
		Intent intent = new Intent(context, ConnectionService.class);
		intent.setAction(ACTION_CONNECT_SERVICES);
		context.startService(intent);
	}
	
	public static void onConnectivityChange(){
		Context context = AppInitializer.getContext();
		Intent intent = new Intent(context, ConnectionService.class);
		intent.setAction(ACTION_CONNECTIVITY_CHANGE);
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored, as is any action other than the two defined above.
		if(intent != null){
			if(ACTION_CONNECT_SERVICES.equals(intent.getAction())){
				handleConnectServices();
			}
			else if(ACTION_CONNECTIVITY_CHANGE.equals(intent.getAction())){
				handleConnectivityChange();
			}
		}
	}
	
	
	
	/**
	 * The engine is stopped before the identity is rewritten and committed, then started again
	 * before registering, so registration uses the new values. The public identity is built as
	 * sip:privateId@realm, so private id 1001 with realm R gives sip:1001@R.
	 */
	private void restartSipService(SipAccountConfig sipAccount){
		NgnEngine.getInstance().stop();
		INgnConfigurationService configurationService = NgnEngine.getInstance().getConfigurationService();
		configurationService.putString(NgnConfigurationEntry.IDENTITY_DISPLAY_NAME, sipAccount.getDisplayName());
		configurationService.putString(NgnConfigurationEntry.IDENTITY_IMPU, "sip:" + sipAccount.getPrivateId() + "@" + sipAccount.getRealm());
		configurationService.putString(NgnConfigurationEntry.IDENTITY_IMPI, sipAccount.getPrivateId());
		configurationService.putString(NgnConfigurationEntry.IDENTITY_PASSWORD, sipAccount.getPassword());
		configurationService.commit();
		
        NgnEngine.getInstance().start();
        NgnEngine.getInstance().getSipService().register(this);
	}
	
	
	private void handleConnectServices(){
		App app = App.getInstance();
		AccountConfig accountConfig = app.getAccountConfig(this);
		int versionIndex = accountConfig.getPbxVersionIndex();
		// The stored index picks a Version by ordinal position, so it must lie within the range of
		// Version.values().
		NormeVexWebServicesFactory.Version version = NormeVexWebServicesFactory.Version.values()[versionIndex];
		
		Logger.info(LOG_PREFIX, "\n  Username: " + accountConfig.getUsername() + "\n  PBX url: " + accountConfig.getPbxAddress() + "\n  PBX version: " + version +
				"\n  Register SIP: " + accountConfig.isRegisterSip() + "\n  Register XMPP: " + accountConfig.isRegisterXmpp());
		
		Intent broadcastIntent = new Intent();
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.setAction(BROADCAST_ACTION);
		
		// Without network the result is NO_INTERNET_CONNECTION and nothing else is attempted.
		if(!app.isNetworkAvailable()){
			broadcastIntent.putExtra(RESPONSE_PARAM, ConnectionStatus.NO_INTERNET_CONNECTION);
			sendBroadcast(broadcastIntent);
			return;
		}
		
		// The new client is stored in App before the token request, which is given no client of
		// its own.
		NormeVexWebServices webServices = NormeVexWebServicesFactory.get(getApplicationContext(), version,
				accountConfig.getPbxAddress());
		app.setWebServicesInstance(webServices);
		
		String token = app.getWebServicesToken(this);
		// An empty token means the PBX login failed.
		if(token.isEmpty()){
			Logger.error(LOG_PREFIX, "can't login on the PBX. Aborting connection attempt.");
			broadcastIntent.putExtra(RESPONSE_PARAM, ConnectionStatus.LOGIN_ERROR);
			sendBroadcast(broadcastIntent);
		}
		else{
			String licenseUUID = app.getLicenseUUID(webServices, token);
			if(licenseUUID.isEmpty()){
				Logger.error(LOG_PREFIX, "no license. Aborting connection attempt.");
				// With no license every service is stopped before NO_LICENSE is sent.
				App.getInstance().stopAllServices(this);
				broadcastIntent.putExtra(RESPONSE_PARAM, ConnectionStatus.NO_LICENSE);
				sendBroadcast(broadcastIntent);
			}
			else{
				Logger.info(LOG_PREFIX, accountConfig.getUsername() + " logged in on " + accountConfig.getPbxAddress() + " (" + version + ")");
				
				// Starts as success; only a missing SIP account changes it, to NO_SIP_ACCOUNTS. XMPP
				// failures do not change it.
				broadcastIntent.putExtra(RESPONSE_PARAM, ConnectionStatus.LOGIN_OK);		
				if(accountConfig.isRegisterSip()){
					Logger.debug(LOG_PREFIX, "trying to register the SIP account");
					
					SipAccountConfig sipAccount = app.getSipAccountConfig(this);
					if(!sipAccount.isDefined()){
						// If there isn't a local sip account,
						// it get the first available sip account from the PBX
						List<SipAccountConfig> sipAccounts = webServices.getSipAccount(token, accountConfig.getUsername());
						
						// With no account on the PBX an empty config is saved, so isDefined below
						// is false and the result becomes NO_SIP_ACCOUNTS.
						if(sipAccounts.isEmpty()){
							sipAccount = new SipAccountConfig();
						}
						else{
							sipAccount = sipAccounts.get(0);
						}
						
						// A defined account saved here is found locally on later logins, which
						// then skip this PBX lookup.
						sipAccount.save(this);
					}
					if(sipAccount.isDefined()){
						restartSipService(sipAccount);
					}
					else{
						broadcastIntent.putExtra(RESPONSE_PARAM, ConnectionStatus.NO_SIP_ACCOUNTS);
					}
				}
				else{
					Logger.debug(LOG_PREFIX, "trying to un-register the SIP account");
					// With SIP registration off, the engine is unregistered and the result stays
					// LOGIN_OK.
					NgnEngine.getInstance().getSipService().unRegister();
				}
				
				
				// Log in to XMPP or log out, depending on the account settings
				if(accountConfig.isRegisterXmpp()){
					Logger.debug(LOG_PREFIX, "trying to register the XMPP account");
					XmppAccountConfig jabberAccount = app.getXmppAccountConfig(this);
					if(!jabberAccount.isDefined()){
						// A username that already holds @ is used as the XMPP account as it is;
						// otherwise the PBX address is appended, so user 1001 on PBX address P
						// becomes 1001@P. The PBX password is reused for XMPP.
						if(accountConfig.getUsername().contains("@")){
							jabberAccount.setAccount(accountConfig.getUsername());
						}
						else{
							jabberAccount.setAccount(accountConfig.getUsername() + "@" + accountConfig.getPbxAddress());
						}
						jabberAccount.setPassword(accountConfig.getPassword());
						jabberAccount.save(this);
					}
					XmppService.login(jabberAccount);
				}
				else{
					Logger.debug(LOG_PREFIX, "trying to un-register the XMPP account");
					XmppService.logout();
				}
				// Sent only after both the SIP and the XMPP steps, so the receiver gets the final
				// code.
				sendBroadcast(broadcastIntent);
			}
		}
	}
	
	
	private void handleConnectivityChange(){
		App app = App.getInstance();
		ConnectivityManager connectivityManager = new ConnectivityManager(this);
		ConnectivityManager.NetworkStatus newNetworkStatus = connectivityManager.getConnectivityStatus();
		
		// When the status equals the stored one nothing happens, so repeated broadcasts for the
		// same network trigger no new login.
		if(newNetworkStatus != app.getNetworkStatus()){
			ConnectivityManager.NetworkStatus oldNetworkStatus = app.getNetworkStatus();
			app.setNetworkStatus(newNetworkStatus);
			Logger.error(LOG_PREFIX, "changed from " + oldNetworkStatus + " to " + newNetworkStatus);
			
			if(app.isNetworkAvailable()){
				Logger.error(LOG_PREFIX, "PBX is reachable again, so try to reconnect");
				// Runs the full connect sequence, including its broadcast, on this same worker
				// thread.
				this.handleConnectServices();
			}
			else{
				// Without network only the SIP engine is stopped here.
				NgnEngine.getInstance().stop();
			}
		}
	}
}
