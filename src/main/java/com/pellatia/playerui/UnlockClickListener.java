/*
 * Handles a dialog button by resetting the volume level to 1, opening the store page for the
 * unlocker package, then releasing the service and finishing the activity.
 */
package com.pellatia.playerui;

import android.content.DialogInterface;

import com.pellatia.utils.FavoriteMenu;

final class UnlockClickListener implements DialogInterface.OnClickListener {
	
	private OpenWith activity;
	
	UnlockClickListener(OpenWith activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.volumeLevel = 1;
		FavoriteMenu.openMarketPage(activity, "com.pellatia.wpUnlockerNew");	
		activity.releaseService();
		activity.finish();
	}
}
