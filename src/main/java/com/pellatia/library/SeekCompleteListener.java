/*
 * After a seek finishes, stores the player on the service and sends the UI message 30 with the
 * player's current position in milliseconds.
 */
package com.pellatia.library;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;

final class SeekCompleteListener implements MediaPlayer.OnSeekCompleteListener
{
	private AudioService audioService;

	SeekCompleteListener(AudioService audioService)
	{
		this.audioService = audioService;
	}

	@Override
	public void onSeekComplete(MediaPlayer mediaplayer)
	{
		audioService.mediaPlayer = mediaplayer;

		Bundle bundle = new Bundle();
        Message msg = new Message();
        bundle.putInt("msg", 30);
        // The position is read through the field just set, so it belongs to this player.
        bundle.putInt("Time", audioService.mediaPlayer.getCurrentPosition());
        msg.setData(bundle);
        audioService.sendMessageToUI(msg);

	}
}
