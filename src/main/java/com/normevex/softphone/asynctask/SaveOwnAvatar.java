/*
 * Replaces the user's XMPP avatar with an image file. The file is decoded, scaled through
 * Utility.getScaledBitmap with 128, JPEG-encoded at quality 100 and stored in the vCard, which is
 * then saved over the App's XMPP connection. The new avatar hash is passed to XmppService before
 * the save. The scaled bitmap is kept in a field so onPostExecute can show it on the UI thread.
 */
package com.normevex.softphone.asynctask;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.normevex.softphone.App;
import com.normevex.softphone.services.XmppService;
import com.normevex.softphone.utils.Logger;
import com.normevex.softphone.utils.Utility;

import java.io.ByteArrayOutputStream;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;

/**
 * Task used to save XMPP avatar
 * 
 */
public class SaveOwnAvatar extends AsyncTask<Void, Void, Void> {

	private static final String LOG_PREFIX = "SaveOwnAvatar";

	private final Activity activity;
	private final ImageView avatar;
	private final String path;

	/**
	 * Set on the worker thread before the vCard is saved, so the image shows even if saving fails;
	 * it stays null if decoding or scaling throws, which leaves the ImageView unchanged.
	 */
	private Bitmap scaled;

	public SaveOwnAvatar(Activity activity, ImageView avatar, String path) {
		this.activity = activity;
		this.avatar = avatar;
		this.path = path;
		this.scaled = null;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// Scale bitmap and read bytes
			Bitmap bitmap = BitmapFactory.decodeFile(this.path);
			scaled = Utility.getScaledBitmap(bitmap, 128);
			
			VCard vcard = new VCard();

			// Load existing vCard
			if (!loadVCard(vcard))
				// Create new vCard
				vcard = new VCard();
			
			vcard.setAvatar(getAvatarBytes(scaled));
			
			// Get avatar hash
			String hash = vcard.getAvatarHash();
			
			// Save hash for later use
			XmppService.setAvatarHash(hash);

			// Store new vCard
			vcard.save(App.getInstance().getXmppConnection());
		} catch (Exception exc) {
			Logger.error(LOG_PREFIX, "set avatar error.", exc);
		}

		return null;
	}

	private boolean loadVCard(VCard vcard) {
		boolean result = true;
		
		try {
			// Get current vCard
			vcard.load(App.getInstance().getXmppConnection());
		} catch (Exception exc) {
			// Can't load existing vCard
			result = false;
			Logger.error(LOG_PREFIX, "Can't load vCard from server!", exc);
		}
		
		return result;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		if (scaled != null)
			avatar.setImageBitmap(scaled);
	}

	private byte[] getAvatarBytes(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		return stream.toByteArray();
	}
}
