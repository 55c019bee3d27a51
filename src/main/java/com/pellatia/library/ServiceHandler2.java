/*
 * Dispatches service messages by the integer under the msg key. Code 1 saves the elapsed time and
 * may pause when no headset is connected, and code 2 stops the engine when no clients are bound.
 * Code 3 records the new track id and updates the notification, and code 0 handles playback errors
 * by changing track. Which branch runs often depends on whether clients are bound.
 */
package com.pellatia.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.pellatia.playerui.OpenWith;

final class ServiceHandler2 extends Handler
{
	private AudioService audioService;

	ServiceHandler2(AudioService audioService)
	{
		this.audioService = audioService;
	}

	@Override
	public void handleMessage(Message msg)
	{
		// A missing msg key reads as 0 and lands in the error branch.
		int info = msg.getData().getInt("msg");

		if (info == 1)
		{
			/* save the time elapsed */
			audioService.elapsedTime = msg.getData().getInt("elapseTime");

			/* save current elapsedTime, in case of app exit */
			audioService.saveResumeTime();
			// The headset check only runs when the speaker preference is off and uiVisible is
			// zero.
			if ((audioService.uiVisible == 0) && (!audioService.prefs.getBoolean("prefSpeakerOn", true)))
			{
				AudioManager am = (AudioManager) audioService.getSystemService(Context.AUDIO_SERVICE);

				// Pausing needs both OpenWith flags unset and neither wired nor A2DP output on;
				// otherwise a connected headset clears the warning.
				if ((!OpenWith.headsetWarningShown)&&(!OpenWith.resumeRequested))
				{
					if ((!am.isWiredHeadsetOn()) && (!am.isBluetoothA2dpOn()))
					{
						AudioService.commandFramework.Pellatia_Command_Pause();

						OpenWith.requestResume();
						audioService.sendNotification();

						Toast.makeText(audioService, "Wired and Bluetooth Headset is not connected. playback paused.", Toast.LENGTH_LONG).show();

						OpenWith.clearHeadsetWarning();
					}
				}
				else if ((am.isWiredHeadsetOn()) || (am.isBluetoothA2dpOn()))
				{
					OpenWith.clearHeadsetWarning();
				}
			}
		}
		else if (info == 2)
		{
			if (audioService.clients.size() == 0)
			{
				// With clients bound, this message is ignored.
				AudioService.commandFramework.Pellatia_Command_Stop(0);
			}
		}
		else if (info == 3)
		{
			int curId = (msg.getData().getInt("lptTrackId"));

			boolean isFromNegative = false;
			
			// A negative id clears IsPlaybackOn and the elapsed time; the mask drops only the sign
			// bit, so -2147483643 becomes 5 and -1 becomes 2147483647.
			if (curId < 0)
			{

				SharedPreferences.Editor editor = audioService.prefs.edit();
				editor.putBoolean("IsPlaybackOn", false);
				editor.commit();

				curId = curId & 0x7FFFFFFF;
				audioService.elapsedTime = 0;
				isFromNegative = true;
			}

			audioService.trackId = curId;
			audioService.saveTrackId();

			// Without clients, crossfade is marked over, then the notification is hidden after a
			// negative id or refreshed otherwise.
			if(audioService.clients.size() == 0)
			{
				SharedPreferences.Editor editor = audioService.prefs.edit();
				editor.putBoolean("DoingCrossFade", false);
				editor.commit();

				if(isFromNegative == true)
				{
					audioService.broadcastTrackInfo();
					audioService.hideNotification();
				}					
				else
				{
					audioService.sendNotification();
				}
			}
			else
			{
				// With clients bound, the notification refreshes only while uiVisible is zero.
				if (audioService.uiVisible == 0)
				{
					audioService.sendNotification();
				}
			}						
			return;
		}
		else if(info == 0)
		{
			// Errors are acted on only without clients; with clients the message goes to the base
			// Handler.
			if (audioService.clients.size() == 0)
			{
				int errorCode = msg.getData().getInt("ErrorCode");
				String strSdStatus = Environment.getExternalStorageState();

				// An unmounted card ends playback state instead of changing track.
				if (!strSdStatus.equals(Environment.MEDIA_MOUNTED))
				{
					Toast.makeText(audioService, "Sdcard Is not Mounted", Toast.LENGTH_SHORT).show();
					audioService.hideNotification();
					SharedPreferences.Editor editor = audioService.prefs.edit();
					editor.putBoolean("IsPlaybackOn", false);
					editor.commit();
					return;
				}

				Toast.makeText(audioService, "Playback error#"+errorCode+", skipping to next track", Toast.LENGTH_SHORT).show();

				int sortOrder = audioService.prefs.getInt("prefKeySortOrder", 0);

				if (audioService.playlistId == 13)
				{
					//you can not have player sort order in Songs category
					sortOrder = 0;
				}

				// Sort order 0 passes 1 to ChangeTrack, and any other order passes -1.
				if (sortOrder == 0)
				{
					AudioService.commandFramework.Pellatia_Command_ChangeTrack(1, 0);
				}
				else
				{
					AudioService.commandFramework.Pellatia_Command_ChangeTrack(-1, 0);
				}
			}
			else
			{
				super.handleMessage(msg);
			}
		}
	}
}
