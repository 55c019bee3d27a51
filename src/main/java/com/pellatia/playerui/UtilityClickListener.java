/*
 * Opens the preferences screen through FavoriteMenu on each click, keeping no state of its own.
 */
package com.pellatia.playerui;

import android.view.View;

import com.pellatia.utils.FavoriteMenu;

final class UtilityClickListener implements View.OnClickListener {
	
	UtilityClickListener() {
	}

	@Override
	public final void onClick(View v) {
		FavoriteMenu.openPreferences();
	}
}
