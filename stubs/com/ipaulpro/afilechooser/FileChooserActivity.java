/*
 * Stand-in for aFileChooser's FileChooserActivity (not served): lists the folder given as "path"
 * (else external storage), with only files ending in "allowedFileExtension" if given; a folder is
 * walked into, a file is returned as the result's Uri.
 */
package com.ipaulpro.afilechooser;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileChooserActivity extends ListActivity {
	private File folder;
	private final List<File> files = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String path = getIntent().getStringExtra("path");
		show(path != null ? new File(path) : Environment.getExternalStorageDirectory());
	}

	private void show(File newFolder) {
		folder = newFolder;
		setTitle(folder.getAbsolutePath());
		String extension = getIntent().getStringExtra("allowedFileExtension");
		files.clear();
		File[] listed = folder.listFiles();
		if (listed != null) {
			Arrays.sort(listed);
			for (File file : listed) {
				if (file.isDirectory() || extension == null || file.getName().toLowerCase().endsWith("." + extension)) {
					files.add(file);
				}
			}
		}
		List<String> names = new ArrayList<String>();
		for (File file : files) {
			names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		File file = files.get(position);
		if (file.isDirectory()) {
			show(file);
		} else {
			setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
			finish();
		}
	}
}
