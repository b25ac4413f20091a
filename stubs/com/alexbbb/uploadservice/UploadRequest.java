/* Stand-in for android-upload-service's UploadRequest (not served): what one multipart upload sends. */
package com.alexbbb.uploadservice;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class UploadRequest {
	final Context context;
	final String uploadId;
	final String url;
	final List<String[]> files = new ArrayList<String[]>();
	final List<String[]> parameters = new ArrayList<String[]>();
	int notificationIcon;
	String notificationTitle;
	String notificationMessage;
	String completedMessage;
	String errorMessage;
	boolean autoClearOnSuccess;

	public UploadRequest(Context context, String uploadId, String url) {
		this.context = context;
		this.uploadId = uploadId;
		this.url = url;
	}

	public void addFileToUpload(String path, String parameterName, String fileName, String contentType) {
		files.add(new String[] { path, parameterName, fileName, contentType });
	}

	public void addParameter(String name, String value) {
		parameters.add(new String[] { name, value });
	}

	public void setNotificationConfig(int iconResourceID, String title, String message, String completed,
			String error, boolean autoClearOnSuccess) {
		this.notificationIcon = iconResourceID;
		this.notificationTitle = title;
		this.notificationMessage = message;
		this.completedMessage = completed;
		this.errorMessage = error;
		this.autoClearOnSuccess = autoClearOnSuccess;
	}
}
