package com.pellatia.playerui;

import android.os.Handler;
import android.os.Message;

/**
 * what 0 sets player state 4. what 1 moves the progress bar to arg1.
 */
final class StreamingPlayerHandler extends Handler {
	private StreamingVideoMediaPlayer player;

	StreamingPlayerHandler(StreamingVideoMediaPlayer streamingviedomediaplayer) {
		player = streamingviedomediaplayer;
	}

	@Override
	public final void handleMessage(Message message) {
		if (message.what == 0)
			player.setPlayerState(4);
		else if (message.what == 1)
			player.seekBar.setProgress(message.arg1);
		super.handleMessage(message);
	}
}
