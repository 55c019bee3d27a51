package com.pellatia.playerui;

import android.widget.SeekBar;


/**
 * Drag updates only the displayed time; the player seeks once, on release.
 */
final class ProgressChangeListener implements SeekBar.OnSeekBarChangeListener {
	private PlayerUI playerUi;
	
	ProgressChangeListener(PlayerUI playerUi) {
		this.playerUi = playerUi;
	}
	
    // When progress changed
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    	// Changes made in code arrive with fromUser false and are ignored, so they do not reset
    	// the seek.
    	if (fromUser) { 
	    	/* Skip to position and show time formatted string in elapsed time display */
	    	playerUi.trackInfo.m_iElapsedTime = progress;
	    	String pos = playerUi.trackInfo.getElapsedTimeText();
	        playerUi.elapsedTimeText.setText(pos);
	        
	        playerUi.resetSeek();
    	} 
    }

    // When user press down on the seek bar
    public final void onStartTrackingTouch(SeekBar seekBar) 
    {
    }

    // When user release the seek bar
    public final void onStopTrackingTouch(SeekBar seekBar) {    	
    	int seekPosition = playerUi.trackInfo.m_iElapsedTime;
    	
    	/* Set to maximum allowed position */
    	if (seekPosition >= playerUi.trackInfo.m_iTotalTime - 10000) {
    		seekPosition = playerUi.trackInfo.m_iTotalTime - 10000;
    	}
    	
    	/* Set to minimum allowed position */
    	if (seekPosition < 0) {
    		seekPosition = 0;
    	}

    	/* Change track location */
    	playerUi.player.Pellatia_Command_PlayFrom(seekPosition);
    	playerUi.trackInfo.m_iElapsedTime = seekPosition;
    	String pos = playerUi.trackInfo.getElapsedTimeText();
        playerUi.elapsedTimeText.setText(pos);
        
        playerUi.resetSeek();
    }
}
