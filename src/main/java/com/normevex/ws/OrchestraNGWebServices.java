package com.normevex.ws;

import android.content.Context;

import com.alexbbb.uploadservice.UploadRequest;
import com.alexbbb.uploadservice.UploadService;
import com.normevex.softphone.AppInitializer;
import com.normevex.softphone.R;
import com.normevex.softphone.config.SipAccountConfig;
import com.normevex.softphone.params.CallRegistryItem;
import com.normevex.softphone.params.CallRegistryItem.CallType;
import com.normevex.softphone.params.Contact;
import com.normevex.softphone.params.Contact.PhoneType;
import com.normevex.softphone.utils.Logger;
import com.normevex.softphone.utils.Utility;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrchestraNGWebServices implements NormeVexWebServices {
	private static final String PROTOCOL = "https://";
	private static final String LOG_PREFIX = "Orchestra NG WS";
	private static final String LICENSE_WS = "/jsondata/extjs/applicenseHandler/";
	private static final String REGISTRY_WS = "/jsondata/extjs/registryHandler/";
	private static final String PHONEBOOK_WS = "/jsondata/extjs/authedPhonebookHandler/";
	private static final String USER_WS = "/jsondata/extjs/userHandler/";
	private static final String EXT_WS = "/jsondata/extjs/extensionHandler/";
	private static final String SEND_FAX = "/jsondata/extjs/faxHandler/send_fax";
	private static final String FAX_WS = "/jsondata/extjs/faxnumberHandler/";

	/**
	 * Host part of every URL, without scheme; also stored as each SIP account's host.
	 */
	private final String pbxAddress;
	/**
	 * Holds the "data" array from the latest bookLicense reply; null until bookLicense has read
	 * such an array.
	 */
	private JSONArray licenseArray;
	/**
	 * Formats login's request_date in UTC, using the pattern set in the constructor.
	 */
	private final SimpleDateFormat dateFormat;
	/**
	 * Display name of the device's default time zone as it was at construction, sent as
	 * browser_tz; it is not refreshed if the zone changes later.
	 */
	private final String timeZoneName;
	/**
	 * Supplies the string resources for the fax notification and is handed to Contact.setImage for
	 * photos.
	 */
	private final Context context;

	public OrchestraNGWebServices(Context context, String pbxURL) {
		pbxAddress = pbxURL;
		licenseArray = null;
		// Locale.US keeps day and month names in English whatever the device language, and setting
		// the zone to UTC makes the literal 'GMT' suffix accurate.
		dateFormat = new SimpleDateFormat("EEE',' dd MMM yyyy HH:mm:ss 'GMT'",
				Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		timeZoneName = TimeZone.getDefault()
				.getDisplayName(Locale.US);
		this.context = context;
		Logger.debug(LOG_PREFIX, "loaded");
	}

	/**
	 * Posts the credentials to the bare PBX address as a URL-encoded form and treats any HTTP 200
	 * as success, even when the expected cookies are missing; the token then stays empty and the
	 * validity 0. The token and the validity come from two named cookies in the client's cookie
	 * store, each decoded by getValue. A non-200 status, or an exception thrown before a response
	 * arrives, gives failure with an empty token and validity 0.
	 */
	@Override
	public LoginResponse login(String username, String password) {
		String token = "";
		boolean success = false;
		int validity = 0;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("username", username));
			params.add(new BasicNameValuePair("password", password));
			params.add(new BasicNameValuePair("request_date", dateFormat
					.format(new Date())));
			params.add(new BasicNameValuePair("browser_tz", timeZoneName));
			HttpPost post = new HttpPost(PROTOCOL + pbxAddress);
			post.setHeader("Content-Type", "application/x-www-form-urlencoded");
			post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			DefaultHttpClient client = Utility.getNewHttpClient();
			HttpResponse response = client.execute(post);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				success = true;
				List<Cookie> cookies = client.getCookieStore().getCookies();
				for (Cookie cookie : cookies) {
					if ("Ydin.user-ydin-auth".equals(cookie.getName())) {
						token = getValue(cookie);
					} else if ("Ydin.user-ydin-auth-sessionexpiry"
							.equals(cookie.getName())) {
						// 300 is passed to Utility.parseInt alongside the cookie text; if no
						// expiry cookie arrives, validity stays 0.
						validity = Utility.parseInt(getValue(cookie), 300);
					}
				}
			} else {
				Logger.error(LOG_PREFIX,
						"HTTP error while contacting url: "
								+ post.getURI().toString()
								+ ", status code: " + statusCode);
			}
		} catch (Exception exc) {
			Logger.error(LOG_PREFIX,
					"login: " + exc.getLocalizedMessage());
		}
		return new LoginResponse(success, token, validity);
	}

	/**
	 * URL-decodes the cookie value as UTF-8 and drops its first two characters, so a decoded
	 * "xyABC" becomes "ABC". A decoded value shorter than two characters throws
	 * StringIndexOutOfBoundsException, which login's catch logs.
	 */
	private String getValue(Cookie cookie) throws UnsupportedEncodingException {
		return URLDecoder.decode(cookie.getValue(), "UTF-8").substring(2);
	}

	/**
	 * Asks the license handler's create action for one softphone license and returns the "token"
	 * field of the first element of the reply's data array as the license UUID. A non-200 reply, a
	 * missing data array or an empty one all end in the catch, and the method then returns an
	 * empty string.
	 */
	@Override
	public String bookLicense(String token) {
		String licenseUUID = "";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("data",
				"[{\"application\":\"softphonev0\"}]"));
		try {
			JSONObject response = getJSONResponse(PROTOCOL + pbxAddress
					+ LICENSE_WS + "create", params);
			licenseArray = response.getJSONArray("data");
			if (licenseArray != null) {
				licenseUUID = licenseArray.getJSONObject(0).getString("token");
			} else {
				Logger.error(LOG_PREFIX,
						"bookLicense error code: " + response.getInt("errcode")
								+ ", message: " + response.getString("msg"));
			}
		} catch (Exception exc) {
			Logger.error(LOG_PREFIX, "bookLicense: "
					+ exc.getLocalizedMessage());
		}
		return licenseUUID;
	}

	/**
	 * Always reports success and sends no request to the server.
	 */
	@Override
	public boolean keepAliveLicense(String token, String licenseUUID) {
		// not supported
		return true;
	}

	/**
	 * Reads up to 100 of the caller's extensions from the first page and turns each into a SIP
	 * account. The entry's username becomes the private ID and its number_alias the display name.
	 * The realm is the part after "@" in the login username, and the host is the PBX address. A
	 * missing key in any entry throws inside the loop, so the returned list holds only the entries
	 * converted before that point.
	 */
	@Override
	public List<SipAccountConfig> getSipAccount(String token, String username) {
		List<SipAccountConfig> accounts = new ArrayList<SipAccountConfig>();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("limit", "100"));
		params.add(new BasicNameValuePair("start", "0"));
		params.add(new BasicNameValuePair("page", "1"));
		try {
			JSONObject response = getJSONResponse(PROTOCOL + pbxAddress
					+ USER_WS + "read_myextensions", params);
			JSONArray extensions = response.getJSONArray("data");
			if (extensions != null) {
				Logger.debug(LOG_PREFIX,
						"fetched extensions: " + extensions.length());
				for (int i = 0; i < extensions.length(); i++) {
					JSONObject extension = extensions.getJSONObject(i);
					SipAccountConfig sipAccount = new SipAccountConfig();
					sipAccount.setPrivateId(extension.getString("username"));
					sipAccount.setDisplayName(extension
							.getString("number_alias"));
					sipAccount.setPassword(extension.getString("password"));
					sipAccount.setRealm(getRealmFromUsername(username));
					sipAccount.setHost(pbxAddress);
					accounts.add(sipAccount);
				}
			} else {
				Logger.error(LOG_PREFIX,
						"getSipAccount error code: "
								+ response.getInt("errcode") + ", message: "
								+ response.getString("msg"));
			}
		} catch (Exception exc) {
			Logger.error(LOG_PREFIX, "getSipAccount: "
					+ exc.getLocalizedMessage());
		}
		return accounts;
	}

	/**
	 * Returns the text between the first and second "@", so "user@realm" gives "realm" and a name
	 * without "@" gives an empty string. A name ending in "@" splits into a single element and
	 * throws ArrayIndexOutOfBoundsException, which getSipAccount catches.
	 */
	private String getRealmFromUsername(String username) {
		String realm;
		if (username.contains("@")) {
			realm = username.split("@")[1];
		} else {
			realm = "";
		}
		return realm;
	}

	/**
	 * Requests one page of call history sorted by start time, newest first. Pages are numbered
	 * from 1, and start is derived as (page - 1) * entriesPerPage, so page 3 with 20 per page
	 * sends start=40, limit=20. Only entries whose type is "call" are kept, so a page can return
	 * fewer than entriesPerPage items.
	 */
	@Override
	public List<CallRegistryItem> getCalls(String token, String username,
			int page, int entriesPerPage) {
		List<CallRegistryItem> items = new ArrayList<CallRegistryItem>();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("sort", "start_time"));
		params.add(new BasicNameValuePair("dir", "DESC"));
		params.add(new BasicNameValuePair("page", Integer.toString(page)));
		params.add(new BasicNameValuePair("start", Integer
				.toString((page - 1) * entriesPerPage)));
		params.add(new BasicNameValuePair("limit", Integer
				.toString(entriesPerPage)));
		try {
			JSONObject response = getJSONResponse(PROTOCOL + pbxAddress
					+ REGISTRY_WS + "read_latest", params);
			JSONArray calls = response.getJSONArray("data");
			if (calls != null) {
				Logger.debug(LOG_PREFIX, "fetched calls: " + calls.length());
				for (int i = 0; i < calls.length(); i++) {
					JSONObject call = calls.getJSONObject(i);
					if ("call".equals(call.optString("type"))) {
						items.add(bindCall(call));
					}
				}
			} else {
				Logger.error(LOG_PREFIX,
						"getCalls error code: " + response.getInt("errcode")
								+ ", message: " + response.getString("msg"));
			}
		} catch (Exception exc) {
			Logger.error(LOG_PREFIX, "getCalls: "
					+ exc.getLocalizedMessage());
		}
		return items;
	}

	/**
	 * The opt getters never throw on a missing key: an absent status maps to MISSED, absent times
	 * pass 0 to getLocalizedTimestamp, and an absent number becomes an empty string.
	 */
	private CallRegistryItem bindCall(JSONObject call) {
		CallRegistryItem newCallItem = new CallRegistryItem();

		newCallItem.setCallType(getCallType(call.optString("status")));
		newCallItem.setStartTime(getLocalizedTimestamp(call
				.optLong("start_time")));
		newCallItem.setEndTime(getLocalizedTimestamp(call
				.optLong("end_time")));
		newCallItem.setNumber(call.optString("number"));
		return newCallItem;
	}

	private long getLocalizedTimestamp(long utcTimestamp) {
		Calendar calendar = new GregorianCalendar();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(utcTimestamp);
		return calendar.getTimeInMillis();
	}

	/**
	 * Only the exact strings "in" and "out" map to incoming and outgoing; any other status,
	 * including an empty one, counts as missed.
	 */
	private CallType getCallType(String callTypeString) {
		CallType callType;
		if ("in".equals(callTypeString)) {
			callType = CallType.INCOMING;
		} else if ("out".equals(callTypeString)) {
			callType = CallType.OUTGOING;
		} else {
			callType = CallType.MISSED;
		}
		return callType;
	}

	/**
	 * Builds a filter expression from the search text with getSearchFilter, pages the same way as
	 * getCalls, and maps every entry of the data array through bindContact. A non-200 reply leaves
	 * getJSONResponse with empty text, whose JSON parse throws, so the caller gets an empty list
	 * once the error is logged.
	 */
	@Override
	public List<Contact> getContacts(String token, String searchFor, int page,
			int entriesPerPage) {
		List<Contact> contacts = new ArrayList<Contact>();
		String filter = getSearchFilter(searchFor);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("filter", filter));
		params.add(new BasicNameValuePair("phonebooktype", "4"));
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("page", Integer.toString(page)));
		params.add(new BasicNameValuePair("start", Integer
				.toString((page - 1) * entriesPerPage)));
		params.add(new BasicNameValuePair("limit", Integer
				.toString(entriesPerPage)));
		try {
			JSONArray jsonContacts = getJSONResponse(PROTOCOL + pbxAddress
					+ PHONEBOOK_WS + "get_contact", params).getJSONArray("data");
			if (jsonContacts != null) {
				Logger.debug(LOG_PREFIX,
						"Fetched contacts: " + jsonContacts.length());
				for (int i = 0; i < jsonContacts.length(); i++) {
					JSONObject jsonContact = jsonContacts.getJSONObject(i);
					contacts.add(bindContact(jsonContact));
				}
			} else {
				Logger.error(LOG_PREFIX, "getContacts empty data response!");
			}
		} catch (Exception exc) {
			Logger.error(LOG_PREFIX, "Error while fetching contacts!", exc);
		}
		return contacts;
	}

	/**
	 * Null, blank or "*" input yields the filter "sn=*". Any other input turns each
	 * space-separated word into a clause that matches it between wildcards in any of the six
	 * listed attributes. The clauses are joined with " and " inside parentheses, so "ann lee"
	 * gives "((sn=*ann* or ...) and (sn=*lee* or ...))".
	 */
	private String getSearchFilter(String searchFor) {
		StringBuilder filter = new StringBuilder();
		if (searchFor == null || searchFor.trim().isEmpty() || "*".equals(searchFor)) {
			filter.append("sn=*");
		} else {
			String[] terms = searchFor.trim().split(" ");
			filter.append("(");
			for (String term : terms) {
				// Consecutive spaces make split return empty terms, which are skipped here. The
				// trimmed text starts with a non-space, so at least one clause is appended and the
				// five-character delete below always removes a real " and ".
				if (!term.isEmpty()) {
					filter.append(
							("(sn=*[SRC]* or givenName=*[SRC]* or o=*[SRC]*"
									+ " or mobile=*[SRC]* or facsimileTelephoneNumber=*[SRC]*"
									+ " or telephoneNumber=*[SRC]*) and ")
							.replace("[SRC]", term));
				}
			}
			// drop the trailing " and "
			filter.delete(filter.length() - 5, filter.length());
			filter.append(")");
		}
		return filter.toString();
	}

	/**
	 * Copies the directory attributes onto a new Contact with optString, so absent fields become
	 * empty strings.
	 */
	private Contact bindContact(JSONObject jsonContact) {
		Contact newContact = new Contact();
		newContact.setAddress(jsonContact.optString("street"));
		newContact.setCity(jsonContact.optString("l"));
		newContact.setCompany(jsonContact.optString("o"));
		newContact.setCountry(jsonContact.optString("co"));
		// The mail attribute may arrive as JSON array text or as a single address. Text containing
		// "[" is parsed as an array and each non-empty element is added; if that parse fails, no
		// email is added at all. Any other text is added only if it contains "@".
		String jsonEmails = jsonContact.optString("mail");
		if (!jsonEmails.isEmpty() && jsonEmails.contains("[")) {
			try {
				JSONArray emails = new JSONArray(jsonEmails);
				for (int i = 0; i < emails.length(); i++) {
					String mail = emails.optString(i);
					if (mail != null && !mail.isEmpty()) {
						newContact.addEmail(emails.optString(i));
					}
				}
			} catch (Exception e) {
				// ignore
			}
		} else if (!jsonEmails.isEmpty() && jsonEmails.contains("@")) {
			newContact.addEmail(jsonEmails);
		}
		newContact.setHomePageUrl(jsonContact.optString("labeledURI"));
		newContact.setName(jsonContact.optString("givenName"));
		newContact.setNotes(jsonContact.optString("description"));
		newContact.setState(jsonContact.optString("st"));
		newContact.setSurname(jsonContact.optString("sn"));
		newContact.setTitle(jsonContact.optString("title"));
		newContact.setPostalCode(jsonContact.optString("postalCode"));

		// optJSONArray yields null when the attribute is absent or is not an array, and
		// addAllPhonesToContact then adds nothing, so a number stored as a plain string is not
		// picked up.
		JSONArray faxes = jsonContact.optJSONArray("facsimileTelephoneNumber");
		addAllPhonesToContact(newContact, faxes, PhoneType.FAX);
		JSONArray office = jsonContact.optJSONArray("telephoneNumber");
		addAllPhonesToContact(newContact, office, PhoneType.OFFICE);
		JSONArray mobile = jsonContact.optJSONArray("mobile");
		addAllPhonesToContact(newContact, mobile, PhoneType.MOBILE);
		JSONArray home = jsonContact.optJSONArray("homePhone");
		addAllPhonesToContact(newContact, home, PhoneType.HOME);

		// The photo is passed on as the raw string together with the context; nothing is decoded
		// here.
		String jpegData = jsonContact.optString("jpegPhoto");
		if (jpegData != null && !jpegData.isEmpty()) {
			newContact.setImage(context, jpegData);
		}
		return newContact;
	}

	/**
	 * Appends every readable element to the list the contact returns for this type. An element
	 * that cannot be read as a string is logged and skipped, and the remaining elements are still
	 * added.
	 */
	private void addAllPhonesToContact(Contact contact, JSONArray telArray,
			PhoneType phoneType) {
		if (telArray == null || telArray.length() <= 0) {
			// no numbers of this type
			return;
		}
		List<String> phonesList = contact.getPhonesListByType(phoneType);
		for (int i = 0; i < telArray.length(); i++) {
			try {
				phonesList.add(telArray.getString(i));
			} catch (Exception e) {
				Logger.debug(LOG_PREFIX, "Failed to add number of type: "
						+ phoneType + " to contact: " + contact.getName());
			}
		}
	}

	/**
	 * Needs two requests. First, getUsernameId resolves the username to a numeric ID; a
	 * non-positive result (-1 on failure, 0 for a hit without an id) returns an empty list without
	 * a second request. Otherwise the second request asks for up to 2000 extensions associated
	 * with that ID and keeps each non-empty number_alias.
	 */
	@Override
	public List<String> getExtensionsByUser(String token, String username) {
		List<String> list = new ArrayList<String>();
		int userId = getUsernameId(token, username);
		if (userId <= 0) {
			Logger.debug(LOG_PREFIX, "getExtensionsByUser: " + username + " has no ID");
			return list;
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("page", "1"));
		params.add(new BasicNameValuePair("start", "0"));
		params.add(new BasicNameValuePair("limit", "2000"));
		params.add(new BasicNameValuePair("association",
				"[{\"property\":\"user_id\",\"value\":" + userId + "}]"));
		try {
			JSONObject response = getJSONResponse(PROTOCOL + pbxAddress
					+ EXT_WS + "unprivileged_read", params);
			JSONArray json = response.optJSONArray("data");
			if (json != null && json.length() > 0) {
				for (int i = 0; i < json.length(); i++) {
					String extension = json.getJSONObject(i).optString(
							"number_alias");
					if (!extension.isEmpty()) {
						list.add(extension);
					}
				}
			} else {
				Logger.error(LOG_PREFIX, "getExtensionsByUser: " + response.toString());
			}
		} catch (Exception exc) {
			Logger.error(LOG_PREFIX, "getExtensionsByUser: "
					+ exc.getLocalizedMessage());
		}
		return list;
	}

	/**
	 * Fetches up to 2000 entries from get_numbers_for_user in a single page and keeps each
	 * non-empty "number". An absent or empty data array is logged with the full reply and yields
	 * an empty list.
	 */
	@Override
	public List<String> getFaxNumbers(String token) {
		List<String> faxNumbers = new ArrayList<String>();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("page", "1"));
		params.add(new BasicNameValuePair("start", "0"));
		params.add(new BasicNameValuePair("limit", "2000"));
		try {
			JSONObject response = getJSONResponse(PROTOCOL + pbxAddress
					+ FAX_WS + "get_numbers_for_user", params);
			JSONArray json = response.optJSONArray("data");
			if (json != null && json.length() > 0) {
				for (int i = 0; i < json.length(); i++) {
					String number = json.getJSONObject(i).optString(
							"number");
					if (!number.isEmpty()) {
						faxNumbers.add(number);
					}
				}
			} else {
				Logger.error(LOG_PREFIX, "getFaxNumbers: " + response.toString());
			}
		} catch (Exception exc) {
			Logger.error(LOG_PREFIX, "getFaxNumbers: "
					+ exc.getLocalizedMessage());
		}
		return faxNumbers;
	}

	/**
	 * Queues a multipart upload through UploadService, with the PDF as field "document" named
	 * fax.pdf and one "recipients" parameter per number. The method returns no outcome; progress,
	 * success and failure appear in the notification configured below. recipientNumbers must not
	 * be null, because the loop runs outside the try.
	 */
	@Override
	public void sendFax(String token, String pdfPath, String senderNumber,
			String notes, List<String> recipientNumbers) {
		// The request is built with the application context from AppInitializer, while the
		// notification strings come from the context given at construction.
		UploadRequest request = new UploadRequest(AppInitializer.getContext(),
				"OrchestraNGFax", PROTOCOL + pbxAddress + SEND_FAX);
		request.addFileToUpload(pdfPath, "document", "fax.pdf",
				"application/pdf");
		request.addParameter("token", token);
		request.addParameter("sender", senderNumber);
		request.addParameter("note", notes);
		request.addParameter("sendTo", "singleNumbers");
		request.addParameter("priority", "1");
		for (String number : recipientNumbers) {
			request.addParameter("recipients", number);
		}
		request.setNotificationConfig(R.drawable.icon_fax,
				context.getString(org.doubango.ngn.R.string.app_name),
				context.getString(R.string.sendingFax),
				context.getString(R.string.faxSent),
				context.getString(R.string.faxSendError), true);
		try {
			UploadService.startUpload(request);
		} catch (Exception e) {
			Logger.error(LOG_PREFIX, e.getLocalizedMessage());
		}
	}
	
	/**
	 * Asks the dialer's click_and_dial action to place a call and sends number_to_connect only
	 * when it is non-empty. The answer is the reply's boolean "result"; a missing field, a non-200
	 * reply or any other exception gives false.
	 */
	@Override
	public boolean makeCall(String token, String numberToCall, String numberToConnect) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("token", token));
		if (numberToConnect == null || numberToConnect.isEmpty()) {
			// JSONObject.quote wraps each number in quotes and escapes it, so the data parameter
			// stays valid JSON whatever characters the number holds.
			params.add(new BasicNameValuePair("data", "[{\"number_to_call\":"+ JSONObject.quote(numberToCall) + "}]"));
		} else {
			params.add(new BasicNameValuePair("data", "[{\"number_to_call\":"+ JSONObject.quote(numberToCall) + ",\"number_to_connect\":"+ JSONObject.quote(numberToConnect) +"}]"));
		}
		boolean result = false;
		try {
			result = getJSONResponse(PROTOCOL + pbxAddress
					+ "/jsondata/extjs/dialerHandler/click_and_dial", params).getBoolean("result");
			if (!result) {
				Logger.error(LOG_PREFIX, "makeCall failed to call " + numberToCall);
			}
		} catch (Exception exc) {
			Logger.error(LOG_PREFIX, "makeCall error: ", exc);
		}
		return result;
	}

	/**
	 * Searches users with the username as the query and a limit of 1, and returns the "id" of the
	 * first hit. An empty data array makes getJSONObject(0) throw, giving -1; a hit without a
	 * numeric id gives 0.
	 */
	private int getUsernameId(String token, String username) {
		int id = -1;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("query", username));
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("page", "1"));
		params.add(new BasicNameValuePair("start", "0"));
		params.add(new BasicNameValuePair("limit", "1"));
		try {
			JSONArray json = getJSONResponse(PROTOCOL + pbxAddress + USER_WS
					+ "unprivileged_read", params).getJSONArray("data");
			if (json != null) {
				id = json.getJSONObject(0).optInt("id");
			}
		} catch (Exception exc) {
			Logger.error(LOG_PREFIX, "getUsernameId: "
					+ exc.getLocalizedMessage());
		}
		return id;
	}

	/**
	 * Posts the parameters as a UTF-8 URL-encoded form with a new client and joins the body lines
	 * without separators. A non-200 status or a transport exception is logged and leaves the text
	 * empty, so the final JSONObject constructor throws JSONException to the caller; every caller
	 * here catches it and returns its default.
	 */
	private JSONObject getJSONResponse(String url, List<NameValuePair> params)
			throws JSONException, UnsupportedEncodingException {
		HttpPost post = new HttpPost(url);
		post.setHeader("Content-Type", "application/x-www-form-urlencoded");
		post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
		HttpClient client = Utility.getNewHttpClient();
		StringBuilder output = new StringBuilder();
		try {
			HttpResponse response = client.execute(post);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) {
					output.append(line);
				}
			} else {
				Logger.error(LOG_PREFIX,
						"HTTP error while contacting url: "
								+ post.getURI().toString()
								+ ", status code is: " + statusCode);
			}
		} catch (Exception exc) {
			Logger.error(
					LOG_PREFIX,
					"Exception while contacting url: "
							+ post.getURI().toString() + "\n"
							+ exc.getMessage(), exc);
		} finally {
			// Shutting down the connection manager in finally closes this client's connections
			// whether or not the body was read or an exception occurred; the client is never
			// reused.
			client.getConnectionManager().shutdown();
		}
		return new JSONObject(output.toString());
	}

}
