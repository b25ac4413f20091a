/*
 * Drives the app's account setup against a local PBX server under Robolectric. Before each test,
 * PbxServer is started and Host.newProcess supplies the Application kept in app. An account
 * reaches the app in one of two ways: saveFromSettings fills and saves the settings screen, or the
 * static connect writes AccountConfig directly and runs the connect flow. The tests then read the
 * latest toast or dialog, the web services token, SIP registration and the saved configs. Both
 * helpers drain pending work through Host before returning, so the assertions see finished
 * results.
 */
package com.normevex.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.EditText;
import android.widget.Spinner;

import com.normevex.softphone.config.AccountConfig;
import com.normevex.softphone.config.SipAccountConfig;
import com.normevex.softphone.network.ConnectivityManager;

import org.doubango.ngn.NgnEngine;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.PbxServer;

/** J3 (save account and connect), J4's SIP account from the PBX, J5 (reset credentials). */
@RunWith(RobolectricTestRunner.class)
public class PbxTest {

	private Application app;

	@Before
	public void start() throws Exception {
		PbxServer.start();
		app = Host.newProcess();
	}

	/** Saves the account as the settings screen would and runs the connect flow. */
	static void connect(int version, String username, String password) throws Exception {
		// connect is static, so it takes the Application from RuntimeEnvironment instead of the
		// test's field; other tests in the package can call it too.
		Application app = RuntimeEnvironment.getApplication();
		AccountConfig account = App.getInstance().getAccountConfig(app);
		account.setUsername(username);
		account.setPassword(password);
		account.setPbxAddress(PbxServer.HOST);
		// The version is an index, the same number saveFromSettings passes as the spinner
		// position; these tests use 0 and 1.
		account.setPbxVersionIndex(version);
		account.setRegisterSip(true);
		account.save(app);
		// The network status is set from a fresh connectivity check before
		// connectConfiguredServices, so the connect flow reads the current status.
		App.getInstance().setNetworkStatus(new ConnectivityManager(app).getConnectivityStatus());
		App.getInstance().connectConfiguredServices(app);
		// Services that the connect flow started are run here, so connect returns only after that
		// work has been done.
		Host.runStartedServices();
	}

	private SettingsActivity saveFromSettings(String username, String password, String address, int version) throws Exception {
		// setup() takes the activity through create, start and resume, so its views exist before
		// they are filled in.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((EditText) settings.findViewById(R.id.loginUsername)).setText(username);
		((EditText) settings.findViewById(R.id.loginPassword)).setText(password);
		((EditText) settings.findViewById(R.id.loginPBXaddress)).setText(address);
		((Spinner) settings.findViewById(R.id.pbxVersionSpinner)).setSelection(version);
		// The click runs the screen's own checks and save. The three Host calls after it let
		// background tasks, started services and main-thread posts finish in that order, so the
		// toast or dialog is in place before the caller asserts.
		settings.findViewById(R.id.saveConfigurationButton).performClick();
		Host.settle();
		Host.runStartedServices();
		Host.runOnMain();
		return settings;
	}

	@Test
	public void firstEmptyFieldIsToasted() throws Exception {
		saveFromSettings("alice", "", PbxServer.HOST, 0);
		assertEquals(app.getString(R.string.insert_password), ShadowToast.getTextOfLatestToast());
		// A single space as the address still gives insert_domain, so a blank address is refused
		// like an empty one.
		saveFromSettings("alice", "secret", " ", 0);
		assertEquals(app.getString(R.string.insert_domain), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loginOnBothVersionsEndsAtTheRefusedLicence() throws Exception {
		// Version 0 logs in with a bare username, and version 1 with a username that carries a
		// domain.
		String[] usernames = { "alice", "alice@pbx.example" };
		for (int version = 0; version < 2; version++) {
			// SIP is registered before each save, so the later isRegistered check shows that the
			// refused-licence path leaves it unregistered.
			NgnEngine.getInstance().getSipService().register(app);
			saveFromSettings(usernames[version], "secret", "https://" + PbxServer.HOST, version);
			assertEquals(app.getString(R.string.noLicense), CallsTest.latestDialogMessage());
			assertFalse(App.getInstance().getWebServicesToken(app).isEmpty());
			assertFalse(NgnEngine.getInstance().getSipService().isRegistered());
			assertEquals(PbxServer.HOST, new AccountConfig(app).getPbxAddress());
		}
		// Another account saved in the same run logs in anew, with its own password.
		saveFromSettings("bob@pbx.example", "wrong", PbxServer.HOST, 1);
		// bob's wrong password gives login_error even after alice's successful logins, which shows
		// the save logged in again rather than reusing the earlier token.
		assertEquals(app.getString(R.string.login_error), CallsTest.latestDialogMessage());
	}

	@Test
	public void badPasswordGivesTheLoginErrorOnBothVersions() throws Exception {
		for (int version = 0; version < 2; version++) {
			saveFromSettings("alice", "wrong", PbxServer.HOST, version);
			assertEquals(app.getString(R.string.login_error), CallsTest.latestDialogMessage());
		}
	}

	@Test
	public void pbxDownGivesTheNoNetworkDialog() throws Exception {
		// An unreachable PBX host gives the noInternetConnection dialog, and the app also marks
		// the network unavailable.
		saveFromSettings("alice", "secret", "down.example", 0);
		assertEquals(app.getString(R.string.noInternetConnection), CallsTest.latestDialogMessage());
		assertFalse(App.getInstance().isNetworkAvailable());
	}

	@Test
	public void behindTheLicenceTheSipAccountComesFromThePbxOnBothVersions() throws Exception {
		String[] usernames = { "alice", "alice@pbx.example" };
		for (int version = 0; version < 2; version++) {
			// connect stands in for the settings screen here. The test then makes the web services
			// call past the licence check itself and saves the first account, as the connect flow
			// would.
			connect(version, usernames[version], "secret");
			// The connect flow past the licence: the PBX's first SIP account is saved.
			List<SipAccountConfig> accounts = App.getInstance().getWebServicesInstance()
					.getSipAccount(App.getInstance().getWebServicesToken(app), usernames[version]);
			assertEquals(1, accounts.size());
			accounts.get(0).save(app);
			SipAccountConfig sip = App.getInstance().getSipAccountConfig(app);
			assertTrue(sip.isDefined());
			assertEquals("201", sip.getPrivateId());
			assertEquals("sip-201", sip.getPassword());
			assertEquals(PbxServer.HOST, sip.getRealm());
		}
	}
}
