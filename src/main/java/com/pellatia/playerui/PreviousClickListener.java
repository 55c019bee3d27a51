package com.pellatia.playerui;

import android.view.View;

import com.pellatia.library.AudioService;

/**
 * Steps back one track; it needs the gate open and a non-empty current list.
 */
final class PreviousClickListener implements View.OnClickListener {
	private PlayerUI playerUi;

	PreviousClickListener(PlayerUI playerUi) {
		this.playerUi = playerUi;
	}

	public final void onClick(View v) {
		// The same lock as next, so the two buttons cannot both take the gate.
		synchronized (AudioService.class) {			
			/* If options menu is visible, just close submenus */
			if (playerUi.optionsMenu.isMenuShowing()) {
				playerUi.optionsMenu.hideMenu();
			}

			/* Must have at least one track in current list to perform next/prev operation */
			if (AudioService.enabledFlag 
					&& playerUi.player.Pellatia_Command_GetTrackCount(playerUi.playlistId, playerUi.playlistName) > 0)
			{
				/* Block other actions while processing */
				AudioService.enabledFlag = false;

				/* Update the head message before previous song */
				PlayerUI.markStoppedIfPaused(playerUi);			
				
				// Unlike next, nextClickCount is left unchanged here.
				PlayerUI.changeTrack (playerUi, -1, 1);
				// resetSeek follows the track change, as in the next button.
				playerUi.resetSeek();
			} else {
				/* Application is disabled, or no tracks available */
			}
		}
	}
}
