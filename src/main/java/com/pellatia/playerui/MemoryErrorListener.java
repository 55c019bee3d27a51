/*
 * Ok handler for the memory allocation failure alert. If the service is bound, it sends it a
 * what-2 message that carries the reply messenger, then unbinds and clears serviceBound. In every
 * case it then finishes the activity.
 */
package com.pellatia.playerui;

import android.content.DialogInterface;
import android.os.Message;
import android.os.RemoteException;


final class MemoryErrorListener implements android.content.DialogInterface.OnClickListener {
	private PlayerMessageHandler handler;
	
	MemoryErrorListener(PlayerMessageHandler h) {
		handler = h;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (handler.activity.serviceBound) {
			if (handler.activity.serviceMessenger != null) {
				try {
					Message msg = Message.obtain(null, 2);
					msg.replyTo = handler.activity.replyMessenger;
					handler.activity.serviceMessenger.send(msg);
				} catch (final RemoteException e) {
					// There is nothing special we need to do if the service has crashed.
				}
			}
			// Detach our existing connection.
			handler.activity.unbindService(handler.activity.serviceConnection);
			// Clearing the flag keeps any later path from unbinding the same connection again;
			// unbindService throws for a connection that is not bound.
			handler.activity.serviceBound = false;
		}
		handler.activity.finish();
		return;
	}
}
