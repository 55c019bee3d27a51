package com.pellatia.playerui;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.pellatia.library.AudioService;
import com.pellatia.library.FolderViewUI;
import com.pellatia.wp.R;

/**
 * Moves to the next folder and restarts the player from the rewritten intent.
 */
final class NextFolderClickListener implements View.OnClickListener {
	private PlayerUI playerUi;

	NextFolderClickListener(PlayerUI playerUi) {
		this.playerUi = playerUi;
	}

	public final void onClick(View v) {
		/* Next folder */
		synchronized(AudioService.class) {
			/* If options menu is visible, just close submenus */
			if (playerUi.optionsMenu.isMenuShowing()) {
				playerUi.optionsMenu.hideMenu();
			}

			/* Only allow Player if service is currently active */
			if (AudioService.enabledFlag) {
				/* Block other actions while processing */
				AudioService.enabledFlag = false;

				/* Set new folder name */
				String folderName = FolderViewUI.getNextFolder(playerUi.prefs);
				// An empty name means no further folder.
				if (folderName.length() != 0) {
					playerUi.resetSeek();
					Intent intent = playerUi.getIntent();
					int startingPosition = 0;
					// A scroll direction of 1 starts at the last track, e.g. a count of 8 gives
					// index 7.
					if (playerUi.optionsMenu.loadSortOrder() == 1) {
						/* Set last position */
						startingPosition = FolderViewUI.getCurrentFolderTrackCount() - 1;
					}
					intent.putExtra("PlayListName", folderName);
					intent.putExtra("IndexNo", startingPosition);  /* First/Last index depending on scroll direction */
					intent.putExtra("CallFromNotification", 0);
					intent.putExtra("TrackTitle", "");
					playerUi.setIntent(intent);
					// The gate is reopened before restoreFromIntent, so restoring is not blocked
					// by the gate.
					AudioService.enabledFlag = true;
					/* Restore player from CurrentList */
					playerUi.restoreFromIntent();
					playerUi.folderEndToastArmed = true;
				} else {
					/* Inform user that end of folders has been reached */
					if (playerUi.folderEndToastArmed) {
						playerUi.statusText = playerUi.getResources().getString(R.string.strFirstFolderMsg);
						Toast.makeText(playerUi, playerUi.statusText, Toast.LENGTH_LONG).show();
						playerUi.folderEndToastArmed = false;
					}
					/* No change, re-enable service */
					AudioService.enabledFlag = true;
				}
			} else {
				/* Application is disabled */
			}
		}
	}
}
