package com.pellatia.playerui;

import android.os.Handler;
import android.os.Message;


import java.util.concurrent.TimeUnit;

/**
 * Runs on the looper of the thread that created it; what 101 does is reapply the spectrum
 * settings, and what 100 does is advance the rotating info line.
 */
final class PlayerMessageHandler2 extends Handler {
	private PlayerUI playerUi;
	
	PlayerMessageHandler2 (PlayerUI playerUi) {
		this.playerUi = playerUi;
	}
    
    public final void handleMessage(Message msg) {
		if (msg.what == 101) {
			/* Apply spectrum settings and refresh track properties */

			// The preference defaults to true, so spectrum stays on until the user turns it off.
			boolean showSpectrum = playerUi.prefs.getBoolean("prefKeyShowSA", true);
			playerUi.player.Pellatia_Command_SetSA(showSpectrum ? 1 : 0);

			if (playerUi.spectrumView != null) {
				playerUi.spectrumView.setPaused(playerUi.trackInfo.m_iIsPlayed != 1);
				playerUi.spectrumView.setShowSpectrum(showSpectrum);
			}			
			if (playerUi.refreshExecutor != null) {
				// The old refresh executor is stopped before it is cleared, waiting at
				// most one second, so two refreshers never run together.
				playerUi.refreshExecutor.shutdown();
				try {
					playerUi.refreshExecutor.awaitTermination(1000, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			PlayerUI.clearRefreshExecutor(playerUi);
		} else if (msg.what == 100 && playerUi.infoLines.size() > 0) 
		{
			/* Treat circular track information */
			if (playerUi.trackInfo.m_iIsPlayed == 1 && playerUi.seekSpeed == 1) {
				// Lines rotate only while playing at normal seek speed; otherwise the first line
				// is shown.
				playerUi.infoLineIndex++;
				if (playerUi.infoLineIndex >= playerUi.infoLines.size()) {
					playerUi.infoLineIndex = 0;
				}
			} else {
				playerUi.infoLineIndex = 0;
			}
			// Guarded by size() > 0 above, so get never sees an empty list.
			playerUi.trackInfoText.setText((CharSequence) playerUi.infoLines.get(playerUi.infoLineIndex));
		}

		super.handleMessage(msg);
    }
}
