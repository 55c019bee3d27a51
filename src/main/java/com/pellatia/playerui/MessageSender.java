/*
 * Runnable that, when run, obtains a message with what 100 addressed to the activity's mainHandler
 * and sends it there.
 */
package com.pellatia.playerui;

import android.os.Message;


final class MessageSender implements Runnable {
	private OpenWith activity;
	private int what;
	
	public MessageSender(OpenWith a) {
		activity = a;
		what = 100;
	}

	@Override
	public final void run() {
		Message msg = Message.obtain(activity.mainHandler, what);
		activity.mainHandler.sendMessage(msg);
	}
}
