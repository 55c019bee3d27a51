/*
 * Dialog button handler that, while the player screen is bound, sends the service a what-2 message
 * carrying the reply messenger, then unbinds and clears the bound flag; it finishes the screen in
 * every case.
 */
package com.pellatia.playerui;

import android.content.DialogInterface;
import android.os.Message;
import android.os.RemoteException;


final class ExitClickListener implements
		android.content.DialogInterface.OnClickListener {
	private PlaybackHandler handler;

	ExitClickListener(PlaybackHandler owner) {
		handler = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (handler.playerUI.serviceBound) {
			if (handler.playerUI.serviceMessenger != null)
				try {
					Message message = Message.obtain(null, 2);
					message.replyTo = handler.playerUI.replyMessenger;
					handler.playerUI.serviceMessenger.send(message);
				} catch (RemoteException e) {
				}
			// The service is unbound even when no messenger exists, so only the bound flag
			// controls unbinding.
			handler.playerUI.unbindService(handler.playerUI.serviceConnection);
			handler.playerUI.serviceBound = false;
		}
		handler.playerUI.finish();
	}
}
