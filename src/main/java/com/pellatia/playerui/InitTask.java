/*
 * Shows a non-cancelable progress dialog while startup runs, and closes it when startup ends.
 * doInBackground polls PlayerUI.pendingCount every two seconds and publishes it; onProgressUpdate,
 * on the UI thread, turns 0 into a licence message and 2 into a count of library records. The
 * dialog is built in onPreExecute, so onPostExecute depends on that order and on LoadTask moving
 * pendingCount off 0 and 2.
 */
package com.pellatia.playerui;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.pellatia.utils.CCommandFramework;
import com.pellatia.utils.CTrackInfo;
import com.pellatia.wp.R;

final class InitTask extends AsyncTask<Object, Object, Object> {
	private PlayerUI playerUI;
	private ProgressDialog progressDialog;

	InitTask(PlayerUI playerui) {
		playerUI = playerui;
	}

	/**
	 * The byte argument is ignored; it only gives a second constructor signature.
	 */
	InitTask(PlayerUI playerui, byte byte0) {
		this(playerui);
	}

	// Reports the startup state every two seconds until startup has finished
	private Void pollPlaybackState() {
		CTrackInfo.noOp();
		Thread.currentThread().setName("PlayerUI GUI updateTask AsyncTask");
		// pendingCount 0 and 2 mean startup is still running. Any other value (1 or -1, set by
		// LoadTask) ends the loop, and onPostExecute then closes the dialog.
		while ((playerUI.pendingCount == 0) || (playerUI.pendingCount == 2)) {
			try {
				Thread.sleep(2000L);
				publishProgress(new Integer[] { Integer.valueOf(playerUI.pendingCount) });
			} catch (InterruptedException interruptedexception) {
				interruptedexception.printStackTrace();
			}
		}
		CTrackInfo.noOp();
		return null;
	}

	@Override
	protected final Object doInBackground(Object... aobj) {
		Void void1 = pollPlaybackState();
		return void1;
	}

	@Override
	protected final void onPostExecute(Object obj) {
		CTrackInfo.noOp();
		if (progressDialog.isShowing())
			try {
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception exception) {
			}
		CTrackInfo.noOp();
	}

	@Override
	protected final void onPreExecute() {
		progressDialog = new ProgressDialog(playerUI);
		progressDialog.setTitle((new StringBuilder("Initializing ")).append(
				playerUI.getApplicationContext().getString(R.string.app_name)).append("...").toString());
		String s;
		// In a beta build the database-limitation text comes before the wait text; otherwise the
		// message is the wait text alone.
		if (CCommandFramework.isBetaVersion)
			s = playerUI.getString(R.string.strDbLimitation);
		else
			s = "";
		progressDialog.setMessage((new StringBuilder(String.valueOf(s))).append("It will take a while...").toString());
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	protected final void onProgressUpdate(Object... aobj) {
		Integer ainteger[] = (Integer[]) aobj;
		// Value 2 means the library is loading: rescanState takes the player's record count, or 0
		// while player is still null.
		if (ainteger[0].equals(Integer.valueOf(2))) {
			if (playerUI.player != null)
				playerUI.rescanState = playerUI.player.Pellatia_Command_CheckNoRecords();
			else
				playerUI.rescanState = 0;
			progressDialog.setMessage((new StringBuilder(String.valueOf(playerUI.rescanState))).append(
					" Media Files are Added to Player Library").toString());
		} else if (ainteger[0].equals(Integer.valueOf(0)))
			progressDialog.setMessage("Checking License...");
	}
}
