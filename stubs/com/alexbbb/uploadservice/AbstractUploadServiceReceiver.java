/* Stand-in for android-upload-service's receiver (not served): turns its broadcasts into calls. */
package com.alexbbb.uploadservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class AbstractUploadServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The library's receiver checks the intent's action first, but this stub does not, so only
		// the filter set in register limits what arrives.
		String id = intent.getStringExtra("id");
		int value = intent.getIntExtra("value", 0);
		switch (intent.getIntExtra(UploadService.STATUS, 0)) {
		case UploadService.STATUS_IN_PROGRESS:
			onProgress(id, value);
			break;
		case UploadService.STATUS_COMPLETED:
			onCompleted(id, value, intent.getStringExtra("message"));
			break;
		case UploadService.STATUS_ERROR:
			onError(id, (Exception) intent.getSerializableExtra("error"));
			break;
		default:
			break;
		}
	}

	public void register(Context context) {
		context.registerReceiver(this, new IntentFilter(UploadService.getActionBroadcast()));
	}

	public void unregister(Context context) {
		context.unregisterReceiver(this);
	}

	public abstract void onProgress(String uploadId, int progress);

	public abstract void onError(String uploadId, Exception exception);

	public abstract void onCompleted(String uploadId, int serverResponseCode, String serverResponseMessage);
}
