/*
 * Stand-in for the problem-report server (BugReportServer.SERVER_URL), which cannot be had here:
 * plain HTTP on port 80 of the address that the hosts file gives "reports.example". It keeps each
 * report's form fields in reports (and in target/reports/N.txt) and answers with the report's
 * number; a request without content is refused.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReportServer implements HttpHandler {
	private static ReportServer instance;

	/** Each report that arrived: its form fields. */
	public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private HttpServer server;

	/** Starts the server once for this process (again after stop) and returns it. */
	public static synchronized ReportServer start() throws Exception {
		if (instance == null) {
			instance = new ReportServer();
		}
		if (instance.server == null) {
			instance.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("reports.example"), 80), 16);
			instance.server.createContext("/bugreport/report.php", instance);
			instance.server.start();
		}
		return instance;
	}

	public synchronized void stop() {
		server.stop(0);
		server = null;
	}

	public void handle(HttpExchange exchange) {
		try {
			Map<String, String> fields = new LinkedHashMap<String, String>();
			for (String pair : new String(PbxServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					fields.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
				}
			}
			String content = fields.get("content");
			if (content == null || content.trim().isEmpty()) {
				PbxServer.send(exchange, 400, "text/plain", "no content");
				return;
			}
			int number;
			synchronized (reports) {
				reports.add(fields);
				number = reports.size();
			}
			File folder = new File("target/reports");
			folder.mkdirs();
			Files.write(new File(folder, number + ".txt").toPath(), content.getBytes(StandardCharsets.UTF_8));
			PbxServer.send(exchange, 200, "text/plain", Integer.toString(number));
		} catch (Exception e) {
			PbxServer.send(exchange, 500, "text/plain", String.valueOf(e));
		}
	}
}
