/*
 * Shows the stored text as a short toast; run it on the UI thread, since Toast needs a Looper.
 */
package com.pellatia.playerui;

import android.widget.Toast;

final class StatusTextRunnable implements Runnable {
	private PlayerUI playerUi;
	private final String message;

	StatusTextRunnable (PlayerUI inPlayerUI, String info)
	{
		playerUi = inPlayerUI;
		message = info;
	}
	

	public final void run ()
	{
		Toast.makeText(playerUi, message, Toast.LENGTH_SHORT).show();		
	}
}
