/*
 * Toggles playback of a StreamingVideoMediaPlayer, using the static trackInfo.m_iIsPlayed as its
 * state. A value of 1 pauses, 0 resumes, and any other value prepares playback and asks it to
 * start once prepared. Each branch that acts also swaps the button image to match.
 */
package com.pellatia.playerui;

import android.view.View;

import com.pellatia.wp.R;

final class PlayPauseClickListener2 implements android.view.View.OnClickListener {
	private StreamingVideoMediaPlayer player;

	PlayPauseClickListener2(StreamingVideoMediaPlayer streamingvideomediaplayer) {
		player = streamingvideomediaplayer;
	}

	@Override
	public final void onClick(View view) {
		if (StreamingVideoMediaPlayer.trackInfo.m_iIsPlayed == 1) {
			// The pause call runs only once prepared, but the controls are shown either way.
			if (player.isPrepared) {
				player.mediaPlayer.pause();
				StreamingVideoMediaPlayer.trackInfo.m_iIsPlayed = 0;
				player.playPauseButton.setImageResource(R.drawable.play);
			}
			player.setControlsVisibility(View.VISIBLE);
		} else if (StreamingVideoMediaPlayer.trackInfo.m_iIsPlayed == 0) {
			if (player.isPrepared) {
				player.mediaPlayer.start();
				StreamingVideoMediaPlayer.trackInfo.m_iIsPlayed = 1;
				player.playPauseButton.setImageResource(R.drawable.pause_button);
			}
		} else {
			// m_iIsPlayed becomes 1 before preparation has finished, so a second click goes to the
			// pause branch, which only shows the controls until the player is prepared.
			player.preparePlayback();
			StreamingVideoMediaPlayer.startWhenPrepared(player);
			StreamingVideoMediaPlayer.trackInfo.m_iIsPlayed = 1;
			player.playPauseButton.setImageResource(R.drawable.pause_button);
		}
	}
}
