/*
 * Shows a non-cancelable progress dialog while a background thread polls until the activity leaves
 * play modes 0 and 2, then dismisses it. Poll ticks reach onProgressUpdate on the UI thread, which
 * changes the dialog text; onPreExecute must create the dialog first.
 */
package com.pellatia.playerui;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.pellatia.utils.CCommandFramework;
import com.pellatia.utils.CTrackInfo;
import com.pellatia.wp.R;

public final class UpdateCheckTask extends AsyncTask {
	
	private OpenWith activity;
	private ProgressDialog progressDialog;
	
	public UpdateCheckTask(OpenWith activity) {
		this.activity = activity;
	}

	/**
	 * Polls every 500 ms and publishes 0 on each tick; an interrupt is printed and polling
	 * continues, so only a mode change ends the loop.
	 */
	private Void waitForLoad() {
		
		CTrackInfo.noOp();
		Thread.currentThread().setName( "OpenWith GUI updateTask AsyncTask" );
		while (true) {
			if (activity.lastPlayMode == 2 || activity.lastPlayMode == 0) {
				try {
					Thread.sleep(500);
					publishProgress(new Integer[]{0});
					continue;
				}
				catch (InterruptedException ie) {
					ie.printStackTrace();
				}
				continue;
			}
			CTrackInfo.noOp();
			return null;
		}
	}
	
	@Override
	protected final Object doInBackground(Object... params) {
		return waitForLoad();
	}

	
	@Override
	protected final void onPostExecute(Object result) {
		CTrackInfo.noOp();
		// done so kill dialog for now
		if ((progressDialog).isShowing()) {
			try {
				progressDialog.dismiss();
				progressDialog = null;
			}
			catch (Exception e) {}
		}
		CTrackInfo.noOp();
	}
	
	@Override
	protected final void onPreExecute() {
		progressDialog = new ProgressDialog(activity);
		String title = "Initializing " + activity.getApplicationContext().getString(R.string.app_name) + "...";
		progressDialog.setTitle(title);
		
		String message = "";
		// Beta builds put the database limitation text before the message.
		if (CCommandFramework.isBetaVersion) {
			message = activity.getString(R.string.strDbLimitation);
		}
				
		message += "It will take a while...";
		
		progressDialog.setMessage(message);
		
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	
	@Override
	protected final void onProgressUpdate(Object... values) {
		// publishProgress passes its Integer[] as the varargs array, which is why this cast
		// succeeds; the value 2 refreshes shuffleState, or sets it to 0 when there is no command
		// framework.
		if (((Integer[])values)[0].equals(2) ) {
			if (activity.commandFramework != null) {
				activity.shuffleState = activity.commandFramework.Pellatia_Command_CheckNoRecords();
			}
			else {
				activity.shuffleState = 0;
			}
		}
		else if (((Integer[])values)[0].equals(0)) {
			progressDialog.setMessage("Checking License...");
		}
	}
}
