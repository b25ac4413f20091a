/*
 * Stand-in for the PBX's web services, which cannot be had here: the Orchestra 5 SOAP endpoints,
 * the Orchestra NG JSON endpoints, the fax uploads of both and NG's click-and-dial, over HTTPS on
 * port 443 of the address that the hosts file gives "pbx.example". Every answer is computed from
 * pbx-data.json beside this file and the request; the licence booking of both versions always
 * refuses. Faxes that arrive are kept in target/pbx-faxes and in faxes, callbacks in callbacks.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Serves one HTTPS context and routes each request by content type and path: multipart bodies are
 * fax uploads, /lib/webservices/ is SOAP, the root path is the JSON login and /jsondata/extjs/
 * holds the JSON handlers. Both logins go through login, which stores a random token against the
 * matched user in sessions, and every other call must present such a token, so a login has to come
 * first. SOAP requests are parsed into nested maps and lists by read, answered by soapCall and
 * written back by write, while JSON handlers return success/total/data objects. Users, calls and
 * contacts are only read from the loaded data; only sessions, faxes and callbacks grow.
 */
public class PbxServer implements HttpHandler {
	public static final String HOST = "pbx.example";
	/**
	 * Relative to the working directory, as are the keystore and the fax folder, so the process
	 * must start from the folder that holds stubs and target.
	 */
	private static final String DATA = "stubs/server/pbx-data.json";
	private static PbxServer instance;

	/** Each fax that arrived: its form fields, and its files under the names they were sent with. */
	public final List<Map<String, String>> faxes = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** Each click-and-dial request: "number_to_call>number_to_connect". */
	public final List<String> callbacks = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Parsed once in the constructor; its "users", "calls" and "contacts" arrays are what every
	 * handler reads.
	 */
	private final JSONObject data;
	/**
	 * Token to user, filled by login; entries are never removed, so a token stays valid for the
	 * life of the process.
	 */
	private final Map<String, JSONObject> sessions = new ConcurrentHashMap<String, JSONObject>();
	/**
	 * Each fax gets a numbered subfolder here.
	 */
	private final File faxFolder = new File("target/pbx-faxes");

	/**
	 * Loads the data, builds a TLS context from the JKS keystore and starts listening; any failure
	 * propagates, so start throws and instance stays null for the next attempt.
	 */
	private PbxServer() throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(new File(DATA).toPath()), StandardCharsets.UTF_8));
		KeyStore keys = KeyStore.getInstance("JKS");
		keys.load(new FileInputStream("stubs/server/pbx.jks"), "changeit".toCharArray());
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// The key is unlocked with the same password that opened the store.
		keyManagers.init(keys, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		// Null trust managers and random source select the provider's defaults.
		ssl.init(keyManagers.getKeyManagers(), null, null);
		// The number is the backlog of pending connections.
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 443), 16);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this);
		// With no executor set, exchanges are handled one at a time on the thread that start
		// creates.
		server.start();
	}

	/** Starts the server once for this process and returns it. */
	public static synchronized PbxServer start() throws Exception {
		// Synchronized so that concurrent callers share one server instead of both trying to bind
		// port 443.
		if (instance == null) {
			instance = new PbxServer();
		}
		return instance;
	}

	public void handle(HttpExchange exchange) {
		try {
			// The body is read whole before routing, because every branch below needs it.
			byte[] body = readAll(exchange.getRequestBody());
			String path = exchange.getRequestURI().getPath();
			// String.valueOf turns a missing header into "null", so the startsWith check below
			// fails rather than throwing.
			String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			// Content type is checked before path, so a multipart body on any path counts as a fax
			// upload.
			if (type.startsWith("multipart/form-data")) {
				// 9 is the length of "boundary=", so everything after it in the header becomes the
				// boundary.
				receiveFax(exchange, multipart(body, type.substring(type.indexOf("boundary=") + 9)));
			} else if (path.startsWith("/lib/webservices/")) {
				soap(exchange, body);
			} else if (path.equals("/")) {
				ngLogin(exchange, form(body));
			} else if (path.startsWith("/jsondata/extjs/")) {
				Map<String, List<String>> form = form(body);
				// A request without a token field passes null to ConcurrentHashMap.get, which
				// throws and ends in the 500 below.
				JSONObject user = sessions.get(first(form, "token"));
				// 16 is the length of "/jsondata/extjs/", leaving e.g.
				// "userHandler/read_myextensions"; an unknown token still gets HTTP 200 with the
				// refusal in the JSON errcode.
				send(exchange, 200, "application/json",
						user == null ? error(401, "Invalid token") : ng(path.substring(16), form, user));
			} else {
				send(exchange, 404, "text/plain", "Not found");
			}
		} catch (Exception e) {
			send(exchange, 500, "text/plain", String.valueOf(e));
		}
	}

	// ---- users and data -------------------------------------------------------------------

	private JSONObject user(String username, String password) {
		// Drops any @domain, so "name@host" and "name" find the same user; a null password matches
		// any password, which getUserInfo and the NG user lookup rely on.
		String name = username == null ? "" : username.split("@")[0];
		JSONArray users = data.optJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject user = users.optJSONObject(i);
			// The first user in file order that matches wins.
			if (user.optString("username").equals(name) && (password == null || user.optString("password").equals(password))) {
				return user;
			}
		}
		return null;
	}

	private String login(String username, String password) {
		JSONObject user = user(username, password);
		if (user == null) {
			return null;
		}
		// Each successful login makes a fresh token, so one user can hold several live tokens at
		// once.
		String token = UUID.randomUUID().toString();
		sessions.put(token, user);
		return token;
	}

	private List<JSONObject> calls(JSONObject user) {
		List<JSONObject> calls = new ArrayList<JSONObject>();
		JSONArray all = data.optJSONArray("calls");
		for (int i = 0; i < all.length(); i++) {
			// Calls are matched on their "user" field against the username, not the id.
			if (all.optJSONObject(i).optString("user").equals(user.optString("username"))) {
				calls.add(all.optJSONObject(i));
			}
		}
		// Newest first.
		Collections.reverse(calls);
		return calls;
	}

	/**
	 * Pairs each contact field holding phone numbers with the label SOAP answers give as
	 * vsnumtype; this order also orders the numbers in each SOAP entry.
	 */
	private static final String[][] PHONE_FIELDS = { { "telephoneNumber", "TelUfficio" }, { "mobile", "Cellulare" },
			{ "facsimileTelephoneNumber", "Fax" }, { "homePhone", "TelAbitazione" } };

	/** Contacts with, for each term, some field holding it (any case). */
	private List<JSONObject> contacts(List<String> terms) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		JSONArray all = data.optJSONArray("contacts");
		for (int i = 0; i < all.length(); i++) {
			JSONObject contact = all.optJSONObject(i);
			// The searched text is surname, given name, organisation and every phone number,
			// joined by spaces; e.g. terms "ros" and "555" match a contact whose surname holds
			// "Ros" and one of whose numbers holds 555.
			String text = (contact.optString("sn") + " " + contact.optString("givenName") + " " + contact.optString("o"));
			for (String[] field : PHONE_FIELDS) {
				text += " " + contact.optJSONArray(field[0]).join(" ");
			}
			// With no terms, matches stays true and every contact is returned.
			boolean matches = true;
			for (String term : terms) {
				matches &= text.toLowerCase(Locale.ROOT).contains(term.toLowerCase(Locale.ROOT));
			}
			if (matches) {
				found.add(contact);
			}
		}
		return found;
	}

	private static <T> List<T> page(List<T> all, int start, int limit) {
		// Clamps both ends into the list, so a negative start counts as 0 and a start past the end
		// gives an empty list; e.g. 10 items, start 8, limit 5 gives items 8 and 9. A negative
		// limit makes subList throw, and the result is a view of the argument.
		return all.subList(Math.min(Math.max(start, 0), all.size()), Math.min(Math.max(start, 0) + limit, all.size()));
	}

	private static long time(JSONObject call) throws Exception {
		// Parses "start" in the default time zone; a missing or malformed value throws
		// ParseException.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(call.optString("start")).getTime();
	}

	// ---- Orchestra 5: SOAP -----------------------------------------------------------------

	private void soap(HttpExchange exchange, byte[] body) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness getLocalName returns null, and every name lookup below
		// depends on it.
		factory.setNamespaceAware(true);
		Document request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
		// The envelope's first element is taken as the Body and its first element as the
		// operation, whose local name is the method.
		Element call = firstElement(firstElement(request.getDocumentElement()));
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		// Each child element becomes a parameter named by its local name; a repeated name keeps
		// its last value.
		for (Node child = call.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				params.put(child.getLocalName(), read((Element) child));
			}
		}
		String method = call.getLocalName();
		Object result;
		if (method.equals("loginUser")) {
			String token = login((String) params.get("username"), (String) params.get("password"));
			if (token == null) {
				fault(exchange, "Wrong username or password");
				return;
			}
			result = map("token", token);
		} else if (sessions.get(params.get("token")) == null) {
			fault(exchange, "Invalid token");
			return;
		} else {
			result = soapCall(method, params, sessions.get(params.get("token")));
		}
		// soapCall signals refusal with null, e.g. bookLicense becomes the fault "bookLicense
		// refused".
		if (result == null) {
			fault(exchange, method + " refused");
			return;
		}
		// The answer is wrapped in METHODResponse in the ns1 namespace, with the result as its
		// "return" element.
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope"
				+ " xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\">"
				+ "<SOAP-ENV:Body><ns1:" + method + "Response xmlns:ns1=\"http://www.normevex.it/\">");
		write(xml, "return", result);
		xml.append("</ns1:" + method + "Response></SOAP-ENV:Body></SOAP-ENV:Envelope>");
		send(exchange, 200, "text/xml; charset=utf-8", xml.toString());
	}

	/**
	 * me is the caller's session user. Parameters arrive as read shaped them, with every leaf as a
	 * String, hence the parseInt calls and the String.valueOf comparisons.
	 */
	private Object soapCall(String method, Map<String, Object> params, JSONObject me) throws Exception {
		if (method.equals("getUserInfo")) {
			JSONObject user = user((String) params.get("username"), null);
			// An unknown username yields null, which soap turns into a fault.
			return user == null ? null : map("utId", user.optInt("id"), "utExten", user.optInt("extension"));
		} else if (method.equals("getUserId")) {
			// Ignores the parameters and returns the caller's own id.
			return me.optInt("id");
		} else if (method.equals("getPhonesList")) {
			List<Object> phones = new ArrayList<Object>();
			// Only the teExten field of the searchParams struct is used; every user with that
			// extension adds a phone.
			String extension = (String) ((Map<?, ?>) params.get("searchParams")).get("teExten");
			JSONArray users = data.optJSONArray("users");
			for (int i = 0; i < users.length(); i++) {
				if (String.valueOf(users.optJSONObject(i).optInt("extension")).equals(extension)) {
					phones.add(map("teId", users.optJSONObject(i).optInt("phoneId"), "teExten", extension));
				}
			}
			return map("phones", phones);
		} else if (method.equals("getPhoneInfo")) {
			JSONArray users = data.optJSONArray("users");
			for (int i = 0; i < users.length(); i++) {
				JSONObject user = users.optJSONObject(i);
				// The first user whose phoneId matches supplies the answer; no match returns null
				// and so a fault.
				if (String.valueOf(user.optInt("phoneId")).equals(params.get("phoneId"))) {
					return map("teNome", user.optString("name"), "teExten", String.valueOf(user.optInt("extension")),
							"tePassword", user.optString("sipPassword"));
				}
			}
			return null;
		} else if (method.equals("getCalls")) {
			List<JSONObject> all = calls(me);
			int perPage = Integer.parseInt((String) params.get("entriesPerPage"));
			int reqPage = Integer.parseInt((String) params.get("reqPage"));
			List<Object> calls = new ArrayList<Object>();
			String own = String.valueOf(me.optInt("extension"));
			// Pages are 1-based: with entriesPerPage 10 and reqPage 2 the start is 10, giving
			// calls 10 to 19, newest first.
			for (JSONObject call : page(all, (reqPage - 1) * perPage, perPage)) {
				// For an outgoing call the caller's extension is the source and the stored number
				// the destination; incoming calls swap them.
				boolean out = call.optString("direction").equals("out");
				int seconds = call.optInt("seconds");
				calls.add(map("src", out ? own : call.optString("number"), "dst", out ? call.optString("number") : own,
						"calldate", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(time(call)),
						"billsec", String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)));
			}
			// Page count rounds up: 25 calls at 10 per page give 3, no calls give 0.
			return map("pages", (all.size() + perPage - 1) / perPage, "calls", calls);
		} else if (method.equals("ldapSearchAllContactsLite")) {
			List<String> terms = new ArrayList<String>();
			// searchValue is an array whose first item is the query; it is split on spaces, and
			// empty or "*" terms are dropped, so "*" alone lists every contact.
			for (String term : ((String) ((List<?>) params.get("searchValue")).get(0)).trim().split(" +")) {
				if (!term.isEmpty() && !term.equals("*")) {
					terms.add(term);
				}
			}
			List<JSONObject> found = contacts(terms);
			// Same 1-based paging as getCalls, with the page count returned as pagine.
			int perPage = Integer.parseInt((String) params.get("entriesPerPagina"));
			int page = Integer.parseInt((String) params.get("numeroPagina"));
			List<Object> entries = new ArrayList<Object>();
			for (JSONObject contact : page(found, (page - 1) * perPage, perPage)) {
				List<Object> numbers = new ArrayList<Object>();
				for (String[] field : PHONE_FIELDS) {
					JSONArray values = contact.optJSONArray(field[0]);
					for (int i = 0; i < values.length(); i++) {
						// One vsnumbers entry per stored number, labelled by the second element of
						// its PHONE_FIELDS pair.
						numbers.add(map("vsnumtype", field[1], "vsnumber", values.optString(i)));
					}
				}
				entries.add(map("title", contact.optString("title"), "givenname", contact.optString("givenName"),
						"sn", contact.optString("sn"), "o", contact.optString("o"), "mail", contact.optString("mail"),
						"url", contact.optString("labeledURI"), "vsnumbers", numbers));
			}
			return map("pagine", (found.size() + perPage - 1) / perPage, "entries", entries);
		} else if (method.equals("retrieveUserAssociatedFaxNumbersOut")) {
			List<Object> numbers = new ArrayList<Object>();
			JSONArray users = data.optJSONArray("users");
			for (int i = 0; i < users.length(); i++) {
				JSONObject user = users.optJSONObject(i);
				// idUtenti is an array of ids as text; each fax number of a matching user is
				// wrapped in its own struct.
				if (((List<?>) params.get("idUtenti")).contains(String.valueOf(user.optInt("id")))) {
					JSONArray faxNumbers = user.optJSONArray("faxNumbers");
					for (int j = 0; j < faxNumbers.length(); j++) {
						numbers.add(map("faxNumberOutRecord", map("noNumeroFaxOut", faxNumbers.optString(j))));
					}
				}
			}
			// A bare list, so write sends the result as a SOAP array.
			return numbers;
		}
		// bookLicense and anything unknown are refused; keepAlive keeps no licence alive.
		return method.equals("keepAlive") ? Boolean.FALSE : null;
	}

	private static Element firstElement(Node parent) {
		// Skips text and whitespace nodes; gives null when there is no child element.
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				return (Element) child;
			}
		}
		return null;
	}

	/** A leaf as its text, a list of "item" elements as a List, other nested elements as a Map. */
	private static Object read(Element element) {
		Element child = firstElement(element);
		if (child == null) {
			return element.getTextContent();
		}
		// Only the first child's name decides; e.g. <searchValue><item>a b</item></searchValue>
		// reads as the list ["a b"].
		if (child.getLocalName().equals("item")) {
			List<Object> items = new ArrayList<Object>();
			for (Node node = child; node != null; node = node.getNextSibling()) {
				if (node instanceof Element) {
					items.add(read((Element) node));
				}
			}
			return items;
		}
		// A repeated field name keeps its last value.
		Map<String, Object> fields = new LinkedHashMap<String, Object>();
		for (Node node = child; node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				fields.put(node.getLocalName(), read((Element) node));
			}
		}
		return fields;
	}

	/**
	 * Mirrors read: a Map becomes a Struct with one child per entry in map order, a List an array
	 * of item elements, anything else a typed leaf.
	 */
	private static void write(StringBuilder xml, String name, Object value) {
		if (value instanceof Map) {
			xml.append("<" + name + " xsi:type=\"ns1:Struct\">");
			for (Map.Entry<?, ?> field : ((Map<?, ?>) value).entrySet()) {
				write(xml, (String) field.getKey(), field.getValue());
			}
		} else if (value instanceof List) {
			xml.append("<" + name + " xsi:type=\"SOAP-ENC:Array\">");
			for (Object item : (List<?>) value) {
				write(xml, "item", item);
			}
		} else {
			// Integer is written as xsd:int, Boolean as xsd:boolean and anything else as
			// xsd:string; a null is written as the text "null".
			String type = value instanceof Integer ? "int" : value instanceof Boolean ? "boolean" : "string";
			xml.append("<" + name + " xsi:type=\"xsd:" + type + "\">" + escape(String.valueOf(value)));
		}
		xml.append("</" + name + ">");
	}

	private static String escape(String text) {
		// & is replaced first so the entities added afterwards are not escaped again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		// Takes arguments as alternating key and value; the LinkedHashMap keeps their order for
		// write, and an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	private static void fault(HttpExchange exchange, String message) {
		// Every fault is HTTP 500 with faultcode SOAP-ENV:Server and the message as faultstring.
		send(exchange, 500, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
				+ "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Server</faultcode><faultstring>" + escape(message)
				+ "</faultstring></SOAP-ENV:Fault></SOAP-ENV:Body></SOAP-ENV:Envelope>");
	}

	// ---- Orchestra NG: JSON ----------------------------------------------------------------

	private void ngLogin(HttpExchange exchange, Map<String, List<String>> form) throws Exception {
		// Uses the same login as SOAP, so the token also works there.
		String token = login(first(form, "username"), first(form, "password"));
		if (token == null) {
			send(exchange, 401, "application/json", error(401, "Wrong username or password"));
			return;
		}
		// The cookie carries "s:TOKEN" URL-encoded, but the JSON handlers read the token from the
		// form field, not from this cookie.
		exchange.getResponseHeaders().add("Set-Cookie", "Ydin.user-ydin-auth=" + java.net.URLEncoder.encode("s:" + token, "UTF-8") + "; Path=/");
		exchange.getResponseHeaders().add("Set-Cookie", "Ydin.user-ydin-auth-sessionexpiry=" + java.net.URLEncoder.encode("s:300", "UTF-8") + "; Path=/");
		send(exchange, 200, "application/json", new JSONObject().put("success", true).toString());
	}

	private String ng(String handler, Map<String, List<String>> form, JSONObject me) throws Exception {
		JSONArray rows = new JSONArray();
		// start and limit default to 0 and 100, and only read_latest and get_contact page with
		// them.
		int start = Integer.parseInt(first(form, "start", "0"));
		int limit = Integer.parseInt(first(form, "limit", "100"));
		if (handler.equals("userHandler/read_myextensions")) {
			String extension = String.valueOf(me.optInt("extension"));
			// One row, with the extension as both username and alias.
			rows.put(new JSONObject().put("username", extension).put("number_alias", extension).put("password", me.optString("sipPassword")));
		} else if (handler.equals("registryHandler/read_latest")) {
			for (JSONObject call : page(calls(me), start, limit)) {
				boolean out = call.optString("direction").equals("out");
				long begin = time(call);
				rows.put(new JSONObject().put("type", "call").put("number", call.optString("number"))
						.put("status", out ? "out" : call.optInt("seconds") == 0 ? "missed" : "in")
						.put("start_time", begin).put("end_time", begin + call.optInt("seconds") * 1000L));
			}
		} else if (handler.equals("authedPhonebookHandler/get_contact")) {
			List<String> terms = new ArrayList<String>();
			// Only (sn=*TERM*) pieces of the filter count, e.g. "(|(sn=*ros*)(sn=*555*))" yields
			// "ros" and "555", which contacts then requires together; a filter with no such piece
			// lists every contact, and a missing filter makes the matcher throw.
			Matcher term = Pattern.compile("\\(sn=\\*([^*]+)\\*").matcher(first(form, "filter"));
			while (term.find()) {
				terms.add(term.group(1));
			}
			for (JSONObject contact : page(contacts(terms), start, limit)) {
				rows.put(contact);
			}
		} else if (handler.equals("userHandler/unprivileged_read")) {
			// The query is looked up as a username, with the part after @ dropped and no password;
			// no match leaves the data array empty.
			JSONObject user = user(first(form, "query"), null);
			if (user != null) {
				rows.put(new JSONObject().put("id", user.optInt("id")).put("username", user.optString("username")));
			}
		} else if (handler.equals("extensionHandler/unprivileged_read")) {
			// association is a JSON array whose first object's "value" is the user id; each of
			// that user's extensions becomes a row.
			int id = new JSONArray(first(form, "association")).getJSONObject(0).getInt("value");
			JSONArray users = data.optJSONArray("users");
			for (int i = 0; i < users.length(); i++) {
				if (users.optJSONObject(i).optInt("id") == id) {
					JSONArray extensions = users.optJSONObject(i).optJSONArray("extensions");
					for (int j = 0; j < extensions.length(); j++) {
						rows.put(new JSONObject().put("number_alias", extensions.optString(j)));
					}
				}
			}
		} else if (handler.equals("faxnumberHandler/get_numbers_for_user")) {
			JSONArray faxNumbers = me.optJSONArray("faxNumbers");
			for (int i = 0; i < faxNumbers.length(); i++) {
				rows.put(new JSONObject().put("number", faxNumbers.optString(i)));
			}
		} else if (handler.equals("dialerHandler/click_and_dial")) {
			JSONObject request = new JSONArray(first(form, "data")).getJSONObject(0);
			String call = request.optString("number_to_call");
			String connect = request.optString("number_to_connect");
			// The number to call needs at least one digit, *, # or +; the number to connect may be
			// empty but holds only digits and +, so "*21#" with "" passes.
			boolean valid = call.matches("[0-9*#+]+") && connect.matches("[0-9+]*");
			if (valid) {
				callbacks.add(call + ">" + connect);
			}
			// Only valid requests are recorded, and the answer carries result without success or
			// total.
			return new JSONObject().put("result", valid).toString();
		} else {
			// applicenseHandler/create and anything unknown: refused.
			return error(403, "No license available");
		}
		// total counts the rows of this page only, so 250 calls with limit 100 report 100.
		return new JSONObject().put("success", true).put("total", rows.length()).put("data", rows).toString();
	}

	private static String error(int code, String message) {
		// JSONObject.quote adds the quotes and escapes the message.
		return "{\"success\":false,\"errcode\":" + code + ",\"msg\":" + JSONObject.quote(message) + "}";
	}

	private static Map<String, List<String>> form(byte[] body) throws Exception {
		Map<String, List<String>> form = new LinkedHashMap<String, List<String>>();
		// URLDecoder turns + into a space; pairs with no '=' or an empty name are skipped, and
		// repeated names collect their values in order.
		for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				String name = URLDecoder.decode(pair.substring(0, equals), "UTF-8");
				if (!form.containsKey(name)) {
					form.put(name, new ArrayList<String>());
				}
				form.get(name).add(URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static String first(Map<String, List<String>> form, String name, String... otherwise) {
		List<String> values = form.get(name);
		// Gives the first value, else the optional default, else null; e.g. first(form, "limit",
		// "100") gives "100" when limit is absent.
		return values != null ? values.get(0) : otherwise.length > 0 ? otherwise[0] : null;
	}

	// ---- fax uploads -----------------------------------------------------------------------

	/** Parts of a multipart body: "name" to its text, or to "filename" for a file, whose bytes go in files. */
	private static Map<String, List<String>> multipart(byte[] body, String boundary) {
		Map<String, List<String>> parts = new LinkedHashMap<String, List<String>>();
		// ISO-8859-1 maps each byte to one char and back, so uploaded file bytes survive the trip
		// through a String.
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(part);
			// The preamble and the closing "--" piece have no blank line or name, so they are
			// skipped.
			if (split < 0 || !name.find()) {
				continue;
			}
			// Drops the CRLF that precedes the next delimiter.
			String content = part.substring(split + 4, part.length() - 2);
			// A file part is keyed "file:FIELD:FILENAME", e.g. field document with a.pdf gives
			// "file:document:a.pdf"; a text part is keyed by its name.
			String key = name.group(3) != null ? "file:" + name.group(1) + ":" + name.group(3) : name.group(1);
			if (!parts.containsKey(key)) {
				parts.put(key, new ArrayList<String>());
			}
			parts.get(key).add(content);
		}
		return parts;
	}

	private void receiveFax(HttpExchange exchange, Map<String, List<String>> parts) throws Exception {
		// The token is a text part; if there is none, sessions.get receives null, throws, and
		// handle answers 500.
		if (sessions.get(first(parts, "token")) == null) {
			send(exchange, 403, "text/plain", "Invalid token");
			return;
		}
		// Folders are numbered from the count so far, so the first fax goes to folder 1.
		File folder = new File(faxFolder, String.valueOf(faxes.size() + 1));
		folder.mkdirs();
		Map<String, String> fax = new LinkedHashMap<String, String>();
		for (Map.Entry<String, List<String>> part : parts.entrySet()) {
			if (part.getKey().startsWith("file:")) {
				// Limit 3 keeps a file name containing ':' whole.
				String[] names = part.getKey().split(":", 3);
				OutputStream out = new FileOutputStream(new File(folder, names[2]));
				// Only the first upload under a key is written to disk.
				out.write(part.getValue().get(0).getBytes(StandardCharsets.ISO_8859_1));
				out.close();
				// The field name maps to the saved file's path.
				fax.put(names[1], new File(folder, names[2]).getPath());
			} else {
				// Repeated text fields are joined with commas.
				fax.put(part.getKey(), String.join(",", part.getValue()));
			}
		}
		faxes.add(fax);
		send(exchange, 200, "application/json", new JSONObject().put("success", true).toString());
	}

	// ---- plumbing --------------------------------------------------------------------------

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		// Ends at end of stream, when read returns -1.
		while ((read = in.read(buffer)) > 0) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}

	static void send(HttpExchange exchange, int status, String type, String body) {
		try {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", type);
			// A zero length here means chunked encoding to HttpExchange, so an empty body is sent
			// chunked and closed below.
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
		} catch (Exception ignored) {
		} finally {
			// Close runs even after a failed write, which is swallowed above, so the exchange is
			// always released.
			exchange.close();
		}
	}
}
