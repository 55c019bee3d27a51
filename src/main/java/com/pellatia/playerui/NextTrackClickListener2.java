package com.pellatia.playerui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;


/**
 * Skips to the next track after an unsupported file. retryCount counts consecutive failures so
 * that a playlist with every track failing does not loop forever.
 */
final class NextTrackClickListener2 implements
		android.content.DialogInterface.OnClickListener {
	private PlaybackHandler handler;

	NextTrackClickListener2(PlaybackHandler owner) {
		handler = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(handler.playerUI);
		handler.playerUI.retryCount++;
		int trackCount = handler.playerUI.player
				.Pellatia_Command_GetTrackCount(handler.playerUI.playlistId,
						handler.playerUI.playlistName);
		// Once every track in the list has failed, repeat modes 1 and 2 are turned off, and
		// a playing state is stopped by clicking play/pause.
		if (trackCount == handler.playerUI.retryCount) {
			if ((handler.playerUI.repeatButtonHelper.getRepeatMode() == 1) || (handler.playerUI.repeatButtonHelper.getRepeatMode() == 2)) {
				handler.playerUI.repeatButtonHelper.resetRepeatMode();
				handler.playerUI.retryCount = 0;
			}
			if (prefs.getBoolean("Playstate", false)) {
				handler.playerUI.progressBar.setProgress(0);
				handler.playerUI.elapsedTimeText.setText("00:00");
				handler.playerUI.playButton.performClick();
				handler.playerUI.retryCount = 0;
			}
		}
		// Same track change as msg 2, with a second argument of 1.
		PlayerUI.changeTrack(handler.playerUI, 1, 1);
	}
}
