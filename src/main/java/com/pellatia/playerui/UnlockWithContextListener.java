/*
 * Handles a dialog button by setting the shared license flag, opening the store page for the
 * unlocker package, releasing the service and finishing the activity.
 */
package com.pellatia.playerui;

import android.content.Context;
import android.content.DialogInterface;

import com.pellatia.utils.FavoriteMenu;

final class UnlockWithContextListener implements DialogInterface.OnClickListener {
	
	private OpenWith activity;
	private final Context context;
	
	UnlockWithContextListener(OpenWith activity, Context context) {
		this.activity = activity;
		this.context = context;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, final int which) {
		
		OpenWith.licenseOk = true;
		
		FavoriteMenu.openMarketPage(activity, "com.pellatia.wpUnlockerNew");	
		activity.releaseService();
		activity.finish();
	}
}
