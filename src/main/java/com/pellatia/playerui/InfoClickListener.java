package com.pellatia.playerui;

import android.view.View;
import android.widget.Toast;

/**
 * Plays the current category only when the player reports at least one record; otherwise it shows
 * a toast.
 */
final class InfoClickListener implements View.OnClickListener {
	private PlayerUI playerUi;
	
	InfoClickListener(PlayerUI playerUi) {
		this.playerUi = playerUi;
	}
    
	/**
	 * The menu is closed on every click, before the record check, so it also closes when only the
	 * toast follows.
	 */
	public final void onClick(View v) 
	{ 
		/* Close menu if visible */
		if (playerUi.optionsMenu.isMenuShowing()) 
		{ 
			playerUi.optionsMenu.hideMenu(); 
		} 
					
		/* Check for available tracks first */ 
		if (playerUi.player.Pellatia_Command_CheckNoRecords() > 0) { 
			/* Play all tracks of current category */ 
			playerUi.resetSeek(); 
			// resetSeek runs first so the new playlist starts at normal speed.
			PlayerUI.showFavoriteDialog(playerUi); 
		} else { 
			// A record count of zero or below shows this toast and leaves the seek state as it
			// was.
			Toast.makeText(playerUi, "No tracks found in playlist", Toast.LENGTH_SHORT).show(); 
		} 
	} 
}
