package com.pellatia.playerui;

import android.content.SharedPreferences;
import android.view.View;

import com.pellatia.wp.R;

/**
 * Play button of OpenWith: pauses the opened file while it plays, otherwise plays it from its
 * path. The saved "Playstate" follows, as in the headset warning handlers.
 */
final class PlayButtonClickListener implements View.OnClickListener {
	private OpenWith activity;
	
	PlayButtonClickListener(OpenWith activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View v) {
		// The seek mode is reset before either branch, on every press.
		activity.resetSeekMode();
		SharedPreferences.Editor e = activity.prefs.edit();
		// Any state other than 1, including -1, takes the PlayFile path with currentTrackPath.
		if (activity.trackInfo.m_iIsPlayed == 1) {
			activity.commandFramework.Pellatia_Command_Pause();
			activity.trackInfo.m_iIsPlayed = 0;
			e.putBoolean("Playstate", false);
			activity.playButton.setImageResource(R.drawable.play);
			// The play icon blinks only while paused; clearAnimation below stops it.
			activity.playButton.startAnimation(activity.blinkAnimation);
		} else {
			activity.commandFramework.Pellatia_Command_PlayFile(OpenWith.currentTrackPath);
			activity.trackInfo.m_iIsPlayed = 1;
			e.putBoolean("Playstate", true);
			activity.playButton.setImageResource(R.drawable.pause);
			activity.playButton.clearAnimation();
		}
		// commit writes synchronously, once per press, after either branch.
		e.commit();
	}
}
