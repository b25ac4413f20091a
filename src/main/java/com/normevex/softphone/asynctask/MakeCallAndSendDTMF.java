/*
 * Places a SIP call in the background and optionally opens the call screen. When DTMF digits are
 * given, it waits for the call to reach INCALL and sends them one by one; it can also hang up
 * afterwards. Progress reaches the UI thread as ValueAndMessage updates, which are logged and
 * drive an optional ProgressBar from 0 to 100. The delays default to 2000 and 500 ms and should be
 * set through the setters before execute.
 */
package com.normevex.softphone.asynctask;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.normevex.softphone.AppInitializer;
import com.normevex.softphone.BaseSipActivity;
import com.normevex.softphone.CallActivity;
import com.normevex.softphone.utils.Logger;
import com.normevex.softphone.utils.Utility;

import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.sip.NgnInviteSession;

/**
 * Task used to make a SIP call and send some DTMF (useful to call some machines that requires a PIN)
 * 
 */
public class MakeCallAndSendDTMF extends AsyncTask<Void, MakeCallAndSendDTMF.ValueAndMessage, Void> {
	
	private final static String LOG_PREFIX = "MakeCallAndSendDTMF";
	
	private final static int MS_TO_WAIT_BEFORE_DTMF = 2000;
	private final static int MS_TO_WAIT_BETWEEN_DTMF = 500;
	
	private final ProgressBar progress;
	private final String sipUri;
	private final String dtmf;
	private final boolean hangUp;
	/**
	 * Stays -1 until makeSIPcall returns the session id.
	 */
	private long sipSessionId = -1;
	private int waitBeforeDTMF;
	private int waitBetweenDTMF;
	
	/**
	 * Class used to send information over doInBackground thread
	 * 
	 */
	public class ValueAndMessage {
		private final int value; // From 0 to 100
		private final String message;
		
		public ValueAndMessage(int value, String message) {
			this.value = value;
			this.message = message;
		}
	}
	
	public MakeCallAndSendDTMF(String sipURI, String dtmf, boolean hangUp, ProgressBar progressBar) {
		this.sipUri = sipURI;
		this.dtmf = dtmf;
		this.hangUp = hangUp;
		this.progress = progressBar;
		
		if (this.progress != null) {
			this.progress.setVisibility(View.VISIBLE);
			this.progress.setMax(100);
			this.progress.setIndeterminate(true);
		}
		
		this.waitBeforeDTMF = MS_TO_WAIT_BEFORE_DTMF;
		this.waitBetweenDTMF = MS_TO_WAIT_BETWEEN_DTMF;
	}
	
	/**
	 * Set milliseconds to wait before sending the DTMFs, after the call has been answered
	 * 
	 * @param milliseconds
	 */
	public void setWaitBeforeDTMF(int milliseconds) {
		this.waitBeforeDTMF = milliseconds;
	}

	/**
	 * Set milliseconds to wait between each DTMF send
	 * 
	 * @param milliseconds
	 */
	public void setWaitBetweenDTMF(int milliseconds) {
		this.waitBetweenDTMF = milliseconds;
	}

	@Override
	protected Void doInBackground(Void... params) {

		try {
			publishProgress(new ValueAndMessage(0, "Calling..."));
			sipSessionId = Utility.makeSIPcall(sipUri, false);

			NgnAVSession session = NgnAVSession.getSession(sipSessionId);

			// With hangUp set, the call screen is never opened.
			if (!hangUp) {
				// Open call activity
				final Context context = AppInitializer.getContext();
				Intent intent = new Intent(context, CallActivity.class);
				intent.putExtra(BaseSipActivity.SESSION_ID, sipSessionId);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}

			if (dtmf != null && !dtmf.isEmpty()) {
				// Wait for call answered; a call that ends first (rejected, failed, busy) ends the task
				while (session.getState() != NgnInviteSession.InviteState.INCALL) {
					if (session.getState() == NgnInviteSession.InviteState.TERMINATED)
						throw new Exception("The call ended before it was answered");
					Thread.sleep(500);
				}

				publishProgress(new ValueAndMessage(10, "In call"));
				
				// Wait just a moment before start sending DTMFs
				Thread.sleep(waitBeforeDTMF);
				
				// Send DTMF through the network
				int curProgress = 10;
				// The digits share 80 points after the 10 reached on answer: with 4 digits the
				// step is 20, so updates read 30, 50, 70 and 90 before the final 100.
				int step = 80 / dtmf.length();
				
				for (int i = 0; i < dtmf.length(); i++) {
					int digit = getDTMFvalue(dtmf.charAt(i));
					
					curProgress += step;
					publishProgress(new ValueAndMessage(curProgress, "Sending DTMF: " + digit));
					
					sendDTMFandLog(session, digit);
				}
			}

			if (hangUp) {
				// Wait the call could be answered
				while (session.getState() == NgnInviteSession.InviteState.INPROGRESS) {
					Thread.sleep(100);
				}
				
				// Hang up call
				session.hangUpCall();
			}

			publishProgress(new ValueAndMessage(100, "Completed"));
		} catch (Exception exc) {
			// Errors arrive as a value-0 update, which is logged but leaves the progress bar
			// unchanged.
			publishProgress(new ValueAndMessage(0, exc.getLocalizedMessage()));
		}
		
		return null;
	}
	
	/**
	 * Transform a DTMF character into the numeric value sent by the SIP session
	 * ('*' is 10, '#' is 11, digits keep their value)
	 * 
	 * @param dtmf
	 * @return
	 */
	private int getDTMFvalue(char dtmf) {
		int value;
		
		if (dtmf == '*')
			value = 10;
		else if (dtmf == '#')
			value = 11;
		else
			value = Character.getNumericValue(dtmf);
		
		return value;
	}
	
	@Override
	protected void onProgressUpdate(ValueAndMessage... items) {
		super.onProgressUpdate(items);
		
		// Only the first item is read, since every publishProgress call here passes exactly one.
		Logger.info(LOG_PREFIX, items[0].value + " - " + items[0].message);
		
		// Value 0 keeps the bar indeterminate, so the initial "Calling..." update and error
		// updates never reset it to empty.
		if (progress != null && items[0].value > 0) {
			progress.setIndeterminate(false);
			progress.setProgress(items[0].value);
		}
	}
	
    @SuppressWarnings("deprecation")
	@Override
    protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		// The bar is hidden whether the call succeeded or failed.
		if (progress != null)
			progress.setVisibility(View.GONE);
    }
    
	private boolean sendDTMFandLog(NgnAVSession session, int digit) throws Exception {
		boolean result = session.sendDTMF(digit);

		// The pause follows every digit, including the last one.
		Thread.sleep(waitBetweenDTMF);

		return result;
	}
}
