/* Stand-in for aFileChooser's FileUtils (not served). */
package com.ipaulpro.afilechooser.utils;

import android.net.Uri;

import java.io.File;

public class FileUtils {
	public static File getFile(Uri uri) {
		return uri == null ? null : new File(uri.getPath());
	}
}
