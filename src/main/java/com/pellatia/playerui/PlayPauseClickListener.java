package com.pellatia.playerui;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Message;
import android.view.View;

import com.pellatia.library.AudioEffectPrefs;
import com.pellatia.library.AudioService;
import com.pellatia.wp.R;

/**
 * Toggles play and pause; while seeking, a press only returns the seek to normal speed.
 */
final class PlayPauseClickListener implements View.OnClickListener {	
	 PlayerUI playerUi;
	
	PlayPauseClickListener(PlayerUI playerUi) {
		this.playerUi  = playerUi;
	}
	
	public final void onClick(View v) {		
		/* If options menu is visible, just close submenus */
		if (playerUi.optionsMenu.isMenuShowing()) {
			playerUi.optionsMenu.hideMenu();
		}
		
		if (playerUi.seekSpeed != 1) {
			playerUi.resetSeek();
		} else {				
			// With no mounted external storage, the only choice is the OK button that stops and
			// exits.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				/* SdCard is not mounted, show warning that player cannot function properly */
				AlertDialog.Builder sdCardMessage = new AlertDialog.Builder(playerUi);
				sdCardMessage.setTitle("SdCard Error");
				sdCardMessage.setMessage("Sdcard is not Mounted")
							.setCancelable(false)
							.setPositiveButton("Ok", new StopConfirmClickListener(this));
				sdCardMessage.create().show();
			} 
			else 
			{												
								
				/* Disable cross fading for very short tracks */
				if (playerUi.trackInfo.m_iTotalTime < 16000) {
					/* Disable cross fading for this track */
					AudioEffectPrefs.resetCrossFade(playerUi.player);
					playerUi.shortTrack = true;
				} else {
					/* Reset cross fading settings */
					AudioEffectPrefs.applyCrossFadeSettings(playerUi.prefs, playerUi.player);
					playerUi.shortTrack = false;						
				}
				
				// enabledFlag works as a busy gate: it is cleared while a command runs and set
				// again afterwards, so overlapping actions are dropped.
				synchronized (AudioService.class) {
					if (AudioService.enabledFlag) {
						/* Block other actions while processing */
						AudioService.enabledFlag = false;						
						
						if (playerUi.trackInfo.m_iIsPlayed == 1) {
							/* Pause only when no album art loader is set */
							if (playerUi.albumArtLoader == null) {					
								
								playerUi.player.Pellatia_Command_Pause();								
								// Playstate is saved so the play state can be restored later.
								SharedPreferences.Editor spefsEditor = playerUi.prefs.edit();	
								spefsEditor.putBoolean("Playstate", false);
								spefsEditor.commit();
								playerUi.trackInfo.m_iIsPlayed = 0;
								playerUi.playButton.setImageResource(R.drawable.play_button);
								/* Apply animation */
								playerUi.playButton.startAnimation(playerUi.blinkAnimation);								
								
								if (playerUi.spectrumView != null) {
									playerUi.spectrumView.setPaused(true);									
									playerUi.spectrumView.setShowSpectrum(false);
								}		
							}
						} else {				
							
							playerUi.player.Pellatia_Command_Play(playerUi.trackInfo.m_iTrackId);								
							playerUi.trackInfo.m_iIsPlayed = 1;
							SharedPreferences.Editor spefsEditor = playerUi.prefs.edit();	
							spefsEditor.putBoolean("Playstate", true);
							spefsEditor.commit();
							playerUi.playButton.setImageResource(R.drawable.pause_button);
							/* Clear animation */
							playerUi.playButton.clearAnimation();
							
							if (playerUi.spectrumView != null) {										
								playerUi.spectrumView.setPaused(false);
								/* Ask handler to refresh spectrum settings */
								Message m = Message.obtain(playerUi.playbackHandler, 101);			
								playerUi.playbackHandler.sendMessage(m);
							}		
						}
						/* Allow further actions */
						AudioService.enabledFlag = true;
					} else {
						/* Invalid state to perform play/pause action */
					}
				}
			}
		}
	}
}
