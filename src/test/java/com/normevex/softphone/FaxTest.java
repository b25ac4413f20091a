/*
 * Drives the fax screen end to end under Robolectric against a PbxServer, once for each of two PBX
 * versions picked by index 0 or 1. Helpers open FaxActivity and let its background work finish,
 * add a typed recipient through the add-recipient dialogs, and put a PDF on external storage and
 * feed it back through the file chooser's result. The main test walks the send action through its
 * refusals, adds, rejects and removes recipients, then sends and checks what the server recorded.
 * A second test checks the noFaxNumbers refusal for user bob on version 0.
 */
package com.normevex.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ipaulpro.afilechooser.FileChooserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;

import server.PbxServer;

/** J26: faxes reach the PBX on both versions. */
@RunWith(RobolectricTestRunner.class)
public class FaxTest {

	/**
	 * The Application returned by Host.newProcess, used to resolve the expected string resources.
	 */
	private Application app;

	@Before
	public void start() throws Exception {
		// The server is started before Host.newProcess drops the App and NgnEngine singletons, so
		// each test starts from fresh app state rather than what earlier tests left.
		PbxServer.start();
		app = Host.newProcess();
	}

	private FaxActivity openFax() throws Exception {
		// setup() runs the activity through create, start and resume; settle then waits for the
		// AsyncTasks queued on SERIAL_EXECUTOR and runs what they posted, so views filled in the
		// background, such as the sender spinner, are ready.
		FaxActivity fax = Robolectric.buildActivity(FaxActivity.class).setup().get();
		Host.settle();
		return fax;
	}

	private void typeRecipient(FaxActivity fax, String number) {
		fax.findViewById(R.id.addRecipient).performClick();
		// Item 0 of the choice dialog is the typed entry; item 1, used later in the main test,
		// opens the search screen instead.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The dialog is fetched again because clicking item 0 opens a new dialog whose view is the
		// EditText for the number.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(number);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs whatever the positive button posted to the main thread, so the recipient row or
		// duplicate toast exists before the caller asserts.
		Host.runOnMain();
	}

	private void choosePdf(FaxActivity fax) throws Exception {
		File folder = Environment.getExternalStorageDirectory();
		// mkdirs just returns false when the folder already exists, so the second pass over the
		// versions still works.
		folder.mkdirs();
		new FileOutputStream(new File(folder, "notes.txt")).close();
		FileOutputStream pdf = new FileOutputStream(new File(folder, "offer.pdf"));
		// This exact body is compared later against the document the server stored.
		pdf.write("%PDF-1.4 offer".getBytes("UTF-8"));
		pdf.close();
		fax.findViewById(R.id.selectPdf).performClick();
		// The same intent is handed back to receiveResult below so the result matches the request
		// the fax screen started.
		Intent choose = shadowOf(fax).getNextStartedActivityForResult().intent;
		Activity chooser = Robolectric.buildActivity(FileChooserActivity.class, choose).setup().get();
		ListView files = (ListView) chooser.findViewById(android.R.id.list);
		assertEquals(1, files.getAdapter().getCount());
		// Position 0 is the only listed file; clicking it sets the chooser's result intent.
		files.performItemClick(null, 0, 0);
		// Without delivering RESULT_OK with the chooser's result, the fax screen never learns the
		// file and selectedFileName stays unset.
		shadowOf(fax).receiveResult(choose, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
	}

	@Test
	public void faxIsCheckedThenUploadedOnBothVersions() throws Exception {
		// Indexed by version: version 0 logs in with a bare name, version 1 with a name plus
		// domain.
		String[] users = { "alice", "alice@pbx.example" };
		for (int version = 0; version < 2; version++) {
			PbxTest.connect(version, users[version], "secret");
			FaxActivity fax = openFax();
			assertEquals(2, ((Spinner) fax.findViewById(R.id.senderNumber)).getAdapter().getCount());
			// Sending with nothing chosen must ask for a document first; only after a PDF is
			// chosen does the same action ask for a recipient.
			fax.onOptionsItemSelected(Host.menuItem(R.id.action_send_fax));
			assertEquals(app.getString(R.string.selectDocument), CallsTest.latestDialogMessage());
			choosePdf(fax);
			assertEquals("offer.pdf", ((TextView) fax.findViewById(R.id.selectedFileName)).getText().toString());
			fax.onOptionsItemSelected(Host.menuItem(R.id.action_send_fax));
			assertEquals(app.getString(R.string.selectRecipient), CallsTest.latestDialogMessage());

			typeRecipient(fax, "0611");
			// The same number twice is refused: the second add shows the duplicateFax toast
			// instead of a second row.
			typeRecipient(fax, "0611");
			assertEquals(app.getString(R.string.duplicateFax), ShadowToast.getTextOfLatestToast());
			// A searched recipient: the directory's first number of the contact found.
			fax.findViewById(R.id.addRecipient).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			Intent search = shadowOf(fax).getNextStartedActivityForResult().intent;
			Activity searchScreen = Robolectric.buildActivity(SearchTelephoneActivity.class, search).setup().get();
			((TextView) searchScreen.findViewById(R.id.contactsSearchFilter)).setText("Colombo");
			// Waits 300 ms past SEARCH_DELAY_IN_MILLIS so the delayed search is due, runs it on
			// the main thread, then waits for the background query and its posted results.
			Thread.sleep(App.SEARCH_DELAY_IN_MILLIS + 300);
			Host.runOnMain();
			Host.settle();
			((ListView) searchScreen.findViewById(R.id.contactsSearchResults)).performItemClick(null, 0, 0);
			shadowOf(fax).receiveResult(search, Activity.RESULT_OK, shadowOf(searchScreen).getResultIntent());
			typeRecipient(fax, "0633");
			LinearLayout layout = (LinearLayout) fax.findViewById(R.id.faxLayout);
			int rows = layout.getChildCount();
			// The last row holds 0633, added just before, so after deleting it the recipients left
			// are 0611 and the searched 3330000007.
			layout.getChildAt(rows - 1).findViewById(R.id.deleteRecipient).performClick();
			assertEquals(rows - 1, layout.getChildCount());

			// Index of the fax this send will add: the server's list grows across both versions,
			// so this version's fax is at position before.
			int before = PbxServer.start().faxes.size();
			fax.onOptionsItemSelected(Host.menuItem(R.id.action_send_fax));
			assertEquals(app.getString(R.string.faxSendingStarted), ShadowToast.getTextOfLatestToast());
			// Polls at most 100 times at 50 ms, about 5 seconds, until the server has a new fax,
			// then waits 200 ms more and runs the main queue so the faxSent toast is shown.
			for (int i = 0; i < 100 && PbxServer.start().faxes.size() == before; i++) {
				Thread.sleep(50);
			}
			Thread.sleep(200);
			Host.runOnMain();
			assertEquals(app.getString(R.string.faxSent), ShadowToast.getTextOfLatestToast());
			Map<String, String> sent = PbxServer.start().faxes.get(before);
			assertEquals("%PDF-1.4 offer", new String(Files.readAllBytes(new File(sent.get("document")).toPath()), "UTF-8"));
			// Version 0 stores a config file with sender and comma-separated recipients in one
			// text, e.g. faxout=0610001;destinatari=0611,3330000007; while version 1 stores
			// recipients and sender as separate fields with the same values.
			if (version == 0) {
				String config = new String(Files.readAllBytes(new File(sent.get("config")).toPath()), "UTF-8");
				assertTrue(config, config.contains("faxout=0610001;destinatari=0611,3330000007;"));
			} else {
				assertEquals("0611,3330000007", sent.get("recipients"));
				assertEquals("0610001", sent.get("sender"));
			}
		}
	}

	@Test
	public void userWithoutFaxNumbersCannotSend() throws Exception {
		PbxTest.connect(0, "bob", "secret2");
		FaxActivity fax = openFax();
		// A PDF and a recipient are both given so the missing fax numbers are the only reason left
		// to refuse the send.
		choosePdf(fax);
		typeRecipient(fax, "0611");
		fax.onOptionsItemSelected(Host.menuItem(R.id.action_send_fax));
		assertEquals(app.getString(R.string.noFaxNumbers), CallsTest.latestDialogMessage());
	}
}
