package com.pellatia.playerui;

import android.content.DialogInterface;
import android.os.Message;
import android.os.RemoteException;

import com.pellatia.wp.R;

/**
 * Runs from the storage error dialog: it detaches from the service, stops playback and closes the
 * activity.
 */
final class StopConfirmClickListener implements DialogInterface.OnClickListener {	
	private PlayPauseClickListener playPauseListener;
	
	StopConfirmClickListener(PlayPauseClickListener playPauseListener) {
		this.playPauseListener = playPauseListener;
	}
	
	public final void onClick(DialogInterface dialog, int id) 
	{
		/* Perform a safe exit */
		if (playPauseListener.playerUi.serviceBound) {			
			/* Unregister this client from the service */
			if (playPauseListener.playerUi.serviceMessenger != null) {
				try {
					// Unregistering (code 2) must go out before unbindService.
					Message msg = Message.obtain(null, 2);
					msg.replyTo = playPauseListener.playerUi.replyMessenger;
					playPauseListener.playerUi.serviceMessenger.send(msg);
				} catch (RemoteException e) {
					/* Service has terminated */
				}
			}
			
			/* Now unbind this service from top level service component */
			playPauseListener.playerUi.unbindService(playPauseListener.playerUi.serviceConnection);
			playPauseListener.playerUi.serviceBound = false;
		}

		/* Perform a stop action and exit player */
		playPauseListener.playerUi.player.Pellatia_Command_Stop(1);
		// -1 marks the stopped state, which blocks seeking in the long-click listeners.
		playPauseListener.playerUi.trackInfo.m_iIsPlayed = -1;								
		playPauseListener.playerUi.retryCount = 0;
		playPauseListener.playerUi.playButton.setImageResource(R.drawable.play_button);
		/* Move to earlier activity */
		playPauseListener.playerUi.finish();
	}
}
