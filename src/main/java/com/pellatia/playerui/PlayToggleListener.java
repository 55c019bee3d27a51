package com.pellatia.playerui;

import android.view.View;

/**
 * Next track: acts only while the player is ready. Clearing the flag first stops repeated clicks
 * from skipping twice.
 */
final class PlayToggleListener implements android.view.View.OnClickListener {
	private AudioMediaPlayer amp;
	
	PlayToggleListener(AudioMediaPlayer a) {
		amp = a;
	}

	@Override
	public final void onClick(View v) {
		if (amp.ready) {
			amp.ready = false;
			amp.resetSeek();
			amp.sendMessage(16, 0);
			amp.sendControl(1, 1);
		}
	}
}
