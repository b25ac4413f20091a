/*
 * Loads the user's own vCard over the current XMPP connection in the background and turns its
 * avatar bytes into a drawable for the given ImageView. Any exception, missing avatar or
 * undecodable image falls back to the bundled contact drawable. Because of that, onPostExecute
 * always receives an image to show.
 */
package com.normevex.softphone.asynctask;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.normevex.softphone.App;
import com.normevex.softphone.R;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;

/**
 * Task used to load XMPP avatar
 * 
 */
public class LoadOwnAvatar extends AsyncTask<Void, Void, Drawable> {

	private final Activity activity;
	private final ImageView avatar;

	public LoadOwnAvatar(Activity activity, ImageView avatar) {
		this.activity = activity;
		this.avatar = avatar;
	}

	@Override
	protected Drawable doInBackground(Void... params) {
		Drawable img = null;
		boolean setDefaultImg = false;
		VCard vcard = new VCard();
		
		try {
			// Get current vCard
			vcard.load(App.getInstance().getXmppConnection());
			
			byte[] avatarBytes = vcard.getAvatar();
			
			// A null array, or one of three bytes or fewer, skips decoding and uses the default
			// image.
			if (avatarBytes != null && avatarBytes.length > 3) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(avatarBytes, 0,
						avatarBytes.length);
				
				if (bitmap != null)
					img = new BitmapDrawable(activity.getResources(), bitmap);
				else
					setDefaultImg = true;
			} else
				setDefaultImg = true;
		} catch (Exception ignore) {
			// Errors from loading or decoding are swallowed here, and the default image is shown
			// instead.
			setDefaultImg = true;
		}
		
		if (setDefaultImg) 
			img = activity.getResources().getDrawable(R.drawable.contact);
		
		return img;
	}
	
	@Override
	protected void onPostExecute(Drawable img) {
		super.onPostExecute(img);
		
		avatar.setImageDrawable(img);
	}
	
}
