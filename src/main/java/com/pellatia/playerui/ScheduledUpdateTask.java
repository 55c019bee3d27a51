package com.pellatia.playerui;

import android.os.Message;


/**
 * Posts an empty message with the given what to playbackHandler. what 4 triggers the one-time
 * restore.
 */
final class ScheduledUpdateTask implements Runnable {
	private PlayerUI playerUI;
	private int what;

	public ScheduledUpdateTask(PlayerUI playerui, int i) {
		playerUI = playerui;
		what = i;
	}

	@Override
	public final void run() {
		Message message1 = Message.obtain(playerUI.playbackHandler, what);
		playerUI.playbackHandler.sendMessage(message1);
	}
}
