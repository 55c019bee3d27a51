/*
 * Lets callers post control hiding and seek-bar updates for a StreamingVideoMediaPlayer, so they
 * run on this handler's looper thread.
 */
package com.pellatia.playerui;

import android.os.Handler;
import android.os.Message;
import android.view.View;

/**
 * what 0 hides the controls. what 1 moves the progress bar to arg1.
 */
final class StreamingPlayerHandler extends Handler {
	private StreamingVideoMediaPlayer player;

	StreamingPlayerHandler(StreamingVideoMediaPlayer streamingVideoMediaPlayer) {
		player = streamingVideoMediaPlayer;
	}

	@Override
	public final void handleMessage(Message message) {
		if (message.what == 0)
			player.setControlsVisibility(View.INVISIBLE);
		else if (message.what == 1)
			player.seekBar.setProgress(message.arg1);
		// Other what values are ignored here, and every message is also passed to the base
		// Handler.
		super.handleMessage(message);
	}
}
