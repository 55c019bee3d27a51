package com.pellatia.playerui;

import android.view.View;

import com.pellatia.library.AudioService;

/**
 * Steps forward one track under the same gate and non-empty list rule.
 */
final class NextClickListener implements View.OnClickListener {
	private PlayerUI playerUi;

	NextClickListener(PlayerUI playerUi) {
		this.playerUi = playerUi;
	}

	/* Main functionality is on click listener for next button */
	public final void onClick(View v) {
		// The lock on AudioService.class orders this with the other track buttons, so only one can
		// take the enabledFlag gate at a time.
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

				// Counts the presses of next.
				playerUi.nextClickCount++;

				/* Update the head message before next song */
				PlayerUI.markStoppedIfPaused(playerUi);			
				
				// This listener never sets enabledFlag back to true after closing it.
				PlayerUI.changeTrack (playerUi, 1, 1);
				// resetSeek follows the track change.
				playerUi.resetSeek();
			} else {
				/* Application is disabled, or no tracks available */
			}
		}
	}
}
