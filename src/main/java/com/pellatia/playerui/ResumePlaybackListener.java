/*
 * YES handler for the headset warning. It plays OpenWith.currentTrackPath again and marks the
 * track played (1). It saves Playstate true, shows the pause icon and stops the blink that the
 * warning started.
 */
package com.pellatia.playerui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.pellatia.wp.R;

final class ResumePlaybackListener implements DialogInterface.OnClickListener {
	private PlayerMessageHandler handler;
	
	ResumePlaybackListener(PlayerMessageHandler h) {
		handler = h;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		handler.activity.commandFramework.Pellatia_Command_PlayFile(OpenWith.currentTrackPath);
		handler.activity.trackInfo.m_iIsPlayed = 1;
		SharedPreferences.Editor e = handler.activity.prefs.edit();
		e.putBoolean("Playstate", true);
		e.commit();
		handler.activity.playButton.setImageResource(R.drawable.pause);
		handler.activity.playButton.clearAnimation();
		return;
	}
}
