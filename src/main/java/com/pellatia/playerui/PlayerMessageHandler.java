/*
 * Dispatches service messages to the player activity. A what of 4 triggers a one-time restore of
 * playback. Every other message carries its command under the bundle key "msg": 1 updates elapsed
 * time and may pause for a headset warning, 2 prepares the next track and any cross fade, 3 loads
 * the new track, 0 reports errors, and 35 sets the play state. Every branch reads and writes
 * shared fields on the activity (trackInfo, repeatMode, albumArtLoader, shortTrack, serviceBound)
 * and its prefs. Error branches open dialogs whose listeners finish the activity.
 */
package com.pellatia.playerui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.widget.Toast;

import com.pellatia.library.AudioService;
import com.pellatia.utils.AlbumArtFadeTask;
import com.pellatia.utils.CCommandFramework;
import com.pellatia.utils.CTrackInfo;
import com.pellatia.wp.R;

final class PlayerMessageHandler extends Handler {
	/**
	 * A value of -1 means no id is pending. Command 2 overwrites it from each message, and it is
	 * reset to -1 once a fade task has started.
	 */
	private int nextTrackId = -1; /* Message type 2 carries the next track id */
	OpenWith activity;
	
	PlayerMessageHandler(OpenWith a) {
		activity = a;
	}

	@Override
	public final void handleMessage(Message msg) {
		// A what of 4 restores playback only once per resume. wasResumed stops it from running a
		// second time; a later what of 4 carries no command either.
		if (msg.what == 4) {
			if (!activity.wasResumed) {
				// A current track id of -5 clears skipAutoPlay before restorePlayback runs.
				if (activity.trackInfo.m_iTrackId == -5) {
					activity.skipAutoPlay = false;
				}
				activity.restorePlayback();
				activity.wasResumed = true;
			}
			return;
		}
		// Bundle.getInt returns 0 for a missing key, so a message without "msg" takes the error
		// branch for command 0.
		int cmd = msg.getData().getInt("msg");
		if (cmd == 1) {
			activity.repeatMode = 0;
			// The time is read here but applied only after the headset check, so the early return
			// below leaves the elapsed display unchanged.
			int seekElapseTime = msg.getData().getInt("elapseTime");

			// With the speaker preference off and no wired or A2DP headset connected, playback
			// pauses once. The static headsetWarningShown flag blocks a repeat warning until a
			// headset is seen again and the else branch clears the flag.
			if (!activity.prefs.getBoolean("prefSpeakerOn", true)) { // Speaker is Off
				AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
				if (!OpenWith.headsetWarningShown) {
					if (!(am.isWiredHeadsetOn() || am.isBluetoothA2dpOn())) {
						OpenWith.headsetWarningShown = true;
						// Pausing, saving Playstate false, setting m_iIsPlayed to 0 and blinking
						// the play icon leave the UI in the paused state while the dialog waits.
						// YES resumes through ResumePlaybackListener, and NO stops and finishes
						// through StopPlaybackListener.
						activity.commandFramework.Pellatia_Command_Pause();
						SharedPreferences.Editor e = activity.prefs.edit();
						e.putBoolean("Playstate", false);
						e.commit();
						activity.trackInfo.m_iIsPlayed = 0;
						activity.playButton.setImageResource(R.drawable.play);
						activity.playButton.startAnimation(activity.blinkAnimation);
						final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle("WARNING");
						builder.setMessage("Wired and Bluetooth Headset is not connected. Do you want to continue playback");
						builder.setPositiveButton("YES", new ResumePlaybackListener(this));
						builder.setNegativeButton("NO", new StopPlaybackListener(this));
						final AlertDialog alert = builder.create();
						alert.show();
						
						return;
					}
				} else {
					if (am.isWiredHeadsetOn() || am.isBluetoothA2dpOn())
						OpenWith.headsetWarningShown = false;
				}
			}
			activity.trackInfo.m_iElapsedTime = seekElapseTime;

			// Clamps the elapsed time to the track length: with a total of 200000 and an elapsed
			// value of 200500, the display and progress bar show 200000.
			if (activity.trackInfo.m_iElapsedTime > activity.trackInfo.m_iTotalTime) {
				activity.trackInfo.m_iElapsedTime = activity.trackInfo.m_iTotalTime;
			}
			String s = activity.trackInfo.getElapsedTimeText();
			activity.elapsedView.setText(s);
			activity.progressBar.setProgress(activity.trackInfo.m_iElapsedTime);
			
		} else if (cmd == 2) { // Message type 2 comes with next Track Id
			// Only seekMode 1 reads a next track id. In any other mode, a paused track (0) is
			// turned into a stopped one (-1).
			if (activity.seekMode == 1) {
				nextTrackId = msg.getData().getInt("nextTrackId");
				if (nextTrackId < 0) {
					// A negative id is masked to its low 31 bits, for example 0x80000007 becomes
					// 7. This branch then neither starts a fade nor changes m_iTrackId.
					nextTrackId &= 0x7FFFFFFF;
				} else if (activity.trackInfo.m_iIsPlayed == 1 && !activity.shortTrack) {
					// While a fade task already exists, nothing is done and the track id is left
					// unchanged.
					if (activity.albumArtLoader == null) {
						int[] duration = new int[1];
						// Query type 6 returns the track's length in duration[0]. Values under 16000
						// skip cross fading and reset the cross-fade settings.
						activity.commandFramework.Pellatia_Command_GetTrackInfo(nextTrackId, 6, duration);
						int nextTrackTime = duration[0];
						// For example, a length of 12000 is under 16000, so cross fade is reset
						// and shortTrack is set. A length of 20000 applies the cross-fade settings
						// from prefs instead.
						if (nextTrackTime < 16000) { /* No need for cross fading */
							com.pellatia.library.AudioEffectPrefs.resetCrossFade(activity.commandFramework);
							activity.shortTrack = true;
						} else {
							com.pellatia.library.AudioEffectPrefs.applyCrossFadeSettings(activity.prefs, activity.commandFramework);
							activity.shortTrack = false;
						}
						// shortTrack was just set from the length test, so this branch runs
						// exactly when the cross-fade settings were applied.
						if (!activity.shortTrack) {
							// DoingCrossFade is saved as true before the task starts. The error
							// branch of command 0 sets it back to false.
							SharedPreferences.Editor e = activity.prefs.edit();
							e.putBoolean("DoingCrossFade", true);
							e.commit();
							activity.albumArtLoader = new AlbumArtFadeTask(activity.trackInfo.m_iTrackId, nextTrackId, null,
									activity.commandFramework, activity,
									CTrackInfo.getScaledArtWidth(activity),
									CTrackInfo.getScaledArtHeight(activity));
							AlbumArtFadeTask aaft = activity.albumArtLoader;
							aaft.setMessenger(activity.replyMessenger);
							aaft.setContext(activity);
							// With gapless playback on, or with a cross-fade length of "0", only
							// the album art fades. The cross-fade pref must hold an integer string
							// or parseInt throws.
							if (activity.prefs.getBoolean("prefKeyGaplessPlayback", false) == true
									|| Integer.parseInt(activity.prefs.getString("prefKeyCrossfadingSecond", "3")) == 0) {
								aaft.setMessage("Performing image fading...");
							} else {
								aaft.setMessage("Performing audio cross fading...");
							}
							aaft.execute();
							// The fade task now holds both ids, so no id stays pending in the
							// handler.
							nextTrackId = -1;
						} else {
							if (activity.albumArtLoader != null) {
								activity.albumArtLoader.recycleBitmaps();
								activity.albumArtLoader = null;
							}
							// A short next track skips the fade and its id is adopted at once.
							if (nextTrackId != -1) {
								activity.trackInfo.m_iTrackId = nextTrackId;
							}
						}
					}
				} else {
					// When the track is not playing or was short, any fade task has its bitmaps
					// released and is dropped, and the next id is adopted directly.
					if (activity.albumArtLoader != null) {
						activity.albumArtLoader.recycleBitmaps();
						activity.albumArtLoader = null;
					}
					if (nextTrackId != -1) {
						activity.trackInfo.m_iTrackId = nextTrackId;
					}
				}
			} else {
				if (activity.trackInfo.m_iIsPlayed == 0) {
					activity.trackInfo.m_iIsPlayed = -1;
				}
			}
			activity.repeatMode = 0;
			// The beta limitation toast appears only when the native library is loaded and the
			// message flags "beta".
			if (CCommandFramework.isLibraryLoaded == true
					&& msg.getData().getBoolean("beta") == true) {
				Toast.makeText(activity, R.string.strPlaybackLimitation, Toast.LENGTH_LONG).show();
			}
			// changeTrack runs after repeatMode and the track fields are updated for this message.
			OpenWith.changeTrack(activity);
			
		} else if (cmd == 3) {
			// Command 3 signals markReady on any pending fade task before the new track is loaded.
			activity.displayUpdateCount++;
			if (activity.albumArtLoader != null) {
				activity.albumArtLoader.markReady();
			}

			int lptTrackId = msg.getData().getInt("lptTrackId");
			// A negative id marks the player stopped. The UI is reset to play with the current
			// time, the service is notified, and the id is masked, for example 0x80000005 becomes
			// 5.
			if (lptTrackId < 0) {
				activity.trackInfo.m_iIsPlayed = -1;
				activity.repeatMode = 0;
				activity.playButton.setImageResource(R.drawable.play);
				String elapsedTimeText = activity.trackInfo.getElapsedTimeText();
				activity.elapsedView.setText(elapsedTimeText);
				activity.progressBar.setProgress(activity.trackInfo.m_iElapsedTime);
				lptTrackId &= 0x7FFFFFFF;
				activity.notifyService();
			}
			// The elapsed time is reset and the track info refetched from the framework before
			// updateUi, so the UI shows the new track from 0.
			activity.trackInfo.m_iTrackId = lptTrackId;
			activity.trackInfo.m_iElapsedTime = 0;
			activity.commandFramework.Pellatia_Command_GetTrackInfo(activity.trackInfo.m_iTrackId,
					activity.trackInfo);
			activity.resetSeekMode(); // Reset Seek Mode
			activity.updateUi();
			activity.checkCrossFade();
			
			// Commands 3, 0 and 35 all end with enabledFlag set to true.
			AudioService.enabledFlag = true;
		} else if (cmd == 0) {
			AudioService.enabledFlag = true;
			int errCode = msg.getData().getInt("ErrorCode");
			// An unmounted SD card is checked before the error code. If the saved Playstate is
			// true, progress resets and the play button is clicked; then an alert is shown whose
			// Ok runs SdCardErrorListener.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				if (activity.prefs.getBoolean("Playstate", false) == true) {
					activity.progressBar.setProgress(0);
					activity.elapsedView.setText("00:00");
					activity.playButton.performClick();
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("SdCard Error");
				builder.setMessage("Sdcard is not Mounted").setCancelable(false).setPositiveButton("Ok",
						new SdCardErrorListener(this));
				AlertDialog alert11 = builder.create();
				alert11.show();
			} else {
				// Error -100 only shows a toast, and -555 stops the engine and opens the memory
				// alert. Every other code first cancels any fade task and clears DoingCrossFade;
				// -222 then tears down the service and finishes at once, while any other value
				// opens the playback error alert.
				if (errCode == -100) {
					Toast.makeText(activity, "Seek operation is not supported for track", Toast.LENGTH_SHORT).show();
				} else if (errCode == -555) {
					activity.commandFramework.Pellatia_Command_Stop(1);
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle("Alloc Mem Failure");
					builder.setMessage("Physical Memory Allocation failure").setCancelable(false).setPositiveButton("Ok",
							new MemoryErrorListener(this));
					AlertDialog alert11 = builder.create();
					alert11.show();
				} else {
					if (activity.albumArtLoader != null) {
						activity.albumArtLoader.cancel();
						activity.albumArtLoader.markReady();
					}
					SharedPreferences.Editor e = activity.prefs.edit();
					e.putBoolean("DoingCrossFade", false);
					e.commit();
					if (errCode == -222) { 
						if (activity.serviceBound) {
							if (activity.serviceMessenger != null) {
								try {
									Message mesg = Message.obtain(null, 2);
									mesg.replyTo = activity.replyMessenger;
									activity.serviceMessenger.send(mesg);
								} catch (final RemoteException e1) {
								}
							}
							activity.unbindService(activity.serviceConnection);
							activity.serviceBound = false;
						}
						activity.commandFramework.Pellatia_Command_Stop(1);
						activity.trackInfo.m_iIsPlayed = -1;
						activity.repeatMode = 0;
						activity.playButton.setImageResource(R.drawable.play);
						activity.finish();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle(" Playback Error ");
						builder.setMessage(" File not supported ").setCancelable(false)
								.setPositiveButton("Ok", new PlaybackErrorListener(this));
						AlertDialog alert11 = builder.create();
						alert11.show();
					}
				}
				// resetSeekMode runs for every error code while the card is mounted, but not on
				// the unmounted path.
				activity.resetSeekMode();
			}
		} else if (cmd == 35) {
			// Command 35 copies the service's "newState" into m_iIsPlayed and redraws.
			int trackState = msg.getData().getInt("newState");
			activity.trackInfo.m_iIsPlayed = trackState;
			activity.updateUi();
			AudioService.enabledFlag = true;
		} else if (cmd == 100) {
			// Message type 100 is ignored.
		}
	}
}
