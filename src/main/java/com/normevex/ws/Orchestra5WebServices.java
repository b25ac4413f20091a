/*
 * Talks to a PBX server over SOAP: each interface method builds its named properties and sends
 * them through callSOAPwebService to an HTTPS endpoint under pbxAddress, then maps the reply into
 * app objects such as SIP accounts, call records, contacts and fax numbers. The SOAP-based methods
 * catch failures, log them and return a fallback (false, empty string, empty or partly filled
 * list, -1 or 0) instead of throwing. The token from login is sent as a property in every later
 * request. Some lookups chain several requests, and faxes go out as a multipart upload instead of
 * SOAP.
 */
package com.normevex.ws;

import android.content.Context;

import com.alexbbb.uploadservice.UploadRequest;
import com.alexbbb.uploadservice.UploadService;
import com.normevex.softphone.App;
import com.normevex.softphone.AppInitializer;
import com.normevex.softphone.R;
import com.normevex.softphone.config.SipAccountConfig;
import com.normevex.softphone.params.CallRegistryItem;
import com.normevex.softphone.params.CallRegistryItem.CallType;
import com.normevex.softphone.params.Contact;
import com.normevex.softphone.params.Contact.PhoneType;
import com.normevex.softphone.utils.Logger;
import com.normevex.softphone.utils.Utility;
import com.normevex.ws.complextypes.CdrSearchParams;
import com.normevex.ws.complextypes.TechnologiesRecordPortion;
import com.normevex.ws.ksoap.HttpTransportSE;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Orchestra 5 NormeVex servers web services implementation.
 */
public class Orchestra5WebServices implements NormeVexWebServices {
	
	private static final String LOG_PREFIX = "Orchestra 5 WS";
	/**
	 * Namespace given to every SOAP request object built in callSOAPwebService.
	 */
	private static final String NAMESPACE = "http://www.normevex.it/";
	private static final String PROTOCOL = "https://";
	private static final String AUTH_WS = "/lib/webservices/common/auth_endpnt.php";
	private static final String LICENSE_WS = "/lib/webservices/common/externallicense_endpnt.php";
	private static final String USERS_WS = "/lib/webservices/common/users_endpnt.php";
	private static final String PHONES_WS = "/lib/webservices/pbx/phones_endpnt.php";
	/**
	 * Unlike the other paths, this one carries a ?wsdl query, which becomes part of the request
	 * URL for getCalls.
	 */
	private static final String CDR_WS = "/lib/webservices/pbx/cdr_endpnt.php?wsdl";
	private static final String PHONEBOOK_WS = "/lib/webservices/common/ldapcontacts_endpnt.php";
	private static final String FAX_WS = "/lib/webservices/fax/faxnumberout_endpnt.php";
	
	/**
	 * Server host as given to the constructor, without scheme; it forms every request URL and also
	 * becomes the SIP host and realm in getSipAccount.
	 */
	private final String pbxAddress;

	/**
	 * Constructor
	 * 
	 * @param pbxURL the NormeVex server address
	 */
	public Orchestra5WebServices(String pbxURL) {
		this.pbxAddress = pbxURL;
		Logger.debug(LOG_PREFIX, "loaded");
	}

	/**
	 * Sends loginUser with the credentials and wraps the token field of the reply; validity is
	 * always reported as 300 seconds whatever the server returns, and any failure, including a
	 * reply that is not a SoapObject, yields an unsuccessful response with an empty token and zero
	 * validity.
	 */
	@Override
	public LoginResponse login(String username, String password) {
		// login to the NormeVex Server
		PropertyInfo usernameProperty = new PropertyInfo();
		usernameProperty.setName("username");
		usernameProperty.setValue(username);
		PropertyInfo passwordProperty = new PropertyInfo();
		passwordProperty.setName("password");
		passwordProperty.setValue(password);
		LoginResponse loginResponse;
		try {
			SoapSerializationEnvelope envelope = callSOAPwebService(NAMESPACE, PROTOCOL + pbxAddress + AUTH_WS, "loginUser", 
					"urn:auth#authServer#loginUser", usernameProperty, passwordProperty);
			SoapObject result = (SoapObject) envelope.getResponse();
			loginResponse = new LoginResponse(true, result.getPropertyAsString("token"), 300);
		} catch (Exception exc) {
			Logger.error(LOG_PREFIX, "login: " + exc.getLocalizedMessage());
			loginResponse = new LoginResponse(false, "", 0);
		}
		return loginResponse;
	}

	/**
	 * Books a license of type softphone and returns the text form of the reply as its UUID; an
	 * empty string is how failure reaches the caller.
	 */
	@Override
	public String bookLicense(String token) {
		// retrieve and book free SoftPhone license for the NormeVex user
		PropertyInfo tokenProperty = new PropertyInfo();
		tokenProperty.setName("token");
		tokenProperty.setValue(token);
		PropertyInfo licenseTypeProperty = new PropertyInfo();
		licenseTypeProperty.setName("licensetype");
		licenseTypeProperty.setValue("softphone");
		String licenseUuid;
		try {
			SoapSerializationEnvelope envelope = callSOAPwebService(NAMESPACE, PROTOCOL + pbxAddress + LICENSE_WS, "bookLicense", 
					"urn:externallicense#externallicenseServer#bookLicense", tokenProperty, licenseTypeProperty);
			licenseUuid = envelope.getResponse().toString();
		} catch (Exception exc) {
			Logger.error(LOG_PREFIX, "bookLicense: " + exc.getLocalizedMessage());
			licenseUuid = "";
		}
		return licenseUuid;
	}

	@Override
	public boolean keepAliveLicense(String token, String licenseUUID) {
		// keepAlive the NormeVex License
		PropertyInfo tokenProperty = new PropertyInfo();
		tokenProperty.setName("token");
		tokenProperty.setValue(token);
		PropertyInfo uuidProperty = new PropertyInfo();
		uuidProperty.setName("uuid");
		uuidProperty.setValue(licenseUUID);
		boolean keepAliveResponse;
		try {
			SoapSerializationEnvelope envelope = callSOAPwebService(NAMESPACE, PROTOCOL + pbxAddress + LICENSE_WS, "keepAlive", 
					"urn:externallicense#externallicenseServer#keepAlive", tokenProperty, uuidProperty);
			// Boolean.valueOf yields true only for the text true in any letter case, so any other
			// reply, such as 1, is reported as false just like a failed request.
			keepAliveResponse = Boolean.valueOf(envelope.getResponse().toString());
		} catch (Exception exc) {
			Logger.error(LOG_PREFIX, "keepAliveLicense: " + exc.getLocalizedMessage());
			keepAliveResponse = false;
		}
		return keepAliveResponse;
	}

	/**
	 * Resolves the SIP credentials in three requests: username to extension number, extension
	 * number to phone id, phone id to phone details. The list holds at most one account and is
	 * empty if any step fails.
	 */
	@Override
	public List<SipAccountConfig> getSipAccount(String token, String username) {
		List<SipAccountConfig> accounts = new ArrayList<SipAccountConfig>();
		int extension = getUserExtension(token, username);
		// Each lookup returns -1 on failure, so a failed step skips every request after it.
		if (extension >= 0) {
			// The extension number is swapped for the server's internal phone id, which
			// getPhoneInfo takes as phoneId.
			extension = getExtensionId(token, extension);
			if (extension >= 0) {
				PropertyInfo tokenProperty = new PropertyInfo();
				tokenProperty.setName("token");
				tokenProperty.setValue(token);
				PropertyInfo idExtensionProperty = new PropertyInfo();
				idExtensionProperty.setName("phoneId");
				idExtensionProperty.setValue(extension);
				try {
					SoapSerializationEnvelope envelope = callSOAPwebService(NAMESPACE, 
							PROTOCOL + pbxAddress + PHONES_WS, "getPhoneInfo", 
							"urn:phones#phonesServer#getPhoneInfo", tokenProperty, idExtensionProperty);
					SoapObject phoneInfo = (SoapObject) envelope.getResponse();
					SipAccountConfig sipAccount = new SipAccountConfig();
					sipAccount.setDisplayName(phoneInfo.getPropertyAsString("teNome"));
					sipAccount.setPrivateId(phoneInfo.getPropertyAsString("teExten"));
					sipAccount.setPassword(phoneInfo.getPropertyAsString("tePassword"));
					// The account registers with the same host that serves the web services.
					sipAccount.setHost(pbxAddress);
					sipAccount.setRealm(pbxAddress);
					accounts.add(sipAccount);
				} catch (Exception exc) {
					Logger.error(LOG_PREFIX, "getSipAccount: " + exc.getLocalizedMessage());
				}
			}
		}
		return accounts;
	}

	/**
	 * get the NormeVex extension of the logged user
	 * 
	 * @param token the token generated after login 
	 * @param username the NormeVex username of the logged user
	 * @return int
	 */
	private int getUserExtension(String token, String username) {
		PropertyInfo tokenProperty = new PropertyInfo();
		tokenProperty.setName("token");
		tokenProperty.setValue(token);
		PropertyInfo usernameProperty = new PropertyInfo();
		usernameProperty.setName("username");
		usernameProperty.setValue(username);
		int userExtension;
		try {
			SoapSerializationEnvelope envelope = callSOAPwebService(NAMESPACE, PROTOCOL + pbxAddress + USERS_WS, "getUserInfo", 
					"urn:users#usersServer#getUserInfo", tokenProperty, usernameProperty);
			SoapObject userInfo = (SoapObject) envelope.getResponse();
			// The cast unboxes, so it works only when ksoap2 delivered utExten as an Integer; any
			// other type throws, is caught, and -1 is returned.
			userExtension = (int) userInfo.getProperty("utExten");
		} catch (Exception exc) {
			Logger.error(LOG_PREFIX, "getUserExtension: " + exc.getLocalizedMessage());
			userExtension = -1;
		}
		return userExtension;
	}

	/**
	 * gets the NormeVex extension id of an the NormeVex extension number
	 * 
	 * @param token the token generated after login 
	 * @param extension the extension number
	 * @return the id of the extension
	 */
	private int getExtensionId(String token, int extension) {
		PropertyInfo tokenProperty = new PropertyInfo();
		tokenProperty.setName("token");
		tokenProperty.setValue(token);
		// Search filter with only the extension number set, as text, so the phone list is narrowed
		// to that extension.
		TechnologiesRecordPortion params = new TechnologiesRecordPortion();
		params.setTeExten(Integer.toString(extension));
		PropertyInfo paramsProperty = new PropertyInfo();
		paramsProperty.setName("searchParams");
		paramsProperty.setType(TechnologiesRecordPortion.class);
		paramsProperty.setValue(params);
		PropertyInfo orderingColumnProperty = new PropertyInfo();
		orderingColumnProperty.setName("orderingColumn");
		orderingColumnProperty.setValue("teExten");
		PropertyInfo orderTypeProperty = new PropertyInfo();
		orderTypeProperty.setName("orderType");
		orderTypeProperty.setValue("ASC");
		int extensionId;
		try {
			SoapSerializationEnvelope envelope = callSOAPwebService(NAMESPACE, PROTOCOL + pbxAddress + PHONES_WS, "getPhonesList", 
					"urn:phones#phonesServer#getPhonesList", tokenProperty, paramsProperty, orderingColumnProperty, orderTypeProperty);
			SoapObject response = (SoapObject) envelope.getResponse();
			response = (SoapObject) response.getProperty("phones");
			// Only the first phone in the result is read; if nothing matches, reading element 0
			// fails and -1 is returned.
			response = (SoapObject) response.getProperty(0);
			extensionId = (int) response.getProperty("teId");
		} catch (Exception exc) {
			Logger.error(LOG_PREFIX, "getExtensionId: " + exc.getLocalizedMessage());
			extensionId = -1;
		}
		return extensionId;
	}

	/**
	 * Fetches one page of the user's call records; it first calls getSipAccount, costing three
	 * extra requests, to learn the user's own number, and returns an empty list if that fails.
	 */
	@Override
	public List<CallRegistryItem> getCalls(String token, String username, int page, int entriesPerPage) {
		// get logged user call registry 
		List<CallRegistryItem> result = new ArrayList<CallRegistryItem>();
		List<SipAccountConfig> sipAccountUser = getSipAccount(token, username);
		if (sipAccountUser.isEmpty()) {
			Logger.error(LOG_PREFIX, "getCalls: can't get call registry. No SIP account!");
		} else {
			// The user's own extension number is what getCallRegistryItem compares with each
			// record's source to tell outgoing calls apart.
			String userNumber = sipAccountUser.get(0).getPrivateId();

			PropertyInfo tokenProperty = new PropertyInfo();
			tokenProperty.setName("token");
			tokenProperty.setValue(token);
			PropertyInfo usernameProperty = new PropertyInfo();
			usernameProperty.setName("username");
			usernameProperty.setValue(username);
			CdrSearchParams searchParams = new CdrSearchParams();
			searchParams.setCallType(0);
			PropertyInfo searchParamsProperty = new PropertyInfo();
			searchParamsProperty.setName("searchParams");
			searchParamsProperty.setType(CdrSearchParams.class);
			searchParamsProperty.setValue(searchParams);
			PropertyInfo reqPage = new PropertyInfo();
			reqPage.setName("reqPage");  
			reqPage.setType(Integer.class);
			reqPage.setValue(page);
			PropertyInfo entriesPerPageProperty = new PropertyInfo();
			entriesPerPageProperty.setName("entriesPerPage");
			entriesPerPageProperty.setType(Integer.class);
			entriesPerPageProperty.setValue(entriesPerPage);
			try {
				SoapSerializationEnvelope envelope = callSOAPwebService(NAMESPACE, PROTOCOL + pbxAddress + CDR_WS, "getCalls", 
						"urn:cdr#cdrServer#getCalls", tokenProperty, usernameProperty, searchParamsProperty, reqPage, entriesPerPageProperty);
				SoapObject soapCallRegistry = (SoapObject) envelope.getResponse();
				// Despite the local name this holds the server's page count; asking past the last
				// page gives an empty list, e.g. page 4 when pages is 3.
				int currentPage = (int) soapCallRegistry.getProperty("pages");
				if (page <= currentPage) {
					SoapObject soapCalls = (SoapObject) soapCallRegistry.getProperty("calls");
					for (int i = 0; i < soapCalls.getPropertyCount() ; i++) {
						// An exception from one record ends the loop inside the try, so the
						// returned list keeps only the records added before it.
						CallRegistryItem newItem = getCallRegistryItem(userNumber, (SoapObject) soapCalls.getProperty(i));
						result.add(newItem);
					}
				}
			} catch (Exception exc) {
				Logger.error(LOG_PREFIX, "getCalls: " + exc.getLocalizedMessage());
			}
		}
		return result;
	}

	/**
	 * get the CallRegistryItem filling it from the SOAP response
	 * 
	 * @param userNumber a string containing the SIP private id number
	 * @param soapCall a SoapObject representing the call
	 * @return a Callregistry Item
	 */
	private CallRegistryItem getCallRegistryItem(String userNumber, SoapObject soapCall) {
		// End time is start plus billed duration, e.g. a call at 10:00:00 with billsec 0:02:30
		// ends 150000 ms later.
		long duration = getMillisecondsFromBillsec(soapCall.getPropertyAsString("billsec"));
		long startTs = getTimestampFromDate(soapCall.getPropertyAsString("calldate"));
		long endTs = startTs + duration;
		String src = soapCall.getPropertyAsString("src");
		String dst = soapCall.getPropertyAsString("dst");
		CallRegistryItem newItem = new CallRegistryItem();
		newItem.setStartTime(startTs);
		newItem.setEndTime(endTs);
		// A call whose source is the user's number is outgoing and shows the destination;
		// otherwise the source is shown and zero billed time marks it missed, e.g. user 101, src
		// 205, dst 101, billsec 0:00:00 gives MISSED with number 205.
		if (userNumber.equals(src)) {
			newItem.setNumber(dst);
			newItem.setCallType(CallType.OUTGOING);
		} else {
			newItem.setNumber(src);
			if (duration == 0) {
				newItem.setCallType(CallType.MISSED);
			} else {
				newItem.setCallType(CallType.INCOMING);
			}
		}
		return newItem;
	}

	/**
	 * gets the total length of a billsec in milliseconds
	 * 
	 * @param billsec a textual billsec attribute of a call 
	 * @return a long representing the total amount of milliseconds
	 */
	private long getMillisecondsFromBillsec(String billsec) {
		// Expects hours:minutes:seconds; with fewer than three parts temp[2] throws. Example:
		// 1:02:03 gives 3 + 2·60 + 1·3600 = 3723 s, returned as 3723000 ms.
		String[] temp = billsec.split(":");
		long result = 0;
		result += Utility.parseInt(temp[2], 0);
		result += Utility.parseInt(temp[1], 0) * 60;
		result += Utility.parseInt(temp[0], 0) * 3600;
		return result * 1000;
	}

	/**
	 * gets a timestamp form a string in a specific format coming from web services
	 * 
	 * @param date a string containing a date in a specific format
	 * @return timestamp in milliseconds
	 */
	private long getTimestampFromDate(String date) {
		// A new formatter per call keeps SimpleDateFormat, which is not thread-safe, unshared;
		// parsing uses the device's default time zone, and text that does not fit the pattern
		// gives 0.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		long ms = 0;
		try {
			Date objDate = dateFormatter.parse(date);
			ms = objDate.getTime();
		} catch (ParseException e) {}
		return ms;
	}

	/**
	 * perform the SOAP request an fill the response returning it
	 * 
	 * @param namespace the SOAP namespace
	 * @param url the url of the server
	 * @param webMethod the function called
	 * @param soapAction the action, parameters, return types
	 * @param params the parameters for the webMethod 
	 * @return the response
	 * @throws IOException 
	 * @throws XmlPullParserException 
	 */
	private SoapSerializationEnvelope callSOAPwebService(String namespace, String url, String webMethod, String soapAction, 
			PropertyInfo... params) throws IOException, XmlPullParserException {
		// Properties are added in the order given, which is the order they appear in the request
		// body.
		SoapObject request = new SoapObject(namespace, webMethod);
		if (params != null && params.length > 0) {
			for (PropertyInfo property : params) {
				request.addProperty(property);
			}
		}

		// Every request uses a SOAP 1.1 envelope with ksoap2's dotNet flag set; the reply is
		// parsed into this same envelope, which callers read through getResponse.
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		// The connection timeout is the transport timeout passed to HttpTransportSE for every web
		// service request.
		HttpTransportSE httpTransport = new HttpTransportSE(url, App.CONNECTION_TIMEOUT);
		// Sends the request and fills the envelope with the reply; the declared IOException and
		// XmlPullParserException pass to the calling method's catch block.
		httpTransport.call(soapAction, envelope);

		return envelope;
	}

	/**
	 * Searches address book 1 with filter type 1 for one page of contacts whose surname, given
	 * name or organization match the text.
	 */
	@Override
	public List<Contact> getContacts(String token, String searchFor, int page, int entriesPerPage) {
		// get contacts from the NormeVex server phonebook
		List<Contact> result = new ArrayList<Contact>();
		PropertyInfo tokenProperty = new PropertyInfo();
		tokenProperty.setName("token");
		tokenProperty.setValue(token);
		PropertyInfo filterTypeProperty = new PropertyInfo();
		filterTypeProperty.setName("tipoFiltro");
		filterTypeProperty.setType(Integer.class);
		filterTypeProperty.setValue(1);
		// 1st search params 
		Vector<String> searchItems = new Vector<String>();
		searchItems.add("sn");
		searchItems.add("givenname");
		searchItems.add("o");
		PropertyInfo searchForProperty = new PropertyInfo();
		searchForProperty.setName("searchFor");
		searchForProperty.setValue(searchItems);
		searchForProperty.setType(searchItems.getClass());
		Vector<String> searchValue = new Vector<String>();
		// searchFor must not be null: trim runs before the try block, so a null argument throws to
		// the caller instead of giving an empty list.
		String trimmedSearchFor = searchFor.trim(); 
		searchValue.add(trimmedSearchFor);
		searchValue.add(trimmedSearchFor);
		searchValue.add(trimmedSearchFor);
		PropertyInfo searchValueProperty = new PropertyInfo();
		searchValueProperty.setName("searchValue");
		searchValueProperty.setValue(searchValue);
		searchValueProperty.setType(searchValue.getClass());
		PropertyInfo pageProperty = new PropertyInfo();
		pageProperty.setName("numeroPagina");  
		pageProperty.setType(Integer.class);
		pageProperty.setValue(page);
		PropertyInfo entriesProperty = new PropertyInfo();
		entriesProperty.setName("entriesPerPagina");
		entriesProperty.setType(Integer.class);
		entriesProperty.setValue(entriesPerPage);
		PropertyInfo adrbook = new PropertyInfo();
		adrbook.setName("idRubrica");
		adrbook.setType(Integer.class);
		adrbook.setValue(1);
		try {
			SoapSerializationEnvelope envelope = callSOAPwebService(NAMESPACE, PROTOCOL + pbxAddress + PHONEBOOK_WS, "ldapSearchAllContactsLite", 
					"urn:ldapcontacts#ldapcontactsServer#ldapSearchAllContactsLite", tokenProperty, searchForProperty, searchValueProperty, 
					pageProperty, entriesProperty, filterTypeProperty, adrbook);
			SoapObject soapContactList = (SoapObject) envelope.getResponse();
			// Same page check as getCalls: pagine is the server's page count, and a later page
			// yields no contacts.
			int currentPage = (int) soapContactList.getProperty("pagine");
			if (page <= currentPage) {
				SoapObject soapContacts = (SoapObject) soapContactList.getProperty("entries");
				for (int i = 0 ; i < soapContacts.getPropertyCount() ; i++) {
					SoapObject soapContact = (SoapObject) soapContacts.getProperty(i);
					result.add(bindContact(soapContact));
				}
			}
		} catch (Exception exc) {
			// Any failure, including one inside bindContact, stops the loop, so the list holds
			// only the contacts bound before it.
			Logger.error(LOG_PREFIX, "ldapSearchAllContactsLite: ", exc);
		}
		return result;
	}

	/**
	 * binds field from the PhoneBook SOAP object to a Contact object 
	 * 
	 * @param soapContact the PhoneBook SOAP object 
	 * @return the Contact Object mirroring the contact information in the PhoneBook SOAP object
	 */
	private Contact bindContact(SoapObject soapContact) {
		//Binding name, surname, company, emails and http
		Contact newContact = new Contact();
		newContact.setTitle(soapContact.getPropertySafelyAsString("title"));
		newContact.setName(soapContact.getPropertySafelyAsString("givenname"));
		newContact.setSurname(soapContact.getPropertySafelyAsString("sn"));
		newContact.setCompany(soapContact.getPropertySafelyAsString("o"));
		newContact.addEmail(soapContact.getPropertySafelyAsString("mail"));
		newContact.setHomePageUrl(soapContact.getPropertySafelyAsString("url"));

		//Binding telephone numbers 
		SoapObject vsnumbers = (SoapObject) soapContact.getProperty("vsnumbers");
		for (int j = 0 ; j < vsnumbers.getPropertyCount() ; j++) {
			SoapObject number = (SoapObject) vsnumbers.getProperty(j);
			Contact.PhoneType type = getPhoneListType(number.getPropertySafelyAsString("vsnumtype"));
			if (type != null) {
				// Numbers are appended to the contact's list for that type, so one contact can
				// hold several office or mobile numbers.
				newContact.getPhonesListByType(type).add(number.getPropertySafelyAsString("vsnumber"));
			}
		}
		return newContact;
	}

	/**
	 * returns the PhoneType (contact's phone numbers list) from the corresponding string in the PhoneBook SOAP object
	 * 
	 * @param str the string containing the type of list from the SOAP object
	 * @return PhoneType type of phone numbers list
	 */
	private PhoneType getPhoneListType(String str) {
		// Mapping: TelUfficio and Interno give OFFICE, Cellulare gives MOBILE, any label starting
		// with Fax gives FAX, TelAbitazione and TelAltro give HOME; matching is case-sensitive,
		// and null or any other label gives null.
		if (str == null) {
			return null;
		} else if ("TelUfficio".equals(str) || "Interno".equals(str)) {
			return PhoneType.OFFICE;
		} else if ("Cellulare".equals(str)) {
			return PhoneType.MOBILE;
		} else if (str.startsWith("Fax")) {
			return PhoneType.FAX;
		} else if ("TelAbitazione".equals(str) || "TelAltro".equals(str)) {
			return PhoneType.HOME;
		}
		return null;
	}

	@Override
	public List<String> getExtensionsByUser(String token, String username) {
		// Holds the extension number as text, or stays empty when the lookup returns -1 or any
		// value not above 0.
		List<String> result = new ArrayList<String>(1);
		int userExtension = getUserExtension(token, username);
		if (userExtension > 0) {
			result.add(Integer.toString(userExtension));
		}
		return result;
	}

	/**
	 * get the id of the NormeVex logged user 
	 * 
	 * @param token the token generated after login 
	 * @return id 
	 */
	private int getUserId(String token) {
		PropertyInfo tokenProperty = new PropertyInfo();
		tokenProperty.setName("token");
		tokenProperty.setValue(token);
		// 0 is the fallback when the request fails or the reply is not an Integer; getFaxNumbers
		// sends that value unchanged.
		int userId = 0;
		try {
			SoapSerializationEnvelope envelope = callSOAPwebService(NAMESPACE, PROTOCOL + pbxAddress + USERS_WS, "getUserId", 
					"urn:users#usersServer#getUserId", tokenProperty);
			userId = (int) envelope.getResponse();
		} catch (Exception exc) {
			Logger.error(LOG_PREFIX, "getUserId: " + exc.getLocalizedMessage(), exc);
		}
		return userId;
	}

	/**
	 * Lists the fax-out numbers linked to the current user, reading noNumeroFaxOut from each
	 * entry's faxNumberOutRecord and skipping null or empty values.
	 */
	@Override
	public List<String> getFaxNumbers(String token) {
		// retrieve the list of assigned fax out identifiers
		List<String> faxNumbers = new ArrayList<String>();
		PropertyInfo tokenProperty = new PropertyInfo();
		tokenProperty.setName("token");
		tokenProperty.setValue(token);
		// The service takes a list of user ids; only the current user's id, fetched with an extra
		// request, is sent.
		Vector<Integer> idUsers = new Vector<Integer>();
		idUsers.add(getUserId(token));
		PropertyInfo idUtentiProperty = new PropertyInfo();
		idUtentiProperty.setName("idUtenti");
		idUtentiProperty.setValue(idUsers);
		idUtentiProperty.setType(idUsers.getClass());
		try {
			SoapSerializationEnvelope envelope = callSOAPwebService(NAMESPACE, PROTOCOL + pbxAddress + FAX_WS, "retrieveUserAssociatedFaxNumbersOut", 
					"urn:faxnumberout#faxnumberoutServer#retrieveUserAssociatedFaxNumbersOut", tokenProperty, idUtentiProperty);
			SoapObject faxOutRecordPortionList = (SoapObject) envelope.getResponse();
			for (int i = 0 ; i < faxOutRecordPortionList.getPropertyCount() ; i++) {
				SoapObject userFaxNumbers = (SoapObject) faxOutRecordPortionList.getProperty(i);
				SoapObject faxNumberOutRecordContainer = (SoapObject) userFaxNumbers.getProperty("faxNumberOutRecord");
				String faxNumber = faxNumberOutRecordContainer.getPropertyAsString("noNumeroFaxOut");
				if (faxNumber != null && !faxNumber.isEmpty()) {
					faxNumbers.add(faxNumber);
				}
			}
		} catch (Exception exc) {
			Logger.error(LOG_PREFIX, "getFaxNumbers: " + exc.getLocalizedMessage());
		}
		return faxNumbers;
	}

	/**
	 * Queues a multipart upload to faxupload.php with the PDF as the document part, a generated
	 * configuration as the config part, and the token; the method hands the request to
	 * UploadService and reports no outcome to its caller.
	 */
	@Override
	public void sendFax(String token, String pdfPath, String senderNumber, String notes, List<String> recipientNumbers) {
		// sending fax files to the server by multipart upload
		Context context = AppInitializer.getContext();
		String uploadUrl = PROTOCOL + pbxAddress + "/faxupload.php";
		// The sender name in the configuration comes from the app's current account config, not
		// from a web-service lookup.
		String faxConfFilePath = generateFaxConfigurationFile(context, App.getInstance().getAccountConfig(context).getUsername(), senderNumber, 
				recipientNumbers, notes);
		UploadRequest request = new UploadRequest(context, "Orchestra5Fax", uploadUrl);
		// Both parts share one base name built from the current time in milliseconds, differing
		// only in extension.
		String fileName = "ipcomm_" + System.currentTimeMillis();
		request.addFileToUpload(pdfPath, "document", fileName + ".ps", "application/pdf");
		request.addFileToUpload(faxConfFilePath, "config", fileName + ".txt", "application/text");
		request.addParameter("token", token);
		request.setNotificationConfig(R.drawable.icon_fax, context.getString(org.doubango.ngn.R.string.app_name), 
				context.getString(R.string.sendingFax), context.getString(R.string.faxSent), context.getString(R.string.faxSendError), true);
		try {
			UploadService.startUpload(request);
		} catch (Exception exc) {
			Logger.error(LOG_PREFIX, exc.getLocalizedMessage());
		}
	}

	/**
	 * gets the generated configuration fax file path
	 * 
	 * @param context the context
	 * @param user the username
	 * @param sender the sender fax number
	 * @param recipients the recipient numbers
	 * @param clientNote the note
	 * @return string containing the file path
	 */
	private String generateFaxConfigurationFile(Context context, String user, String sender, List<String> recipients, String clientNote) {
		StringBuilder sb = new StringBuilder();
		// Builds the configuration text, e.g. user u, sender 0612, recipients [100, 200] and note
		// hi give mittente=u;faxout=0612;destinatari=100,200;prior=5; then a line note= and a line
		// hi;
		sb.append("mittente=").append(user).append(";faxout=").append(sender).append(";destinatari=");
		for (String recipient : recipients) {
			sb.append(recipient).append(",");
		}
		// Removes the comma left after the last recipient.
		sb.deleteCharAt(sb.length() - 1);
		sb.append(";prior=5;\nnote=\n").append(clientNote).append(";");
		Logger.info(LOG_PREFIX, sb.toString());
		// openFileOutput writes into getFilesDir, so this path names the file written below; it is
		// returned even when writing fails.
		String fileName = context.getFilesDir() + "/faxconfig.txt";
		FileOutputStream fos = null;
		try {
			// MODE_PRIVATE replaces any existing content, so each fax overwrites the single
			// faxconfig.txt.
			fos = context.openFileOutput("faxconfig.txt", Context.MODE_PRIVATE);
			fos.write(sb.toString().getBytes());
			fos.close();
		} catch (Exception e) {
			Logger.error(LOG_PREFIX, e.getLocalizedMessage(), e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {}
			}
		}
		return fileName;
	}

	/**
	 * Returns false for every call and sends no request.
	 */
	@Override
	public boolean makeCall(String token, String numberToCall, String numberToConnect) {
		// TODO make call not yet implemented
		return false;
	}

}
