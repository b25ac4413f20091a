/*
 * Stand-in for android-upload-service's UploadService (not served): sends the multipart POST on a
 * background thread, shows the configured notification texts and broadcasts progress and the
 * result under NAMESPACE.
 */
package com.alexbbb.uploadservice;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UploadService {
	public static String NAMESPACE = "com.alexbbb";
	static final String STATUS = "status";
	static final int STATUS_IN_PROGRESS = 1;
	static final int STATUS_COMPLETED = 2;
	static final int STATUS_ERROR = 3;
	private static final int NOTIFICATION_ID = 1234;
	private static final String BOUNDARY = "-------UploadServiceBoundary";

	static String getActionBroadcast() {
		return NAMESPACE + ".uploadservice.broadcast.status";
	}

	/**
	 * This stub runs the upload on a plain new thread; the library runs it in an Android service
	 * started by an intent.
	 */
	public static void startUpload(final UploadRequest request) {
		new Thread(new Runnable() {
			public void run() {
				upload(request);
			}
		}).start();
	}

	private static void upload(UploadRequest request) {
		notify(request, request.notificationMessage, true);
		broadcast(request, STATUS_IN_PROGRESS, 0, null, null);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			OutputStream out = connection.getOutputStream();
			for (String[] parameter : request.parameters) {
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + parameter[0]
						+ "\"\r\n\r\n" + parameter[1] + "\r\n").getBytes("UTF-8"));
			}
			for (String[] file : request.files) {
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + file[1]
						+ "\"; filename=\"" + file[2] + "\"\r\nContent-Type: " + file[3] + "\r\n\r\n").getBytes("UTF-8"));
				InputStream in = new FileInputStream(file[0]);
				copy(in, out);
				in.close();
				out.write("\r\n".getBytes("UTF-8"));
			}
			out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			out.close();
			int code = connection.getResponseCode();
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			if (in != null) {
				copy(in, answer);
				in.close();
			}
			broadcast(request, STATUS_IN_PROGRESS, 100, null, null);
			broadcast(request, STATUS_COMPLETED, code, answer.toString("UTF-8"), null);
			notify(request, request.completedMessage, false);
		} catch (Exception e) {
			broadcast(request, STATUS_ERROR, 0, null, e);
			notify(request, request.errorMessage, false);
		}
	}

	private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) > 0) {
			out.write(buffer, 0, read);
		}
	}

	private static void broadcast(UploadRequest request, int status, int value, String message, Exception error) {
		Intent intent = new Intent(getActionBroadcast());
		intent.putExtra("id", request.uploadId);
		intent.putExtra(STATUS, status);
		intent.putExtra("value", value);
		intent.putExtra("message", message);
		intent.putExtra("error", error);
		request.context.sendBroadcast(intent);
	}

	private static void notify(UploadRequest request, String text, boolean ongoing) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(request.context)
				.setSmallIcon(request.notificationIcon).setContentTitle(request.notificationTitle)
				.setContentText(text).setOngoing(ongoing);
		NotificationManager manager = (NotificationManager) request.context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(NOTIFICATION_ID, builder.build());
	}
}
