/* Stand-in for Doubango's NgnApplication (not served): an Application that keeps its context. */
package org.doubango.ngn;

import android.app.Application;
import android.content.Context;

public class NgnApplication extends Application {
	private static NgnApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static Context getContext() {
		return instance;
	}
}
