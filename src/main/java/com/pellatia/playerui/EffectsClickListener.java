package com.pellatia.playerui;

import android.view.View;

/**
 * Opens the options menu for only the current track.
 */
final class EffectsClickListener implements View.OnClickListener {
	private PlayerUI playerUi;

	EffectsClickListener(PlayerUI playerUi) {
		this.playerUi = playerUi;
	}
	
	public final void onClick(View v) 
	{ 
		/* Close options menu if visible */ 
		if (playerUi.optionsMenu.isMenuShowing()) { 
			playerUi.optionsMenu.hideMenu(); 
		} 
		/* Perform seek reset if needed */ 
		if (playerUi.seekDirection != 0) { 
			// A non-zero direction means a fast seek is running.
			playerUi.resetSeek(); 
		} 
		/* Pass the current track to the menu */ 
		int[] trackIds = new int[1]; 
		trackIds[0] = playerUi.trackInfo.m_iTrackId; 
		// A one-element array with a count of 1 makes the menu act on the current track only.
		playerUi.optionsMenu.setTrackIds(trackIds, 1); 
		/* Show actual menu */ 
		playerUi.optionsMenu.showAddToFavoritesMenu(); 
	}

}
