/*
 * Handles a dialog button by setting the shared license flag, opening the unlocker's store page
 * and releasing the service, then finishing the activity held as a Context.
 */
package com.pellatia.playerui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.pellatia.utils.FavoriteMenu;

final class UnlockContextClickListener implements DialogInterface.OnClickListener {
	
	private OpenWith activity;
	private final Context context;
	
	UnlockContextClickListener(OpenWith activity, Context context) {
		this.activity = activity;
		this.context = context;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		OpenWith.licenseOk = true;
		FavoriteMenu.openMarketPage(activity, "com.pellatia.wpUnlockerNew");	
		// The next line casts the stored context to Activity, so it must be one.
		activity.releaseService();
		((Activity)context).finish();
	}
}
