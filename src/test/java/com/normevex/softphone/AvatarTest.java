/*
 * Drives the own-avatar flow from the chat list. Clicking the avatar starts a pick intent, and the
 * picked gallery image reaches the user's vCard at a smaller size. The change is announced in a
 * presence, and a fresh chat list shows the stored image. The nested provider answers gallery
 * queries with one row holding a file path set by the test. start gives each test a new process
 * and an empty vCard on the server; stop drops the app's XMPP connection when one is open.
 */
package com.normevex.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.normevex.softphone.config.XmppAccountConfig;
import com.normevex.softphone.params.XmppUser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** J13: the own avatar, picked from the gallery, kept in the vCard. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarTest {

	/** The gallery's part, played by the host: a picked image's file path. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static because the platform creates the provider itself; the test sets the path before
		 * the provider is set up.
		 */
		static String path;

		public boolean onCreate() {
			return true;
		}

		/**
		 * Ignores the uri, projection and selection and returns exactly one row, whose DATA column
		 * is path.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		public String getType(Uri uri) {
			return "image/png";
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void start() throws Exception {
		Host.newProcess();
		XMPPTCPConnection alice = ChatTest.other("alice", "secret");
		// Saves an empty vCard for the account, so the later check on the stored avatar only sees
		// what this test writes.
		new VCard().save(alice);
		alice.disconnect();
	}

	@After
	public void stop() throws Exception {
		// Guarded, so a test that failed before logging in does not also fail while tearing down.
		if (App.getInstance().isXMPPConnectionAvailable()) {
			App.getInstance().getXmppConnection().disconnect();
		}
	}

	@Test
	public void pickedImageIsScaledSavedInTheVCardAndLoadedAgain() throws Exception {
		// Away mode and a status message are saved before login, so the presence sent with the new
		// avatar can be checked for them.
		XmppAccountConfig away = new XmppAccountConfig(RuntimeEnvironment.getApplication());
		away.setOnlineStatus(XmppUser.PresenceStatus.AWAY);
		away.setStatusMessage("Back soon");
		away.save(RuntimeEnvironment.getApplication());
		ChatTest.loginAsAlice();
		final List<Presence> sent = new CopyOnWriteArrayList<Presence>();
		// Every presence the app sends is recorded. The copy-on-write list lets the listener add
		// entries while the test reads them.
		App.getInstance().getXmppConnection().addPacketSendingListener(new PacketListener() {
			public void processPacket(Packet packet) {
				sent.add((Presence) packet);
			}
		}, new PacketTypeFilter(Presence.class));
		ChatListActivity chatList = Robolectric.buildActivity(ChatListActivity.class).setup().get();
		Host.settle();
		ImageView avatar = (ImageView) chatList.findViewById(R.id.xmppAvatar);
		avatar.performClick();
		// The click must start an activity for result with ACTION_PICK. That same intent is reused
		// below to deliver both results.
		Intent pick = shadowOf(chatList).getNextStartedActivityForResult().intent;
		assertTrue(Intent.ACTION_PICK.equals(pick.getAction()));

		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
		// A 400 by 400 pixel image is written, so a stored width under 400 proves the app scaled
		// it down.
		Bitmap square = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		square.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(picture);
		square.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// A pick that no provider answers changes nothing.
		shadowOf(chatList).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://elsewhere/images/7")));
		Host.settle();
		// The provider is set up only now, under the media store authority. The next result's uri,
		// built from the external images uri, resolves to it and yields this file's path.
		Gallery.path = picture.getAbsolutePath();
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		shadowOf(chatList).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("7").build()));
		Host.settle();
		Host.runStartedServices();
		// The new avatar is announced with the user's presence and status message.
		Presence announced = sent.get(sent.size() - 1);
		// The vcard-temp:x:update extension marks the presence as carrying avatar news. Mode and
		// status must still match what was saved before login.
		assertNotNull(announced.getExtension("x", "vcard-temp:x:update"));
		assertEquals(Presence.Mode.away, announced.getMode());
		assertEquals("Back soon", announced.getStatus());

		// A separate connection on the same account reads the vCard as the server holds it,
		// independent of the app's own state.
		XMPPTCPConnection elsewhere = ChatTest.other("alice", "secret");
		VCard card = new VCard();
		card.load(elsewhere);
		elsewhere.disconnect();
		byte[] saved = card.getAvatar();
		assertNotNull(saved);
		Bitmap stored = BitmapFactory.decodeByteArray(saved, 0, saved.length);
		// Only the width is checked: any value under the 400 pixels written above counts as
		// scaled.
		assertTrue(stored.getWidth() < 400);

		// A new chat list must load the avatar from the vCard. Its drawable differing from the
		// default contact image shows that it did.
		ChatListActivity again = Robolectric.buildActivity(ChatListActivity.class).setup().get();
		Host.settle();
		ImageView loaded = (ImageView) again.findViewById(R.id.xmppAvatar);
		assertFalse(loaded.getDrawable().getConstantState().equals(again.getResources().getDrawable(R.drawable.contact).getConstantState()));
	}
}
