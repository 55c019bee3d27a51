/*
 * Shows the stored text as a short toast over OpenWith when run; post it to the UI thread, since
 * Toast.makeText needs a Looper.
 */
package com.pellatia.playerui;

import android.widget.Toast;

final class UiTextRunnable implements Runnable {
	
	private OpenWith activity;
	private final String message;
	
	UiTextRunnable(OpenWith activity, String message) {
		this.activity = activity;
		this.message = message;
	}

	@Override
	public final void run() {
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}
}
