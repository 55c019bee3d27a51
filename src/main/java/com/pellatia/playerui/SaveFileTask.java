/*
 * Copies the current track to storage off the UI thread, then shows a toast chosen by the
 * activity's saveStatus.
 */
package com.pellatia.playerui;

import android.os.AsyncTask;
import android.widget.Toast;

public final class SaveFileTask extends AsyncTask {
	
	private OpenWith activity;
	
	public SaveFileTask(OpenWith activity) {
		this.activity = activity;
	}

	@Override
	protected final Object doInBackground(Object... params) {
		activity.copyTrackToStorage();
		return null;
	}
	
	@Override
	protected final void onPostExecute(Object result) {
		// Status 1 reports the new path; any value other than 1 or 2 is reported as an existing
		// copy at savedFile.
		if (activity.saveStatus == 1) {
			Toast.makeText(OpenWith.instance, "File saved at:" + activity.savedFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
		}
		else if (activity.saveStatus == 2) { // SD card unmounted
			Toast.makeText(OpenWith.instance, "SD Card is unmounted", Toast.LENGTH_LONG).show();
		}
		else {
			Toast.makeText(OpenWith.instance, "File already available at:" + activity.savedFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
		}
	}
	
}
