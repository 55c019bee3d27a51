/*
 * Receives two broadcast actions: one toggles playback, the other only records the track, playlist
 * id and playlist name on the service. A toggle starts the native threads if the engine is not
 * alive. It is then dropped with a toast during crossfade, with storage unmounted or during a
 * rescan. Otherwise it runs under the AudioService.class lock behind the static enabledFlag gate.
 * It pauses or resumes depending on the current state, then sends UI message 35 with the new
 * state.
 */
package com.pellatia.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.widget.Toast;

import com.pellatia.utils.LastPlayedTrack;

final class PlaybackReceiver extends BroadcastReceiver
{
	private AudioService audioService;

	PlaybackReceiver(AudioService audioService)
	{
		this.audioService = audioService;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		String command = intent.getStringExtra("Command");

		if ("com.pellatia.toggle_play_pause".equals(action))
		{

			boolean engineStarted = false;

			// engineStarted remembers a fresh start, so the resume branch must set the active
			// playlist and then seek to the saved time.
			if (!AudioService.isEngineAlive())
			{
				AudioService.startNativeThreads();
				engineStarted = true;
			}

			// The engine start above happens before these checks, so a dropped event still leaves
			// the threads running.
			boolean isDoingCrossFade = audioService.prefs.getBoolean("DoingCrossFade", false);

			if (isDoingCrossFade == true)
			{
				Toast.makeText(audioService, "Event discarded because cross fading effect is place." , Toast.LENGTH_SHORT).show();
				return;
			}

			String strSdStatus = Environment.getExternalStorageState();

			if (!strSdStatus.equals(Environment.MEDIA_MOUNTED))
			{
				Toast.makeText(audioService, "Sdcard Is not Mounted", Toast.LENGTH_SHORT).show();
				return;
			}

			if (AudioService.rescanInProgress)
			{
				Toast.makeText(audioService, "Rescanning media is in progress...", Toast.LENGTH_SHORT).show();
				return;
			}

			synchronized (AudioService.class)
			{
				// Under the class lock, a toggle that finds enabledFlag false returns at once; the
				// flag is set back to true on the empty-playlist return or at the end.
				if(AudioService.enabledFlag)
				{
					/* disable future events */
					AudioService.enabledFlag = false;
				}
				else
				{
					return;
				}

				audioService.trackId = intent.getIntExtra("lptTrackId", 0);
				audioService.playlistId = intent.getIntExtra("PlayListId", 0);
				audioService.playlistName = intent.getStringExtra("PlayListName");
				audioService.playlistIndex = intent.getIntExtra("IndexNo", 0);

				long trackCount;
				trackCount = AudioService.commandFramework.Pellatia_Command_GetTrackCount(audioService.playlistId, audioService.playlistName);

				// With no tracks the gate is reopened before returning, so later toggles are not
				// locked out.
				if (trackCount <= 0)
				{
					AudioService.enabledFlag = true;
					return;
				}

				audioService.playing = audioService.isPlaybackOn();

				if (audioService.playing)
				{
					audioService.pausePlayback();

					audioService.saveResumeTime();

					audioService.hideNotification();
				}
				else
				{
					int resumeTime = LastPlayedTrack.getIntValue("lptResumeTime", audioService.prefs);

					// For a freshly started engine, the playlist is made active before
					// resumePlayback, and playback then jumps to the saved resume time.
					if(engineStarted)
					{
						AudioService.commandFramework.Pellatia_Command_SetActivePlayList(audioService.playlistId, audioService.playlistName, audioService.playlistIndex);
					}

					audioService.resumePlayback();

					if(engineStarted)
					{
						AudioService.commandFramework.Pellatia_Command_PlayFrom(resumeTime);
					}

				}

				Bundle bundle = new Bundle();
				Message msg = new Message();
				bundle.putInt("msg", 35);
				// State is re-read after the toggle, so newState (1 playing, 0 not) comes from
				// isPlaybackOn rather than from the branch taken.
				audioService.playing = audioService.isPlaybackOn();
				bundle.putInt("newState", audioService.playing ? 1 : 0);
				msg.setData(bundle);
				audioService.sendMessageToUI(msg);

				// The gate only reopens when uiVisible is zero; otherwise it stays closed
				// after this toggle.
				if (audioService.uiVisible == 0)
				{
					/* enable future events */
					AudioService.enabledFlag = true;
				}
			}
		}
		else if ("com.pellatia.set_track_info".equals(action))
		{
			// This update takes no lock and leaves playlistIndex unchanged.
			audioService.trackId = intent.getIntExtra("lptTrackId", 0);
			audioService.playlistId = intent.getIntExtra("PlayListId", 0);
			audioService.playlistName = intent.getStringExtra("PlayListName");
		}
	}
}
