package com.pellatia.playerui;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.pellatia.library.AudioService;
import com.pellatia.library.FolderViewUI;
import com.pellatia.wp.R;

/**
 * Moves to the previous folder, always starting at its first track.
 */
final class PreviousFolderClickListener implements View.OnClickListener {
	private PlayerUI playerUi;
	
	PreviousFolderClickListener(PlayerUI playerUi) {
		this.playerUi = playerUi;
	}
	
	/* Click listener for previous folder button */
	public final void onClick(View v) {
		// Shares the AudioService.class lock with the track buttons, so the enabledFlag test and
		// its clearing cannot interleave with them.
		synchronized (AudioService.class) {			
			/* If options menu is visible, just close submenus */
			if (playerUi.optionsMenu.isMenuShowing()) {
				playerUi.optionsMenu.hideMenu();
			}
			
			/* Only allow Player if service is currently active */
			if (AudioService.enabledFlag) {
				/* Block other actions while processing */
				AudioService.enabledFlag = false;
				
				/* Set new folder name */
				String folderName = FolderViewUI.getPreviousFolder(playerUi.prefs);
				// An empty name means no earlier folder; the gate is then reopened without any
				// change.
				if (folderName.length() != 0) {
					playerUi.resetSeek();
					// The activity's own intent is changed and set back, so restoreFromIntent
					// reads this folder, index 0, no notification flag and an empty title.
					Intent intent = playerUi.getIntent();
					intent.putExtra("PlayListName", folderName);
					intent.putExtra("IndexNo", 0);
					intent.putExtra("CallFromNotification", 0);
					intent.putExtra("TrackTitle", "");
					playerUi.setIntent(intent);
					// Reopened before restoring, as in the next-folder path.
					AudioService.enabledFlag = true;
					/* Restore player from CurrentList */
					playerUi.restoreFromIntent();
					// Re-armed after a move, so reaching the first folder again shows the toast
					// once more.
					playerUi.folderEndToastArmed = true;
				} else {
					/* Inform user that end of folders has been reached */
					if (playerUi.folderEndToastArmed) {
						playerUi.statusText = playerUi.getResources().getString(R.string.strLastFolderMsg);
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
