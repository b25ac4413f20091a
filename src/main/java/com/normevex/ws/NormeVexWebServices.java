/*
 * Declares the operations the softphone needs from its PBX server. These are login, license
 * booking and keep-alive, and SIP account lookup. They also cover paged call history, contact
 * search, lists of extensions and fax numbers, click-to-dial and fax sending. Every operation
 * except login takes a token string as its first argument.
 */
package com.normevex.ws;

import com.normevex.softphone.config.SipAccountConfig;
import com.normevex.softphone.params.CallRegistryItem;
import com.normevex.softphone.params.Contact;

import java.util.List;

public interface NormeVexWebServices {

	// login
	public LoginResponse login(String username, String password);

	// license
	public String bookLicense(String token);

	public boolean keepAliveLicense(String token, String licenseUUID);

	// sip accounts
	public List<SipAccountConfig> getSipAccount(String token, String username);

	// call registry
	public List<CallRegistryItem> getCalls(String token, String username,
			int page, int entriesPerPage);

	// contacts and phones
	public List<Contact> getContacts(String token, String searchFor, int page,
			int entriesPerPage);

	public List<String> getExtensionsByUser(String token, String username);

	public List<String> getFaxNumbers(String token);
	
	//make call
	public boolean makeCall(String token, String numberToCall, String numberToConnect);

	// fax
	public void sendFax(String token, String pdfPath, String senderNumber,
			String notes, List<String> recipientNumbers);

}
