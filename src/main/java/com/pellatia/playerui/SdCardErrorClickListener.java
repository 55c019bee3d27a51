package com.pellatia.playerui;

import android.content.DialogInterface;
import android.os.Message;
import android.os.RemoteException;


/**
 * Handles confirmation of exit: detaches from the service if bound, then closes the activity.
 */
final class SdCardErrorClickListener implements DialogInterface.OnClickListener {
	private PlayerUI playerUi;
	
	SdCardErrorClickListener(PlayerUI playerUi) {
		this.playerUi = playerUi;
	}
	
	/**
	 * finish runs whether or not the service was bound.
	 */
	public final void onClick(DialogInterface dialog, int which) {
		/* Perform a safe exit */
		if (playerUi.serviceBound) {
			/* Unregister this client from the service */
			if (playerUi.serviceMessenger != null) {
				try {
					// Message code 2 unregisters replyMessenger; it must go out before unbinding
					// while serviceMessenger still works.
					Message msg = Message.obtain(null, 2);
					msg.replyTo = playerUi.replyMessenger;
					// A RemoteException means the service is gone; unbinding still goes ahead.
					playerUi.serviceMessenger.send(msg);
				} catch (RemoteException e) {
					/* Service has terminated */
				}
			}
	        
			/* Now unbind this service from top level service component */
	        playerUi.unbindService(playerUi.serviceConnection);
	        // Cleared so a second exit path does not unbind twice.
	        playerUi.serviceBound = false;
		}
    	/* Move to earlier activity */
    	playerUi.finish();
	}
}
