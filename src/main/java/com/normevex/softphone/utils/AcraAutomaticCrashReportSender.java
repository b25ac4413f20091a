package com.normevex.softphone.utils;

import java.util.Map;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

/**
* Sends a bug report when a crash is triggered.
* Disclaimer: everything here is sent using HTTP POST, no data is sent using HTTPS*/

public class AcraAutomaticCrashReportSender implements ReportSender {
    private static final String LOG_TAG = "AcraAutomaticCrashReportSender";

	@Override
	public void send(CrashReportData report) throws ReportSenderException {
		Logger.error(LOG_TAG, "Report sender triggered");

    	StringBuilder content = new StringBuilder();
    	for (Map.Entry<ReportField, String> entry : report.entrySet()) {
    		content.append(entry.getKey()).append("\n").append(entry.getValue()).append("\n");
    	}

		// ACRA calls this on its own worker thread, which has no looper: the report goes synchronously.
		final boolean[] sent = {false};
		BugReportServer.sendReport(false, content.toString(), new BugReportServer.Callback() {

			@Override
			public void onReportSuccessfullySent() {
				sent[0] = true;
				Logger.info(LOG_TAG, "Bug report successfully sent");
			}

			@Override
			public void onReportError() {
				Logger.error(LOG_TAG, "Error while sending bug report");
			}
		});
		// ACRA keeps a report that was not sent and tries it again.
		if (!sent[0])
			throw new ReportSenderException("Error while sending bug report");
	}

}
