/*
 * Static wrappers over android.util.Log that write every message under one fixed tag and put the
 * caller's tag in front, so debug("X", "hi") logs "X: hi" at debug level. Each level has a second
 * form that also passes a throwable to be logged with its stack trace.
 */
package com.normevex.softphone.utils;

import android.util.Log;

public final class Logger {

	public static void debug(String tag, String message) {
		Log.d("IP Communicator", tag + ": " + message);
	}

	public static void debug(String tag, String message, Throwable throwable) {
		Log.d("IP Communicator", tag + ": " + message, throwable);
	}

	public static void warn(String tag, String message) {
		Log.w("IP Communicator", tag + ": " + message);
	}

	public static void warn(String tag, String message, Throwable throwable) {
		Log.w("IP Communicator", tag + ": " + message, throwable);
	}

	public static void info(String tag, String message) {
		Log.i("IP Communicator", tag + ": " + message);
	}

	public static void info(String tag, String message, Throwable throwable) {
		Log.i("IP Communicator", tag + ": " + message, throwable);
	}

	public static void error(String tag, String message) {
		Log.e("IP Communicator", tag + ": " + message);
	}

	public static void error(String tag, String message, Throwable throwable) {
		Log.e("IP Communicator", tag + ": " + message, throwable);
	}
}
