/*
 * Handles a dialog button by setting the shared license flag, initialising player state and
 * starting an UpdateCheckTask on the stored context.
 */
package com.pellatia.playerui;

import android.content.Context;
import android.content.DialogInterface;

final class StartUpdateClickListener implements DialogInterface.OnClickListener {
	
	private OpenWith activity;
	private final Context context;
	
	StartUpdateClickListener(OpenWith activity, Context context) {
		this.activity = activity;
		this.context = context;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		OpenWith.licenseOk = true;
		// Player state is initialised before the task begins polling for load completion.
		activity.initPlayerState();
		
		// show a progress dialog until the player has finished loading
		new UpdateCheckTask(activity).execute(new Context[]{context});
	}
}
