/*
 * On long press, when the player is ready and the track state is not -1, sets seek speed 1 and
 * sends message 13 carrying the elapsed time plus one; returning false otherwise leaves the press
 * unhandled.
 */
package com.pellatia.playerui;

import android.view.View;


final class MediaPlayerLongClickListener implements View.OnLongClickListener {
	private AudioMediaPlayer mediaPlayer;

	MediaPlayerLongClickListener(AudioMediaPlayer mediaPlayer) {
		this.mediaPlayer = mediaPlayer;
	}
	
	public final boolean onLongClick(View v) {
		boolean handled = false;
		if(mediaPlayer.ready) {
			if (AudioMediaPlayer.trackInfo.m_iIsPlayed == -1) {
				/* Illegal state to perform seek */
			} else {				
				mediaPlayer.changeSeekSpeed(1);								
				mediaPlayer.sendMessage(13, AudioMediaPlayer.trackInfo.m_iElapsedTime + 1);
				handled = true;
			}
		} else {
			/* Application is disabled */
		}
		
		return handled;
	}
}
