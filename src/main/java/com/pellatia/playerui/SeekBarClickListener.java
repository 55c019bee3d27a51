/*
 * On a click, copies the progress bar's position into the track's elapsed time and refreshes the
 * elapsed label, without sending a seek command.
 */
package com.pellatia.playerui;

import android.view.View;


final class SeekBarClickListener implements View.OnClickListener {
	
	private OpenWith activity;
	
	SeekBarClickListener(OpenWith activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		
		activity.trackInfo.m_iElapsedTime = activity.progressBar.getProgress();
		String elapsedText = activity.trackInfo.getElapsedTimeText();
		activity.elapsedView.setText(elapsedText);
		
	}
}
