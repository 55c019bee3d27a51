package com.pellatia.playerui;

import android.view.View;


/**
 * Shows the bar's position as elapsed time without seeking the player.
 */
final class ProgressClickListener implements View.OnClickListener {
	private PlayerUI playerUi;
	
	ProgressClickListener(PlayerUI playerUi) {
		this.playerUi = playerUi;
	}

	/**
	 * Only the time text changes; the player keeps playing where it was.
	 */
	public final void onClick(View v) {
		/* Skip to position and show time formatted string in elapsed time display */
		playerUi.trackInfo.m_iElapsedTime = playerUi.progressBar.getProgress();
		String pos = playerUi.trackInfo.getElapsedTimeText();
	    playerUi.elapsedTimeText.setText(pos);
	}
}
