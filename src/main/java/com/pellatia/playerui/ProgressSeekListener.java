/*
 * Drives seeking from the progress bar: while the user drags, only the shown elapsed time changes,
 * and on release the player is told to play from that position.
 */
package com.pellatia.playerui;

import android.widget.SeekBar;


final class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
	
	private OpenWith activity;
	
	ProgressSeekListener(OpenWith activity) {
		this.activity = activity;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Changes made by code rather than by the user are ignored, so refreshing the bar does not
		// feed back into seeking.
		if (fromUser) {

			activity.trackInfo.m_iElapsedTime = progress;
			String elapsedText = activity.trackInfo.getElapsedTimeText();
			activity.elapsedView.setText(elapsedText);
			
			activity.resetSeekMode();
			
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
		int toSeek = activity.trackInfo.m_iElapsedTime;
		
		// Negative positions are clamped to 0 before being sent.
		if (toSeek < 0) {
			toSeek = 0;
		}
		activity.commandFramework.Pellatia_Command_PlayFrom(toSeek);

		activity.trackInfo.m_iElapsedTime = toSeek;
		String elapsedText = activity.trackInfo.getElapsedTimeText();
		activity.elapsedView.setText(elapsedText);

		activity.resetSeekMode();
	}
	
}
