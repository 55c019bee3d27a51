/*
 * Dialog button handler for the storage error. Like ExitClickListener, it notifies the service and
 * unbinds it when bound. It also stops the player with argument 1, marks the track stopped with
 * -1, clears the retry count and shows the play icon before finishing the screen.
 */
package com.pellatia.playerui;

import android.content.DialogInterface;
import android.os.Message;
import android.os.RemoteException;

import com.pellatia.wp.R;

final class StopAndExitClickListener implements
		android.content.DialogInterface.OnClickListener {
	private PlaybackHandler handler;

	StopAndExitClickListener(PlaybackHandler owner) {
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
			handler.playerUI.unbindService(handler.playerUI.serviceConnection);
			handler.playerUI.serviceBound = false;
		}
		// The player is stopped even when no service was bound.
		handler.playerUI.player.Pellatia_Command_Stop(1);
		handler.playerUI.trackInfo.m_iIsPlayed = -1;
		handler.playerUI.retryCount = 0;
		handler.playerUI.playButton.setImageResource(R.drawable.play_button);
		handler.playerUI.finish();
	}
}
