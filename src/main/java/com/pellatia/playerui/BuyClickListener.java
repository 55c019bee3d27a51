package com.pellatia.playerui;

import android.content.DialogInterface;

import com.pellatia.utils.FavoriteMenu;

/**
 * "Buy it!!" in the licence dialog: opens the Pro listing and, like Quit, sets unusedIndex to 1,
 * which lets LoadTask close the player.
 */
final class BuyClickListener implements DialogInterface.OnClickListener {
	private PlayerUI playerUi;
	
	BuyClickListener(PlayerUI playerUi) {
		this.playerUi = playerUi;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The flag is set first, so it is already 1 when the listing opens.
		playerUi.unusedIndex = 1;
		FavoriteMenu.openMarketPage(playerUi, "com.pellatia.wp.pro");
	}
}
