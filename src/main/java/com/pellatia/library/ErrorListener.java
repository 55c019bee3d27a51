/*
 * Handles MediaPlayer errors by reporting them to the UI as message code 0 together with the error
 * code. A dead media server waits two seconds, clears the stored IsPlaybackOn flag and hides the
 * notification before reporting, even with a null player. Other errors are reported only when a
 * player is given, and they also reset the position updater. On every path the service keeps the
 * reporting player and the error is treated as handled.
 */
package com.pellatia.library;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import com.pellatia.wp.R;

final class ErrorListener implements MediaPlayer.OnErrorListener
{
	private AudioService audioService;

	ErrorListener(AudioService audioService)
	{
		this.audioService = audioService;
	}

	@Override
	public boolean onError(MediaPlayer mediaplayer, int what, int extra)
	{

		// MEDIA_ERROR_UNKNOWN with extra -4 is shown as a file-not-found toast before the usual error handling.
		if(what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == -4)
		{
			Toast.makeText(audioService, audioService.getString(R.string.strFileNotFoundError), Toast.LENGTH_SHORT).show();
		}

		// the media server died
		if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED)
		{
			try
			{
				// This blocks the callback thread for the full two seconds before the playback
				// state is cleared.
				Thread.sleep(2000);
			}
			catch(InterruptedException ex)
			{
				ex.printStackTrace();
			}

			// commit writes synchronously, so IsPlaybackOn is false before the UI hears of the
			// error.
			SharedPreferences.Editor editor = audioService.prefs.edit();
			editor.putBoolean("IsPlaybackOn", false);
			editor.commit();

			audioService.hideNotification();

			Bundle bundle = new Bundle();
            Message msg = new Message();
            bundle.putInt("msg", 0);
            bundle.putInt("ErrorCode", what);
            msg.setData(bundle);
            audioService.sendMessageToUI(msg );						
		}
		else if (mediaplayer != null)
		{

			Bundle bundle = new Bundle();
            Message msg = new Message();
            bundle.putInt("msg", 0);
            bundle.putInt("ErrorCode", what);
            msg.setData(bundle);
            audioService.sendMessageToUI(msg );		

			// Stopping the timer, dropping the updater and clearing the running flag together
			// leave the position updater fully reset.
			AudioService.stopUpdateTimer();
			AudioService.positionUpdater = null;
			AudioService.updaterRunning = false;
		}

		audioService.mediaPlayer = mediaplayer;
		// Returning true keeps MediaPlayer from also calling its completion listener after the
		// error.
		return true;
	}
}
