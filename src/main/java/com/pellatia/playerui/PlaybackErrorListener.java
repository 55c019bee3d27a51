/*
 * Ok handler for the playback error alert. A bound service first gets a what-2 message with the
 * reply messenger and is then unbound. After that the engine is stopped, the track is marked not
 * played (-1), repeatMode is cleared, the play icon is restored and the activity finishes.
 */
package com.pellatia.playerui;

import android.content.DialogInterface;
import android.os.Message;
import android.os.RemoteException;

import com.pellatia.wp.R;

final class PlaybackErrorListener implements DialogInterface.OnClickListener {
	private PlayerMessageHandler handler;
	
	PlaybackErrorListener(PlayerMessageHandler h) {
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
			handler.activity.serviceBound = false;
		}
		// These steps run even when the service was not bound, so the engine is stopped and the UI
		// state reset on every press.
		handler.activity.commandFramework.Pellatia_Command_Stop(1);
		handler.activity.trackInfo.m_iIsPlayed = -1;
		handler.activity.repeatMode = 0;
		handler.activity.playButton.setImageResource(R.drawable.play);
		handler.activity.finish();
		return;
	}
}
