/*
 * NO handler for the headset warning. It clears headsetWarningShown so the warning can appear
 * again, stops the engine, and saves IsPlaybackOn false. If the service is bound, it sends it a
 * what-2 message with the reply messenger and unbinds it. Finally it finishes the activity.
 */
package com.pellatia.playerui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Message;
import android.os.RemoteException;


final class StopPlaybackListener implements DialogInterface.OnClickListener {
	private PlayerMessageHandler handler;
	
	StopPlaybackListener(PlayerMessageHandler h) {
		handler = h;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Cleared first, so the next check, which reads this static flag, can warn again.
		OpenWith.headsetWarningShown = false;
		handler.activity.commandFramework.Pellatia_Command_Stop(1);
		SharedPreferences.Editor e = handler.activity.prefs.edit();
		e.putBoolean("IsPlaybackOn", false);
		e.commit();
		if (handler.activity.serviceBound) {
			if (handler.activity.serviceMessenger != null) {
				try {
					Message msg = Message.obtain(null, 2);
					msg.replyTo = handler.activity.replyMessenger;
					handler.activity.serviceMessenger.send(msg);
				} catch (final RemoteException e1) {
					// There is nothing special we need to do if the service has crashed.
				}
			}
			// Detach our existing connection.
			handler.activity.unbindService(handler.activity.serviceConnection);
			// The flag follows the unbind so that no later path unbinds this connection twice.
			handler.activity.serviceBound = false;
		}
		handler.activity.finish();
		return;
	}
}
