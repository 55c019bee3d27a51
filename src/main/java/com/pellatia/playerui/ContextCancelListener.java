/*
 * When the dialog is cancelled, sets the shared license flag, releases the player service and
 * finishes the activity.
 */
package com.pellatia.playerui;

import android.content.Context;
import android.content.DialogInterface;

final class ContextCancelListener implements DialogInterface.OnCancelListener {
	
	private OpenWith activity;
	private final Context context;
	
	ContextCancelListener(OpenWith activity, Context context) {
		this.activity = activity;
		this.context = context;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		// The flag is static, so it outlives this activity instance.
		OpenWith.licenseOk = true;
		
		activity.releaseService();
		activity.finish();
	}
}
