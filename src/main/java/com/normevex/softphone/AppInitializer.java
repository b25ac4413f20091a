/*
 * Runs once when the application process starts, configuring the App singleton, enabling the
 * network and GSM call monitors, starting the notification icon service and launching asynchronous
 * initialization tasks.
 */
package com.normevex.softphone;

import android.os.StrictMode;

import com.alexbbb.uploadservice.UploadService;
import com.normevex.softphone.asynctask.InitializeAcra;
import com.normevex.softphone.asynctask.InitializeApplication;
import com.normevex.softphone.utils.DoubangoCodecs;

import org.acra.annotation.ReportsCrashes;
import org.doubango.ngn.NgnApplication;

@ReportsCrashes(formKey = "")
public class AppInitializer extends NgnApplication {
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Permits every operation on the main thread, so disk or network work done there raises no
		// strict-mode violation.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		
		App app = App.getInstance();
		app.setNetworkStatusMonitor(this, true);
		app.addAppIconInNotificationCenter(this);
		new InitializeAcra().execute(this);
		new InitializeApplication().execute(this);
		App.getInstance().setGSMCallReceiverEnabled(true);
		
		// Initializes the Doubango codecs
		new DoubangoCodecs();
		
		UploadService.NAMESPACE = "com.normevex.softphone";
	}
	
}
