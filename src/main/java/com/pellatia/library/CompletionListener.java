/*
 * When a MediaPlayer finishes playback, sends the UI message code 32 and then passes the finished
 * player to the service's onPlayerReady, in that order.
 */
package com.pellatia.library;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;

final class CompletionListener implements MediaPlayer.OnCompletionListener
{
	private AudioService audioService;

	CompletionListener(AudioService audioService)
	{
		this.audioService = audioService;
	}

	@Override
	public void onCompletion(MediaPlayer mplayer)
	{
		Bundle bundle = new Bundle();
        Message msg = new Message();
        bundle.putInt("msg", 32);
        msg.setData(bundle);
        audioService.sendMessageToUI(msg);

		audioService.onPlayerReady(mplayer);
	}
}
