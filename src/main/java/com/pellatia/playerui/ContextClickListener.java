/*
 * Handles a dialog button by setting the shared license flag, releasing the service and finishing
 * the activity held as a Context.
 */
package com.pellatia.playerui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

final class ContextClickListener implements DialogInterface.OnClickListener {
	
	private OpenWith activity;
	private final Context context;
	
	ContextClickListener(OpenWith activity, Context context) {
		this.activity = activity;
		this.context = context;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		OpenWith.licenseOk = true;
		
		// The service is released before finishing; the next line casts the stored context to
		// Activity, so it must be one.
		activity.releaseService();
		((Activity)context).finish();
	}
}
