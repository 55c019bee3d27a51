/*
 * Each run sends a message with the fixed what code to playerUI.playbackHandler, moving the work
 * onto that handler's thread.
 */
package com.pellatia.playerui;

import android.os.Message;


final class ScheduledUpdateTask implements Runnable {
	private PlayerUI playerUI;
	private int what;

	public ScheduledUpdateTask(PlayerUI playerui, int what) {
		playerUI = playerui;
		this.what = what;
	}

	@Override
	public final void run() {
		Message message = Message.obtain(playerUI.playbackHandler, what);
		playerUI.playbackHandler.sendMessage(message);
	}
}
