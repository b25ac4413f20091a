package com.normevex.softphone.utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import org.apache.http.Header;

public class BugReportServer {
	private static final String SERVER_URL = "http://reports.example/bugreport/report.php";
	private static final String USER_AGENT = "AcmeIPCommunicatorAndroid"; // without space characters!

	private static final int MAX_RETRIES = 3;
	private static final int TIMEOUT = 3 * 1000; // 3 seconds

	/**
	 * Get a configured HTTP client
	 * @param asyncHttpClient selects if the client should be asynchronous or synchronous
	 * @return configured HTTP client
	 */
	private static AsyncHttpClient getHttpClient(boolean asyncHttpClient) {
		AsyncHttpClient httpClient = asyncHttpClient ? new AsyncHttpClient() : new SyncHttpClient();
		httpClient.setMaxRetriesAndTimeout(MAX_RETRIES, TIMEOUT);
		httpClient.setUserAgent(USER_AGENT);
		return httpClient;
	}

	/**
	 * Sends a bug report to the server
	 * @param asynchronousMode selects if the request has to be sent synchronously or asynchronously
	 * @param content the bug report description
	 * @param callback callback triggered from server response
	 */
	public static void sendReport(boolean asynchronousMode, String content, final Callback callback) {
		RequestParams params = new RequestParams();
		params.put("key", "YOUR_REPORT_KEY");
		params.put("app", "IP Communicator Android");
		params.put("content", content);

		AsyncHttpClient httpClient = getHttpClient(asynchronousMode);
		httpClient.post(SERVER_URL, params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				if (response != null && response.length != 0) {
					String strResponse = new String(response);
					int number;
					// An answer that is not a report number (an error page, say) counts as an error.
					try {
						number = Integer.valueOf(strResponse.trim());
					} catch (NumberFormatException e) {
						number = 0;
					}
					if (number > 0) {
						callback.onReportSuccessfullySent();
					}
					else {
						callback.onReportError();
					}
				}
				else {
					callback.onReportError();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				callback.onReportError();
			}
		});
	}

	public interface Callback {
		public abstract void onReportSuccessfullySent();
		public abstract void onReportError();
	}
}
