/*
 * Tests the app's problem and crash reports against a local ReportServer. Setup starts the server
 * and a new process, installs an empty default uncaught-exception handler, clears ACRA's stored
 * Application by reflection, runs InitializeAcra and settles. Problem-report tests open
 * InfoActivity, click send, then poll until the dialog leaves the "sending" message. The crash
 * test throws on a thread and polls the server's recorded reports instead. Before each action, a
 * test takes the count of reports so far, so that reportContaining only matches reports that
 * action sent.
 */
package com.normevex.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.normevex.softphone.asynctask.InitializeAcra;

import org.acra.ACRA;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;

import server.ReportServer;

/** J28 (problem report) and J29 (crash report). */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

	private Application app;
	private ReportServer server;

	@Before
	public void start() throws Exception {
		server = ReportServer.start();
		app = Host.newProcess();
		// ACRA keeps the first Application it was given; this test's process starts it afresh, over
		// the default handler that Android's runtime would have.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			// The empty body drops any error handed to it.
			public void uncaughtException(Thread thread, Throwable error) {
			}
		});
		// The field is static, which is why null is passed as the instance when it is set.
		Field acraApplication = ACRA.class.getDeclaredField("mApplication");
		acraApplication.setAccessible(true);
		acraApplication.set(null, null);
		new InitializeAcra().execute(app);
		// Settling lets the InitializeAcra task finish before any test body runs.
		Host.settle();
	}

	/**
	 * Polls at most 200 times, 50 ms apart (about 10 s), running main-thread posts each round,
	 * while the latest dialog still shows sendingReport. It returns on the first change or when
	 * time runs out, without failing itself; the caller's assertion reports a timeout.
	 */
	private void waitForAnswer(InfoActivity info) throws Exception {
		String sending = app.getString(R.string.sendingReport);
		for (int i = 0; i < 200 && sending.equals(CallsTest.latestDialogMessage()); i++) {
			Thread.sleep(50);
			Host.runOnMain();
		}
	}

	@Test
	public void problemReportReachesTheServer() throws Exception {
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
		assertEquals(app.getString(R.string.version) + ": 1.0 build 1",
				((TextView) info.findViewById(R.id.infoAppVersion)).getText().toString());
		assertFalse(((TextView) info.findViewById(R.id.deviceInfoText)).getText().toString().isEmpty());
		// The count is taken before the click, so reportContaining looks only at reports that
		// arrive after it.
		int before = server.reports.size();
		info.findViewById(R.id.sendReportButton).performClick();
		Host.settle();
		waitForAnswer(info);
		assertEquals(app.getString(R.string.reportSent), CallsTest.latestDialogMessage());
		// After a sent report the button is left disabled; after a failure (see
		// sendAndExpectReportNotSent) it is enabled again.
		assertFalse(info.findViewById(R.id.sendReportButton).isEnabled());
		String content = reportContaining("IP Communicator version: 1.0 build 1\n\nDEVICE INFO:\n", before);
		assertTrue(content, content.startsWith("IP Communicator version: 1.0 build 1\n\nDEVICE INFO:\n"));
		assertTrue(content, content.contains("\n\nLOG:\n"));
	}

	@Test
	public void unreachableOrFailingServerGivesReportNotSent() throws Exception {
		// With the server stopped, the first send cannot reach it and must end in reportNotSent.
		server.stop();
		HttpServer errorPage = null;
		try {
			sendAndExpectReportNotSent();
			// A server that answers with an error page instead of a report number.
			errorPage = HttpServer.create(new InetSocketAddress(InetAddress.getByName("reports.example"), 80), 1);
			// This server listens on reports.example port 80 and answers 200 with an HTML page.
			// reportNotSent is still expected, so the app judges success by the answer's body, not
			// only by the status code.
			errorPage.createContext("/", new HttpHandler() {
				public void handle(HttpExchange exchange) throws java.io.IOException {
					byte[] page = "<html><body>Internal error</body></html>\n".getBytes("UTF-8");
					exchange.sendResponseHeaders(200, page.length);
					exchange.getResponseBody().write(page);
					exchange.close();
				}
			});
			errorPage.start();
			sendAndExpectReportNotSent();
		} finally {
			if (errorPage != null) {
				errorPage.stop(0);
			}
			// The report server is started again whether or not the checks above passed.
			ReportServer.start();
		}
	}

	private void sendAndExpectReportNotSent() throws Exception {
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
		info.findViewById(R.id.sendReportButton).performClick();
		Host.settle();
		waitForAnswer(info);
		assertEquals(app.getString(R.string.reportNotSent), CallsTest.latestDialogMessage());
		assertTrue(info.findViewById(R.id.sendReportButton).isEnabled());
	}

	@Test
	public void uncaughtCrashIsSentByTheAppsSender() throws Exception {
		int before = server.reports.size();
		Thread crashing = new Thread(new Runnable() {
			public void run() {
				throw new IllegalStateException("crash for the report");
			}
		});
		// At this point the default handler is the one in place after InitializeAcra, and it is
		// set on the thread explicitly.
		crashing.setUncaughtExceptionHandler(Thread.getDefaultUncaughtExceptionHandler());
		crashing.start();
		crashing.join();
		// The crash report is sent asynchronously, so the loop polls for up to 600 × 50 ms (30 s)
		// for a report holding the message.
		for (int i = 0; i < 600 && reportContaining("crash for the report", before) == null; i++) {
			Thread.sleep(50);
		}
		assertTrue(reportContaining("crash for the report", before).contains("IllegalStateException"));
	}

	/** The first report since the given count whose content holds the text, or null. */
	private String reportContaining(String text, int since) {
		// The subList view is read only while the list's lock is held; since must not exceed the
		// current size.
		synchronized (server.reports) {
			for (Map<String, String> report : server.reports.subList(since, server.reports.size())) {
				if (report.get("content").contains(text)) {
					return report.get("content");
				}
			}
		}
		return null;
	}
}
