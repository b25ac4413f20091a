/*
 * Collects, in the background, the lines of the device log (logcat -d) that contain any of the
 * filters, and hands the text to the function as param[0]. Where no log can be read the text is
 * empty.
 */
package com.normevex.softphone.asynctask;

import android.app.Activity;
import android.os.AsyncTask;

import com.normevex.softphone.utils.Function;
import com.normevex.softphone.utils.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class LogCollector extends AsyncTask<Void, Void, String> {

	private static final String LOG_PREFIX = "LogCollector";
	private final Function onCollected;
	private final List<String> filters = new ArrayList<String>();

	public LogCollector(Activity context, Function onCollected) {
		this.onCollected = onCollected;
	}

	public void addLogFilter(String filter) {
		filters.add(filter);
	}

	@Override
	protected String doInBackground(Void... params) {
		StringBuilder log = new StringBuilder();
		try {
			Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "time" });
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				for (String filter : filters) {
					if (line.contains(filter)) {
						log.append(line).append('\n');
						break;
					}
				}
			}
			reader.close();
		} catch (Exception e) {
			Logger.error(LOG_PREFIX, "can't read the device log: " + e.getLocalizedMessage());
		}
		return log.toString();
	}

	@Override
	protected void onPostExecute(String log) {
		super.onPostExecute(log);
		onCollected.doSomething(log);
	}
}
