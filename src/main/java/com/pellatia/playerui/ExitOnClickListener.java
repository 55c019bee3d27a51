/*
 * Button counterpart of ExitOnCancelListener: resets the volume level to 1, releases the service,
 * then finishes the activity.
 */
package com.pellatia.playerui;

import android.content.DialogInterface;

final class ExitOnClickListener implements DialogInterface.OnClickListener {
	
	private OpenWith activity;
	
	ExitOnClickListener(OpenWith activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.volumeLevel = 1;
		activity.releaseService();
		activity.finish();
	}
}
