/*
 * Turns incoming messages into UI and playback changes on the shared PlayerUI. A what of 4
 * restores state from the intent once. Every other message is dispatched on its "msg" data key: 1
 * updates elapsed time, 2 starts a track change with an optional fade task, 3 loads the track id
 * it carries, 0 reports errors, 35 sets the play state, and 100 releases the fade task. The
 * "DoingCrossFade" preference is set true only when a fade task starts. It is cleared by 100, by 3
 * and by the generic playback error.
 */
package com.pellatia.playerui;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.pellatia.library.AudioEffectPrefs;
import com.pellatia.library.AudioService;
import com.pellatia.utils.AlbumArtFadeTask;
import com.pellatia.utils.CCommandFramework;
import com.pellatia.wp.R;

final class PlaybackHandler extends Handler {
	PlayerUI playerUI;
	/**
	 * Next track id read from a msg-2 message, where -1 means none is pending. A fade task that
	 * takes the id over resets it to -1.
	 */
	private int pendingTrackId;

	PlaybackHandler(PlayerUI playerui) {
		pendingTrackId = -1;
		playerUI = playerui;
	}

	@Override
	public final void handleMessage(Message message) {
		// what==4 restores from the intent at most once, because restored latches to true after
		// the first restore.
		if (message.what == 4 && !playerUI.restored) {
			if (playerUI.trackInfo.m_iTrackId == -5)
				playerUI.suppressResume = false;
			playerUI.restoreFromIntent();
			playerUI.restored = true;
		} else {
			// A what-4 message that arrives after the restore also reaches this point and is
			// dispatched on its "msg" key.
			int msgType = message.getData().getInt("msg");
			if (msgType == 1) {
				playerUI.retryCount = 0;
				int elapseTime = message.getData().getInt("elapseTime");
				int diff = elapseTime - playerUI.trackInfo.m_iElapsedTime;
				int seekStep = playerUI.seekSpeed * playerUI.seekDirection
						* 1000;
				// While seeking, a report is shown only once it has moved at least one step in the
				// seek direction. With seekSpeed 2 forward the step is 2000, so with 10000 shown a
				// report of 13000 is taken and 11000 is dropped. Backward the step is -2000, so
				// diff must be -2000 or less. With no seek, every report is taken.
				if (((playerUI.seekDirection == 1) && (diff >= seekStep))
						|| ((playerUI.seekDirection == -1) && (diff <= seekStep))
						|| (playerUI.seekDirection == 0)) {
					playerUI.trackInfo.m_iElapsedTime = elapseTime;
					// The value is clamped so the text and progress bar never pass the track's
					// total time.
					if (playerUI.trackInfo.m_iElapsedTime > playerUI.trackInfo.m_iTotalTime) {
						playerUI.trackInfo.m_iElapsedTime = playerUI.trackInfo.m_iTotalTime;
					}
					String elptime = playerUI.trackInfo.getElapsedTimeText();
					playerUI.elapsedTimeText.setText(elptime);
					playerUI.progressBar
							.setProgress(playerUI.trackInfo.m_iElapsedTime);
				}
			} else if (msgType == 100) {
				// The fade task is dropped so that a later msg 2 finds albumArtLoader null and can
				// start a new one.
				if (playerUI.albumArtLoader != null) {
					playerUI.albumArtLoader.recycleBitmaps();
					playerUI.albumArtLoader = null;
				}
				SharedPreferences.Editor editor = playerUI.prefs.edit();
				editor.putBoolean("DoingCrossFade", false);
				editor.commit();
			} else if (msgType == 2) {
				// The next id is read and a fade considered only at seekSpeed 1. At any other
				// speed, a stopped state of 0 is only turned into -1.
				if (playerUI.seekSpeed == 1) {
					pendingTrackId = message.getData().getInt("nextTrackId");
					// A negative id marks the last track of the playlist
					if (pendingTrackId < 0) {
						// Masking clears the sign bit to recover the id, so 0x80000005 becomes 5.
						pendingTrackId = 0x7fffffff & pendingTrackId;
						playerUI.albumArtLoader = new AlbumArtFadeTask(playerUI.trackInfo.m_iTrackId,
								pendingTrackId, playerUI.spectrumView, playerUI.player,
								playerUI, playerUI.spectrumView.getViewWidth(),
								playerUI.spectrumView.getSpectrumHeight());
						playerUI.albumArtLoader
								.setAlbumArtView(playerUI.spectrumView);
						// From and to are the same track here: the task keeps the art shown now.
						playerUI.albumArtLoader
								.setPrevBitmap(playerUI.spectrumView.getAlbumArt());
						playerUI.albumArtLoader
								.setMessenger(playerUI.replyMessenger);
						playerUI.albumArtLoader.setContext(playerUI);
						playerUI.albumArtLoader
								.setMessage("Performing audio fade out for last track of playlist");
						playerUI.albumArtLoader.execute(new Void[0]);
					} else if ((playerUI.trackInfo.m_iIsPlayed == 1)
							&& !playerUI.shortTrack) {
						// While a fade task is already running, no new task is made and the
						// pending id is not applied.
						if (playerUI.albumArtLoader == null) {
							int duration[] = new int[1];
							playerUI.player.Pellatia_Command_GetTrackInfo(
									pendingTrackId, 6, duration);
							// The duration is read into a one-element array using info index 6. A
							// value under 16000 resets cross-fade and sets shortTrack. While
							// shortTrack stays true, later msg-2 messages take the no-fade branch
							// below.
							if (duration[0] < 16000) {
								AudioEffectPrefs
										.resetCrossFade(playerUI.player);
								playerUI.shortTrack = true;
							} else {
								AudioEffectPrefs.applyCrossFadeSettings(
										playerUI.prefs, playerUI.player);
								playerUI.shortTrack = false;
							}
							if (!playerUI.shortTrack) {
								SharedPreferences.Editor editor = playerUI.prefs.edit();
								editor.putBoolean("DoingCrossFade", true);
								editor.commit();
								playerUI.albumArtLoader = new AlbumArtFadeTask(
										playerUI.trackInfo.m_iTrackId, pendingTrackId, playerUI.spectrumView,
										playerUI.player, playerUI,
										playerUI.spectrumView.getViewWidth(), playerUI.spectrumView.getSpectrumHeight());
								playerUI.albumArtLoader
										.setAlbumArtView(playerUI.spectrumView);
								playerUI.albumArtLoader
										.setMessenger(playerUI.replyMessenger);
								playerUI.albumArtLoader.setContext(playerUI);
								// The task's label mentions cross fading only when gapless
								// playback is off and the cross-fade seconds setting, "3" by
								// default, parses to a value other than zero.
								if (!playerUI.prefs.getBoolean(
										"prefKeyGaplessPlayback", false)
										&& Integer
												.parseInt(playerUI.prefs
														.getString(
																"prefKeyCrossfadingSecond",
																"3")) != 0)
									playerUI.albumArtLoader
											.setMessage("Performing audio cross fading...");
								else
									playerUI.albumArtLoader
											.setMessage("Performing image fading...");
								playerUI.albumArtLoader.execute(new Void[0]);
								pendingTrackId = -1;
							} else {
								if (playerUI.albumArtLoader != null) {
									playerUI.albumArtLoader.recycleBitmaps();
									playerUI.albumArtLoader = null;
								}
								// Without a fade, the next id is applied at once, unless repeat-one
								// (changeTrack plays m_iTrackId again) keeps the current track.
								if (pendingTrackId != -1 && playerUI.repeatButtonHelper.getRepeatMode() != 2) {
									playerUI.trackInfo.m_iTrackId = pendingTrackId;
								}
							}
						}
					} else {
						if (playerUI.albumArtLoader != null) {
							playerUI.albumArtLoader.recycleBitmaps();
							playerUI.albumArtLoader = null;
						}
						if (pendingTrackId != -1 && playerUI.repeatButtonHelper.getRepeatMode() != 2) {
							playerUI.trackInfo.m_iTrackId = pendingTrackId;
						}
					}
				} else if (playerUI.trackInfo.m_iIsPlayed == 0)
					playerUI.trackInfo.m_iIsPlayed = -1;
				playerUI.retryCount = 0;
				// The playback-limitation toast appears only when the library is loaded and the
				// message's "beta" flag is true.
				if (CCommandFramework.isLibraryLoaded
						&& message.getData().getBoolean("beta"))
					Toast.makeText(playerUI, R.string.strPlaybackLimitation, Toast.LENGTH_LONG)
							.show();
				// The track is changed only when not seeking backward.
				if (playerUI.seekDirection >= 0) {
					PlayerUI.changeTrack(playerUI, 1, 0);
				}
			} else if (msgType == 3) {
				// The count is raised, and any fade task is marked ready with the cross-fade flag
				// cleared, before the new track is loaded.
				playerUI.trackChangeCount++;
				if (playerUI.albumArtLoader != null)
					playerUI.albumArtLoader.markReady();
				SharedPreferences.Editor editor = playerUI.prefs.edit();
				editor.putBoolean("DoingCrossFade", false);
				editor.commit();
				int trackId = message.getData().getInt("lptTrackId");
				// A negative id means playback stopped on this track. The spectrum is paused and
				// hidden, the controls are shown as stopped and a status request is sent. Then the
				// sign bit is cleared to get the id back.
				if (trackId < 0) {
					if (playerUI.spectrumView != null) {
						playerUI.spectrumView.setPaused(true);
						playerUI.spectrumView.setShowSpectrum(false);
					}
					playerUI.trackInfo.m_iIsPlayed = -1;
					playerUI.retryCount = 0;
					playerUI.playButton.setImageResource(R.drawable.play_button);
					String elptime = playerUI.trackInfo.getElapsedTimeText();
					playerUI.elapsedTimeText.setText(elptime);
					playerUI.progressBar
							.setProgress(playerUI.trackInfo.m_iElapsedTime);
					trackId = trackId & 0x7fffffff;
					playerUI.requestStatus();
				}
				// Elapsed time is zeroed before the track info is fetched again. Seek state,
				// display and album art are then refreshed in that order.
				playerUI.trackInfo.m_iTrackId = trackId;
				playerUI.trackInfo.m_iElapsedTime = 0;
				playerUI.player.Pellatia_Command_GetTrackInfo(
						playerUI.trackInfo.m_iTrackId, playerUI.trackInfo);
				playerUI.resetSeek();
				playerUI.updateDisplay();
				playerUI.loadAlbumArt();
				AudioService.enabledFlag = true;
			} else if (msgType == 0) {
				AudioService.enabledFlag = true;
				int errorCode = message.getData().getInt("ErrorCode");
				// Unmounted external storage takes precedence over the error code. If the saved
				// play state is on, the progress is zeroed and the play button is clicked, and the
				// dialog's button stops playback and finishes the screen.
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					if (playerUI.prefs.getBoolean("Playstate", false)) {
						playerUI.progressBar.setProgress(0);
						playerUI.elapsedTimeText.setText("00:00");
						playerUI.playButton.performClick();
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(playerUI);
					builder.setTitle("SdCard Error");
					builder.setMessage("Sdcard is not Mounted")
							.setCancelable(false)
							.setPositiveButton("Ok", new StopAndExitClickListener(this));
					builder.create().show();
				} else {

					// -100 only shows a toast. -555 stops the player and exits through
					// ExitClickListener. Any other code cancels a running fade and offers to skip
					// to the next track.
					if (errorCode == -100)
						Toast
								.makeText(
										playerUI,
										"Seek operation is not supported for track",
										Toast.LENGTH_SHORT).show();

					else if (errorCode == -555) {
						playerUI.player.Pellatia_Command_Stop(1);

						AlertDialog.Builder builder1 = new AlertDialog.Builder(playerUI);
						builder1.setTitle("Alloc Mem Failure");
						builder1.setMessage(
								"Physical Memory Allocation failure")
								.setCancelable(false).setPositiveButton("Ok",
										new ExitClickListener(this));
						builder1.create().show();

					} else {

						if (playerUI.albumArtLoader != null) {
							playerUI.albumArtLoader.cancel();
							playerUI.albumArtLoader.markReady();
						}
						SharedPreferences.Editor editor = playerUI.prefs.edit();
						editor.putBoolean("DoingCrossFade", false);
						editor.commit();

						AlertDialog.Builder builder2 = new AlertDialog.Builder(playerUI);
						builder2.setTitle("Playback Error");
						builder2.setMessage("File not supported Going for next track")

						.setCancelable(false)
								.setPositiveButton("Ok", new NextTrackClickListener2(this));
						builder2.create().show();
					}
					// Seek state is reset after every error except unmounted storage.
					playerUI.resetSeek();
				}

			} else if (msgType == 35) {
				int newState = message.getData().getInt("newState");
				// The new state is stored as sent, with no range check, before the display is
				// refreshed.
				playerUI.trackInfo.m_iIsPlayed = newState;
				playerUI.updateDisplay();
				AudioService.enabledFlag = true;
			}
		}
		return;

	}
}
