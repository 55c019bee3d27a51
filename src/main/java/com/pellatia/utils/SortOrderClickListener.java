package com.pellatia.utils;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pellatia.library.AudioService;

final class SortOrderClickListener implements DialogInterface.OnClickListener {
	private FavoriteMenu owner;
	
	SortOrderClickListener(FavoriteMenu owner) {
		this.owner = owner;
	}

	/** Invoked when a sort order is chosen in the dialog. Stores and applies 
	 * the selected order and notifies the menu callback of the FavoriteMenu */
	@Override
	public final void onClick(DialogInterface dialog, int item) 
	{
		// The choice is kept in memory, written to preferences and pushed to the framework, so it
		// holds both now and on the next start.
		owner.sortOption = item;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(FavoriteMenu.appContext).edit();
		editor.putInt("prefKeySortOrder", owner.sortOption);
		editor.commit();
		AudioService.initFramework(FavoriteMenu.appContext).Pellatia_Command_SetSortOrder(owner.sortOption);
		
		if (owner.menuCallback != null)
		{
			// An empty name with code 0 tells the callback that the sort order changed.
			owner.menuCallback.onTrackSelected("", 0);
		}
		
		dialog.dismiss();
	}
}
