package com.pellatia.playerui;

import android.view.View;

/**
 * Acts only while a start is pending. Clearing the flag first stops repeated clicks from starting
 * it twice.
 */
final class PlayToggleListener implements android.view.View.OnClickListener {
	private AudioMediaPlayer amp;
	
	PlayToggleListener(AudioMediaPlayer a) {
		amp = a;
	}

	@Override
	public final void onClick(View v) {
		if (amp.startPending) {
			amp.startPending = false;
			amp.prepareStart();
			amp.sendCommand(16, 0);
			amp.postCommand(1, 1);
		}
	}
}
