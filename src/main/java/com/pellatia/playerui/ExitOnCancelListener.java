/*
 * When the dialog is cancelled, resets the activity's volume level to 1, releases the service and
 * finishes the activity.
 */
package com.pellatia.playerui;

import android.content.DialogInterface;

final class ExitOnCancelListener implements DialogInterface.OnCancelListener {
	
	private OpenWith activity;
	
	ExitOnCancelListener(OpenWith activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.volumeLevel = 1;
		activity.releaseService();
		activity.finish();
	}
}
