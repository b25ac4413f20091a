/*
 * Shows the app version and device details and lets the user send a problem report. The report
 * button runs LogCollector with a set of tag filters. Its callback casts its first parameter to
 * String and passes it, together with the button, to SendUserBugReport.
 */
package com.normevex.softphone;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.normevex.softphone.asynctask.LogCollector;
import com.normevex.softphone.asynctask.SendUserBugReport;
import com.normevex.softphone.utils.Function;
import com.normevex.softphone.utils.Utility;

public class InfoActivity extends BaseActivity {
	private TextView appVersion;
	private TextView deviceInfo;
	private Button reportProblem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.info);

        appVersion = (TextView) findViewById(R.id.infoAppVersion);
        // The version appears as the localized version label, a colon and the value from
        // App.getVersion.
        appVersion.setText(getString(R.string.version) + ": " + App.getVersion(this));
        deviceInfo = (TextView) findViewById(R.id.deviceInfoText);
        deviceInfo.setText(Utility.getDeviceInfo());
        reportProblem = (Button) findViewById(R.id.sendReportButton);
        reportProblem.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		App.getInstance().hapticVibration(InfoActivity.this);
            	onSendReport();
            }
        });
    }
	
	/**
	 * These menu overrides add no items and report every selection as handled.
	 */
	@Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
    	super.onOptionsItemSelected(item);

        return true;
    }
    
    private void onSendReport() {
    	App.getInstance().hapticVibration(this);
    	LogCollector logCollector = new LogCollector(this, new Function() {
			@Override
			public void doSomething(Object... param) {
				new SendUserBugReport(InfoActivity.this, reportProblem, (String)param[0]).execute();				
	    		}
	    });
    	// All filters are added before execute() is called.
    	logCollector.addLogFilter("IP Communicator");
    	logCollector.addLogFilter("org.doubango");
    	logCollector.addLogFilter("System.out");
    	logCollector.addLogFilter("System.err");
    	logCollector.addLogFilter("ACRA");
    	logCollector.execute();
    }

}
