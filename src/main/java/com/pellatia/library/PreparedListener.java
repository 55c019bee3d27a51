/*
 * Once a MediaPlayer is prepared, stores it on the service and then either notifies bound clients
 * or lets the service handle the prepared player itself.
 */
package com.pellatia.library;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;

final class PreparedListener implements MediaPlayer.OnPreparedListener
{
	private AudioService audioService;

	PreparedListener(AudioService audioService)
	{
		this.audioService = audioService;
	}

	@Override
	public void onPrepared(MediaPlayer mediaplayer)
	{
		audioService.mediaPlayer = mediaplayer;

		// With at least one client, the UI gets message 31 carrying the current track id.
		if (audioService.clients.size() != 0)
		{

			Bundle bundle = new Bundle();
            Message msg = new Message();
            bundle.putInt("msg", 31);
            bundle.putInt("lptTrackId", audioService.trackId);
            msg.setData(bundle);
            audioService.sendMessageToUI(msg);
		}
		else
		{
			audioService.handlePreparedWithoutClients();
		}

	}
}
