/*
 * Builds and sends a fax. The user picks a PDF through a file chooser, adds fax numbers through a
 * dialog or a picker result, and chooses a sender number from a spinner that LoadFaxNumbers fills.
 * The file, the sender, the notes and the recipients then go to the web-services sendFax call.
 * Recipients live in three structures kept in step: the recipients list that is sent, the rows in
 * faxLayout, and recipientsViews, which maps each number to its row. Every new number passes
 * through onNewRecipientAddedCallback and onNewRecipient, which reject duplicates, and
 * uploadReceiver turns upload events into toasts.
 */
package com.normevex.softphone;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.alexbbb.uploadservice.AbstractUploadServiceReceiver;
import com.ipaulpro.afilechooser.FileChooserActivity;
import com.ipaulpro.afilechooser.utils.FileUtils;
import com.normevex.softphone.asynctask.LoadFaxNumbers;
import com.normevex.softphone.dialogs.AddRecipientOptionsDialog;
import com.normevex.softphone.utils.Function;
import com.normevex.softphone.utils.Logger;
import com.normevex.softphone.utils.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FaxActivity extends BaseActivity {
	private static final String LOG_PREFIX = "FaxActivity";

	/**
	 * Request code that lets onActivityResult tell the file-chooser result apart from the other
	 * result it handles.
	 */
	public static final int FILE_CHOOSER = 1267;

	private File selectedFile;
	/**
	 * Fax numbers in insertion order; onSendFax sends this list and checks it for emptiness, not
	 * the rows on screen.
	 */
	private List<String> recipients;
	/**
	 * Maps each number to its inflated row so removeRecipient can find the row to detach.
	 */
	private Map<String, View> recipientsViews;
	private Spinner sender;
	private LinearLayout faxLayout;
	private Button selectPdf;
	private TextView selectedFileName;
	private EditText notes;
	/**
	 * Single entry point for new recipients, shared by the add dialog and onActivityResult:
	 * param[0] is the number and the optional param[1] is the name.
	 */
	private Function onNewRecipientAddedCallback;
	private ProgressBar progress;
	private ImageView addRecipient;
	/**
	 * Only turns upload events into log lines and toasts; it keeps no state and retries nothing.
	 */
	private final AbstractUploadServiceReceiver uploadReceiver = new AbstractUploadServiceReceiver() {
		@Override
		public void onProgress(String uploadId, int progress) {
			//Nothing
		}
		
		@Override
		public void onError(String uploadId, Exception exception) {
			Logger.error(LOG_PREFIX, "Error in upload with ID: " + uploadId + ". " + exception.getLocalizedMessage(), exception);
			Toast.makeText(FaxActivity.this, 
					FaxActivity.this.getString(R.string.faxSendError), 
					Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public void onCompleted(String uploadId, int serverResponseCode, String serverResponseMessage) {
			Logger.info(LOG_PREFIX, "Upload with ID " + uploadId + " has been completed with HTTP " + serverResponseCode 
					+ ". Response from server: " + serverResponseMessage);
			Toast.makeText(FaxActivity.this, 
					FaxActivity.this.getString(R.string.faxSent), 
					Toast.LENGTH_SHORT).show();
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fax);
		recipients = new ArrayList<String>();
		recipientsViews = new HashMap<String, View>();
		onNewRecipientAddedCallback = new Function() {
			@Override
			public void doSomething(Object... param) {
				String name = "";
				// With only a number, name stays empty and the row shows the unknownCaller label
				// instead.
				if (param.length >= 2) {
					name = (String)param[1];
				}
				FaxActivity.this.onNewRecipient((String)param[0], name);
			}
		};
		faxLayout = (LinearLayout) findViewById(R.id.faxLayout);

		selectedFile = null;
		selectedFileName = (TextView) findViewById(R.id.selectedFileName);
		selectPdf = (Button) findViewById(R.id.selectPdf);
		notes = (EditText) findViewById(R.id.notes);
		sender = (Spinner) findViewById(R.id.senderNumber);
		addRecipient = (ImageView) findViewById(R.id.addRecipient);
		progress = (ProgressBar) findViewById(R.id.progress);

		// The progress bar stays visible until LoadFaxNumbers calls back; the callback ignores its
		// parameters.
		new LoadFaxNumbers(this, sender, 
				new Function(){
					@Override
					public void doSomething(Object... param) {
						progress.setVisibility(View.GONE);
					}}).execute();

		registerUIlisteners();
	}
	
	private void registerUIlisteners() {
		selectPdf.setOnClickListener(new View.OnClickListener() {
			public void onClick(View button) {
				App.getInstance().hapticVibration(FaxActivity.this);
				onSelectPdfClick();
			}
		});
		
		addRecipient.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				App.getInstance().hapticVibration(FaxActivity.this);
				AddRecipientOptionsDialog addRecipientDialog = new AddRecipientOptionsDialog(FaxActivity.this, onNewRecipientAddedCallback);
				addRecipientDialog.show();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		App.getInstance().updateLastOpenedActivity(this);
		// Registered here and unregistered in onPause, so result toasts appear only while this
		// screen is in the foreground.
		uploadReceiver.register(this);
		// Re-applies the chosen file's name whenever the screen resumes, so the label matches
		// selectedFile.
		if (selectedFile != null) {
			selectedFileName.setText(selectedFile.getName());
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		uploadReceiver.unregister(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.fax, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Every item is reported as handled, but only action_send_fax has an effect here.
		super.onOptionsItemSelected(item);

		final int id = item.getItemId();
		if (id == R.id.action_send_fax) {
			App.getInstance().hapticVibration(this);
			onSendFax();
		}
		return true;
	}
	
	private void onSelectPdfClick() {
		Intent intent = new Intent(FaxActivity.this, FileChooserActivity.class);
		intent.putExtra("allowedFileExtension", "pdf");
		startActivityForResult(intent, FILE_CHOOSER);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case FILE_CHOOSER:
				if (resultCode == RESULT_OK) {
					Uri uri = data.getData();
		        	// FileUtils turns the returned Uri into a File; once it is set, selectedFile
		        	// passes onSendFax's first check, and its absolute path is what gets sent.
		        	selectedFile = FileUtils.getFile(uri);
					selectedFileName.setText(selectedFile.getName());
					}
	 			break;
	 		case SearchTelephoneActivity.SEARCH_TELEPHONE:
	 			// Result of the contact picker
	 			if (resultCode == RESULT_OK) {
	 				// Picker results go through the same callback as dialog entries, so the
	 				// duplicate check applies to them too.
	 				String number = data.getStringExtra(SearchTelephoneActivity.RESULT_PHONE);
	 				String name = data.getStringExtra(SearchTelephoneActivity.RESULT_NAME);
	 				onNewRecipientAddedCallback.doSomething(number, name);
	 			}
	 			break;
 			}
	}
	
	
	private void onSendFax() {
		// Checks run in a fixed order and only the first failure is shown: no document, then no
		// recipients, then no sender numbers. The last case covers a null or empty spinner
		// adapter, for example before LoadFaxNumbers has filled it.
		if (selectedFile == null) {
			Utility.showMessageDialog(this, R.string.selectDocument);
		} else if (recipients.isEmpty()) {
			Utility.showMessageDialog(this, R.string.selectRecipient);
		} else if ((sender.getAdapter() == null) || sender.getAdapter().getCount() == 0) {
			Utility.showMessageDialog(this, R.string.noFaxNumbers);
		} else {
			App app = App.getInstance();
			// The spinner's selected item is cast to String, so the adapter must hold strings.
			app.getWebServicesInstance().sendFax(app.getWebServicesToken(this),
					selectedFile.getAbsolutePath(),
					(String)sender.getSelectedItem(),
					notes.getText().toString(),
					recipients);
			// This toast only reports that the request was handed to sendFax; the success and
			// error toasts come from uploadReceiver.
			Toast.makeText(this, 
					getString(R.string.faxSendingStarted), 
					Toast.LENGTH_LONG).show();
		}
	}
	
	private void onNewRecipient(final String faxNumber, final String name) {
		// Duplicates are found by exact string match, so "123" and "+123" count as different
		// numbers.
		if (recipients.contains(faxNumber)) {
			Toast.makeText(this, getString(R.string.duplicateFax), Toast.LENGTH_LONG).show();
		} else {
			View recipientView = getRecipientView(faxNumber, name);
			addRecipient(faxNumber, recipientView);
		}
	}
	
	private View getRecipientView(final String faxNumber, final String name) {
		View recipientView = getLayoutInflater().inflate(R.layout.fax_recipient, null);
		TextView faxRecipientNumber = (TextView) recipientView.findViewById(R.id.faxRecipientNumber);
		TextView faxRecipientOwner = (TextView) recipientView.findViewById(R.id.faxRecipientOwner);
		ImageView deleteRecipient = (ImageView) recipientView.findViewById(R.id.deleteRecipient);
		faxRecipientNumber.setText(faxNumber);
		// A null or empty name falls back to the unknownCaller string.
		if ((name == null) || name.isEmpty()) {
			faxRecipientOwner.setText(R.string.unknownCaller);
		} else {
			faxRecipientOwner.setText(name);
		}
		deleteRecipient.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The number is read back from the row's own TextView, which requires the delete
				// icon's parent to be a RelativeLayout that also holds faxRecipientNumber.
				TextView faxRecipientNumber = (TextView)((RelativeLayout) view.getParent()).findViewById(R.id.faxRecipientNumber);
				removeRecipient(faxRecipientNumber.getText().toString(), view);
			}
		});
		return recipientView;
	}

	private void addRecipient(final String faxNumber, final View recipientView) {
		// The list, the layout and the map are updated together so they stay in step;
		// onNewRecipient has already excluded duplicates, which keeps the map keys unique.
		recipients.add(faxNumber);
		faxLayout.addView(recipientView);
		recipientsViews.put(faxNumber, recipientView);
	}

	private void removeRecipient(final String faxNumber, final View recipientView) {
		// List.remove(Object) drops the first matching number; the row to detach is looked up by
		// number in recipientsViews rather than taken from the clicked view.
		recipients.remove(faxNumber);
		View viewToRemove = recipientsViews.get(faxNumber);
		if (viewToRemove != null) {
			faxLayout.removeView(viewToRemove);
		}
	}
	
}
