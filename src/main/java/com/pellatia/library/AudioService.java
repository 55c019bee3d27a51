/*
 * Runs the background playback side of the player. Once a start intent carrying a true
 * "ValidStart" extra arrives, it brings up a shared native command engine, pushes the saved audio
 * effect settings into it and starts a polling thread; any other start clears the saved playback
 * flag and stops the service. Playback goes through either the native engine or an Android
 * MediaPlayer, chosen by the "prefKeyCodecOption" preference, and only the MediaPlayer path runs a
 * one-second elapsed-time updater. Bound UI clients reach the service through a static Messenger
 * and get Bundle messages keyed by a "msg" code; with no client bound, the service advances tracks
 * itself and keeps a foreground notification. Track id, resume time, playlist and playback flag
 * are persisted in the default SharedPreferences, and static helpers for library scans,
 * deleted-track checks and the native engine threads share the same static engine instance.
 */
package com.pellatia.library;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.pellatia.playerui.OpenWith;
import com.pellatia.utils.CCommandFramework;
import com.pellatia.utils.CTrackInfo;
import com.pellatia.utils.LastPlayedTrack;
import com.pellatia.utils.RemoteControlReceiver;
import com.pellatia.utils.TrackSelectListener;
import com.pellatia.utils.VolumeDbUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Most state is static, so the engine, labels, index range and thread handles outlive a single
 * service instance and are shared with the static helpers. Instance fields hold the player and
 * playlist position of the running service.
 */
public class AudioService extends Service {

	/**
	 * The one shared engine. initFramework creates and initialises it. startNativeThreads,
	 * savePlaylistState and broadcastTrackInfo create a bare one when it is null, and
	 * releaseFramework sets it back to null.
	 */
	static CCommandFramework commandFramework;
	/**
	 * Holds the AudioTrack handed to the engine in startNativeThreads; it stays null until that
	 * call.
	 */
	private static CHolderAudioTrack audioHolder;
	/**
	 * Handles for the six native worker threads created in startNativeThreads; only avThread is
	 * read back, by isEngineAlive.
	 */
	private static Thread avThread, audioThread, speedThread, ppmThread,
			uieThread, cfThread;
	/**
	 * Set true only after handleStartIntent has finished setup, and reset in onCreate and
	 * onDestroy; it turns later start intents into no-ops.
	 */
	public static boolean serviceRunning;
	private static boolean initialized;
	/**
	 * Milliseconds taken by the last rescanLibrary or scanSingleFile run; it stays 0 until a scan
	 * completes.
	 */
	private static long scanDurationMs = 0;
	private static String primaryLabel;
	private static String secondaryLabel;
	private static TrackSelectListener playbackListener = null;
	/**
	 * Rewritten on every isCodecOption call: 100 for the native engine path, 101 for the
	 * MediaPlayer path.
	 */
	private static int codecOption;

	public static Boolean enabledFlag = true;
	public static boolean rescanInProgress = false;

	/**
	 * Both handles are looked up once by reflection in the static block and stay null when
	 * AudioManager lacks the methods; in that case media button registration is skipped.
	 */
	private static Method registerMediaButtonMethod;
	private static Method unregisterMediaButtonMethod;
	/**
	 * Single-thread scheduler created by startUpdateTimer and shut down by stopUpdateTimer;
	 * callers set it to null afterwards.
	 */
	static ScheduledExecutorService positionUpdater;

	/**
	 * 
	 * Initializes the Pellatia Command Framework
	 * 
	 * @param ctx
	 *            The calling context.
	 * @return Returns an instance of the Library, or null when the
	 *         initialization fails
	 */
	public static CCommandFramework initFramework(Context ctx) {

		// If the instance already exists, return the same instance
		if (commandFramework == null) {

			ctx.getFilesDir().getAbsolutePath();

			// Create new instance of the CCommandFramework object
			commandFramework = new CCommandFramework();

			// Initialize the CF
			int result = commandFramework.Pellatia_Command_Init();

			// A negative init result tears the half-built instance down through releaseFramework,
			// which also nulls the static field, so the next call starts over with a fresh
			// instance.
			if (result < 0) {
				releaseFramework();
				return null;
			}
		}
		// Later calls return the existing instance unchanged, whatever context they pass.
		return commandFramework;
	}

	/**
	 * Plain stored values with no range checks; the service code here does not read them, and they
	 * pass only through the accessors below.
	 */
	private static int startIndex;
	private static int endIndex;

	public static void setStartIndex(int i) {
		startIndex = i;
	}

	public static void setEndIndex(int i) {
		endIndex = i;
	}

	public static int getStartIndex() {
		return startIndex;
	}

	public static int getEndIndex() {
		return endIndex;
	}

	public static String getPrimaryLabel() {
		return primaryLabel;
	}

	public static String getSecondaryLabel() {
		return secondaryLabel;
	}

	public static void setPrimaryLabel(String s) {
		primaryLabel = s;
	}

	public static void setSecondaryLabel(String s) {
		secondaryLabel = s;
	}

	/**
	 * The listener receives onTrackSelected("", 40) after each notification sent by
	 * sendNotification; null turns this off.
	 */
	public static void setPlaybackListener(TrackSelectListener listener) {
		playbackListener = listener;
	}

	/**
	 * Set by startPlayer and pausePlayer, so it tracks the MediaPlayer path only.
	 */
	boolean paused;
	/**
	 * 0 means no UI is showing; resumePlayback posts a notification only in that case.
	 */
	int uiVisible;
	/**
	 * Set by pausePlayback, resumePlayback and handlePreparedWithoutClients, and each time written
	 * to "IsPlaybackOn".
	 */
	boolean playing = false;
	/**
	 * Set by changeTrack when the engine returns a negative track id; it makes changeTrack stop
	 * instead of play.
	 */
	private boolean trackError = false;
	/**
	 * Messengers of bound UI clients. sendMessageToUI drops any client whose send throws
	 * RemoteException, and an empty list makes changeTrack play the next track itself.
	 */
	ArrayList clients;
	String callState;
	private NotificationManager notificationManager;
	boolean playingBeforeCall;
	/**
	 * Created in onCreate and returned by onBind and getMessenger; it is null before the first
	 * onCreate.
	 */
	private static Messenger serviceMessenger;
	/**
	 * Holds the value from VolumeDbUtil.getVolumeDb, read when the service starts; lastVolume
	 * keeps the last value seen.
	 */
	float volume;
	float lastVolume;
	MediaPlayer mediaPlayer;
	private Thread playbackThread;
	private Runnable backgroundTask;
	SharedPreferences prefs;
	Handler handler;
	int playlistIndex;
	int playlistId;
	String playlistName;
	/**
	 * When non-null, the notification opens OpenWith instead of the library player.
	 */
	String currentTrackPath;
	/**
	 * The engine's id for the current track, persisted as "lptTrackId".
	 */
	int trackId;
	/**
	 * Position in milliseconds, taken from MediaPlayer.getCurrentPosition in stopPlayback and
	 * persisted as "lptResumeTime".
	 */
	int elapsedTime;
	/**
	 * Stops startUpdateTimer from creating a second scheduler while one is running.
	 */
	static boolean updaterRunning;

	private AudioManager audioManager;
	private TelephonyManager telephonyManager;
	private ShutdownReceiver shutdownReceiver;
	private PhoneStateListener phoneListener;
	private BroadcastReceiver controlReceiver;
	private ComponentName mediaButtonReceiver;
	/**
	 * Makes sure startForeground runs only once per foreground period; hideNotification resets it.
	 */
	private boolean foregroundStarted;

	static {
		// Both lookups share one try block, and a NoSuchMethodException leaves any handle not yet
		// found as null.
		try {
			if (registerMediaButtonMethod == null)
				registerMediaButtonMethod = AudioManager.class.getMethod(
						"registerMediaButtonEventReceiver",
						new Class[] { ComponentName.class });
			if (unregisterMediaButtonMethod == null)
				unregisterMediaButtonMethod = AudioManager.class.getMethod(
						"unregisterMediaButtonEventReceiver",
						new Class[] { ComponentName.class });
		} catch (NoSuchMethodException e) {
		}
	}

	/**
	 * controlReceiver is only created here; onCreate registers it and onDestroy unregisters it.
	 */
	public AudioService() {
		foregroundStarted = false;
		uiVisible = 0;
		playingBeforeCall = false;
		trackError = false;
		clients = new ArrayList();
		callState = "N/A";
		backgroundTask = null;
		playing = false;
		controlReceiver = new PlaybackReceiver(this);
	}

	/**
	 * Reads the preference on each call, defaulting to true. For example, with the key unset,
	 * codecOption becomes 100 and the native engine path is chosen; false selects the MediaPlayer
	 * path.
	 */
	private boolean isCodecOption() {
		if (prefs.getBoolean("prefKeyCodecOption", true)) {
			codecOption = 100;
		} else {
			codecOption = 101;
		}
		if (codecOption == 100) {
			return true;
		} else
			return false;
	}

	/**
	 * A null intent (as a START_STICKY restart delivers) or one without a true "ValidStart" extra
	 * hides the notification, saves "IsPlaybackOn" as false and stops the service.
	 */
	private void handleStartIntent(Intent intent) {

		if (intent == null) {
			hideNotification();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("IsPlaybackOn", false);
			editor.commit();
			stopSelf();
			return;
		}
		boolean validStart = intent.getBooleanExtra("ValidStart", false);
		if (!validStart) {
			hideNotification();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("IsPlaybackOn", false);
			editor.commit();
			stopSelf();
			return;
		}
		// onStart and onStartCommand both lead here, so after the first successful start, repeated
		// starts leave the engine and polling thread untouched.
		if (serviceRunning) {
			return;
		}

		// Initialize the Framework object
		commandFramework = initFramework(this);
		// On init failure the service stops without setting serviceRunning, so onDestroy skips the
		// engine teardown.
		if (commandFramework == null) {
			stopSelf();
			return;
		}
		volume = VolumeDbUtil.getVolumeDb(this);
		if (volume != lastVolume) {
			lastVolume = volume;
		}
		// The effects are applied from the saved preferences before any playback starts.
		AudioEffectPrefs.applyCrossFadeSettings(prefs, commandFramework);
		AudioEffectPrefs.applyBassValue(prefs, commandFramework);
		AudioEffectPrefs.applyTrebleValue(prefs, commandFramework);
		AudioEffectPrefs.applyReverbEnvironment(prefs, commandFramework);
		AudioEffectPrefs.applyEqGraphData(prefs, commandFramework);
		AudioEffectPrefs.applyStereoWidening(prefs, commandFramework);

		// Sort order defaults to 0; changeTrack reads the same key and reverses the step when it
		// is 1.
		int sortVal = prefs.getInt("prefKeySortOrder", 0);
		commandFramework.Pellatia_Command_SetSortOrder(sortVal);

		// Cleared so the first startUpdateTimer call after start can create a scheduler.
		updaterRunning = false;

		backgroundTask = new PollingRunnable(this);
		handler = new ServiceHandler2(this);
		playbackThread = new Thread(backgroundTask, "ServiceBackgroundThread");
		playbackThread.start();
		// Set only after the polling thread is running; onDestroy relies on this to know that
		// playbackThread exists.
		serviceRunning = true;
	}

	/**
	 * Walks the list from the end, so removing the failing client at i does not shift the clients
	 * still to be visited; the same Message object goes to every client.
	 */
	void sendMessageToUI(Message message) {
		for (int i = clients.size() - 1; i >= 0; i--)
			try {
				// Guards the lookup once removals have emptied the list.
				if (clients.size() != 0) {
					Messenger msgr = (Messenger) clients.get(i);

					msgr.send(message);
				}
			} catch (RemoteException remoteexception) {
				// A RemoteException means the client's Messenger can no longer be reached, so it
				// is dropped for good.
				clients.remove(i);
			} catch (Exception exception) {
				// Any other failure is only printed, and the client stays in the list.
				exception.printStackTrace();
			}
	}

	private void savePlaybackState(boolean flag) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("IsPlaybackOn", flag);
		editor.commit();
	}

	/**
	 * False before startNativeThreads has run; only the AV engine thread is checked.
	 */
	public static boolean isEngineAlive() {
		if (avThread == null) {
			return false;
		} else
			return avThread.isAlive();
	}

	/**
	 * Builds all six threads, then a 48 kHz stereo 16-bit streaming AudioTrack sized to the
	 * platform minimum buffer, and hands it to the engine before any thread starts.
	 */
	public static void startNativeThreads() {
		avThread = new Thread(new AVEngineThread(), "AV Engine native");
		audioThread = new Thread(new AudioEngineThread(), "AEngine native");
		speedThread = new Thread(new VSPThread(), "Variable Speed Playback native");
		ppmThread = new Thread(new PPMThread(), "PPM native");
		uieThread = new Thread(new UIEThread(), "UIE native");
		cfThread = new Thread(new CFEThread(), "CF native");

		audioHolder = new CHolderAudioTrack();
		int bufsiz = AudioTrack.getMinBufferSize(48000,
				AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		audioHolder.m_atMain = new AudioTrack(AudioManager.STREAM_MUSIC, 48000,
				AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT,
				bufsiz, AudioTrack.MODE_STREAM);
		// Without a prior initFramework, a new engine is created without Pellatia_Command_Init so
		// the track can still be handed over.
		if (commandFramework == null) {
			commandFramework = new CCommandFramework();
		}
		commandFramework.Pellatia_Command_SetAudioTrack(audioHolder);
		avThread.start();
		audioThread.start();
		speedThread.start();
		ppmThread.start();
		uieThread.start();
		cfThread.start();

	}

	public static Messenger getMessenger() {
		return serviceMessenger;
	}

	public static boolean isServiceRunning() {
		return serviceRunning;
	}

	public static void rescanLibrary(Context context) {
		// A full drive scan runs only when the check returns 0. The library is then sorted with
		// modes 0 and 4, and any saved last-played track is cleared.
		int state = commandFramework.Pellatia_Command_CheckNoRecords();
		// Requires commandFramework to be non-null; a non-zero check result skips the scan and
		// leaves scanDurationMs unchanged.
		if (state == 0)
		{
			isExternalVolumeReady(context);
			long startTime = System.currentTimeMillis();
			commandFramework.Pellatia_Command_ScanDrive();

			commandFramework.Pellatia_Command_Sort(0);
			commandFramework.Pellatia_Command_CheckNoRecords();
			commandFramework.Pellatia_Command_Sort(4);
			SharedPreferences prf = PreferenceManager
					.getDefaultSharedPreferences(context);
			if (LastPlayedTrack.isPresent(prf)) {
				LastPlayedTrack.clearPreferences(prf);
			}
			// The measured time covers the scan, both sorts and the clearing of the last-played
			// preferences.
			scanDurationMs = System.currentTimeMillis() - startTime;

		}
	}

	/**
	 * Drops the tracks whose files are gone. Deleted tracks make the last-played entry and folder
	 * state stale, so both are cleared and playback is stopped. Returns the engine's answer, 0 when
	 * nothing was deleted.
	 */
	public static int checkDeletedTracks(Context context) {
		int deleted = commandFramework.Pellatia_Command_Checkdeletedtrack();
		if (deleted != 0) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			LastPlayedTrack.clearPreferences(prefs);
			FolderViewUI.resetFolders();
			// Playback is stopped only when the saved flag says it is on, and the flag is then
			// cleared.
			if (prefs.getBoolean("IsPlaybackOn", false)) {
				commandFramework.Pellatia_Command_Stop(1);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("IsPlaybackOn", false);
				editor.commit();
			}
		}
		return deleted;
	}

	/**
	 * Scans only the file at OpenWith.currentTrackPath and returns the engine's result unchanged.
	 * The last-played track is cleared whatever that result is.
	 */
	public static int scanSingleFile(Context context) {
		isExternalVolumeReady(context);
		long startTime = System.currentTimeMillis();
		int scanValue = commandFramework.Pellatia_Command_ScanOneFile(OpenWith.currentTrackPath);

		commandFramework.Pellatia_Command_CheckNoRecords();

		// LPT Begin
		SharedPreferences prf = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (LastPlayedTrack.isPresent(prf)) {
			LastPlayedTrack.clearPreferences(prf);
		}
		// LPT End
		scanDurationMs = System.currentTimeMillis() - startTime;

		return (scanValue);
	}

	/**
	 * Returns true only when the media scanner query yields exactly one row whose first column is
	 * "external". A null cursor gives false, and any exception, including a ClassCastException for
	 * a context that is not an Activity, is printed and also gives false.
	 */
	private static boolean isExternalVolumeReady(Context context) {
		try {
			Cursor cursor = ((Activity) context).managedQuery(
					MediaStore.getMediaScannerUri(), new String[] { "volume" },
					null, null, null);
			if (cursor == null) {
				return false;
			}
			boolean isReady = false;
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				isReady = "external".equals(cursor.getString(0));
			}
			((Activity) context).stopManagingCursor(cursor);
			cursor.close();
			return isReady;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The engine's string for selector 10 of the track becomes the data source path. Any previous
	 * player is stopped and released first, then a new one is wired to the four listeners and
	 * prepared asynchronously. A result of 0 only means preparation began; -1 means a step threw
	 * and the player was released.
	 */
	int startPlayback(int trackId) {
		String trackPath = null;
		try {
			trackPath = commandFramework.Pellatia_Command_GetTrackInfo(trackId,
					10, "");
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setScreenOnWhilePlaying(true);
			mediaPlayer.setOnErrorListener(new ErrorListener(this));
			mediaPlayer.setOnSeekCompleteListener(new SeekCompleteListener(this));
			mediaPlayer.setOnCompletionListener(new CompletionListener(this));
			mediaPlayer.setOnPreparedListener(new PreparedListener(this));
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(trackPath);
			mediaPlayer.prepareAsync();

			return 0;
		} catch (Exception ex) {
			try {
				if (mediaPlayer != null) {
					mediaPlayer.stop();
					mediaPlayer.release();
					mediaPlayer = null;
				}
				return -1;
			} catch (Exception ex1) {
				// stop() throws on a player that never got a source, so it is released here.
				mediaPlayer.release();
				mediaPlayer = null;
				return -1;
			}
		}
	}

	/**
	 * With saveTime 1, the current position is stored in elapsedTime and "lptResumeTime" before
	 * release; any other value discards it. The timer is stopped in both branches, and clients
	 * always get msg 33 with elapseTime 0, even when no player exists. The result is always 0.
	 */
	int stopPlayback(int saveTime) {
		if (mediaPlayer != null) {

			if (saveTime == 1) {

				elapsedTime = mediaPlayer.getCurrentPosition();
				saveResumeTime();
			}

			stopUpdateTimer();

			positionUpdater = null;

			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		} else {
			stopUpdateTimer();
			positionUpdater = null;
		}
		Bundle bundle = new Bundle();
		Message msg = new Message();
		bundle.putInt("msg", 33);
		bundle.putInt("elapseTime", 0);
		msg.setData(bundle);
		sendMessageToUI(msg);
		return 0;

	}

	/**
	 * The position is in milliseconds; without a player this does nothing and still returns 0.
	 */
	int seekPlayer(int position) {
		if (mediaPlayer != null) {
			mediaPlayer.seekTo(position);
		}
		return 0;
	}

	// Starts the periodic elapsed time sender when the media player is used
	void startUpdateTimer() {
		// Runs only on the MediaPlayer path (preference false) and only when no updater is
		// running. The first tick comes after one second, then one every second.
		if (!updaterRunning && !prefs.getBoolean("prefKeyCodecOption", true)) {
			positionUpdater = Executors.newSingleThreadScheduledExecutor();
			positionUpdater.scheduleAtFixedRate(new UpdateTimeTask(this),
					1000L, 1000L, TimeUnit.MILLISECONDS);
			updaterRunning = true;
		}
	}

	/**
	 * Both player helpers do nothing without a player and always return 0.
	 */
	int startPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.start();
			paused = false;
		}
		return 0;
	}

	int pausePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
			paused = true;
		}
		return 0;
	}

	@Override
	public void onCreate() {
		int nativeInit = CTrackInfo.initNativeLibrary(this);
		// A result of 0 from the native library init only shows a warning; the service keeps
		// starting.
		if (nativeInit == 0) {
			Toast.makeText(this,
					"Installation corrupted, running pellatia audio player in abnormal mode",
					Toast.LENGTH_SHORT).show();
		}
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		shutdownReceiver = new ShutdownReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SHUTDOWN);
		registerReceiver(shutdownReceiver, filter);

		// The Messenger must exist before any bind, because onBind returns its binder.
		serviceMessenger = new Messenger(new ServiceHandler(this));
		initialized = true;
		serviceRunning = false;
		lastVolume = 0;
		volume = 0;
		// Setup the receiver

		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction("com.pellatia.service_command");
		intentfilter.addAction("com.pellatia.toggle_play_pause");
		registerReceiver(controlReceiver, intentfilter);
		// With readAgain false, defaults are written only for keys that have never been set, so
		// saved choices survive.
		PreferenceManager.setDefaultValues(this, com.pellatia.wp.R.xml.preferences,
				false);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		phoneListener = new PhoneStateHandler(this);
		// onDestroy passes LISTEN_NONE to stop listening.
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		// Clears any foreground state before the first notification; sendNotification enters the
		// foreground on demand.
		stopForeground(true);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mediaButtonReceiver = new ComponentName(
				getString(com.pellatia.wp.R.string.strPackageName),
				RemoteControlReceiver.class.getName());
		try {

			// Exceptions thrown by the platform method are unwrapped and rethrown as they are,
			// while an IllegalAccessException is ignored.
			if (registerMediaButtonMethod != null)
				registerMediaButtonMethod.invoke(audioManager,
						new Object[] { mediaButtonReceiver });
		} catch (InvocationTargetException e) {
			Throwable c = e.getCause();
			if (c instanceof RuntimeException)
				throw (RuntimeException) c;
			if (c instanceof Error)
				throw (Error) c;
			else
				throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		// The playlist id comes from the binding intent and is 0 when the extra is absent.
		playlistId = intent.getIntExtra("PlayListId", 0);
		return serviceMessenger.getBinder();
	}

	@Override
	public void onRebind(Intent intent) {
	}

	@Override
	public boolean onUnbind(Intent intent) {

		// Returning true makes the system call onRebind, rather than onBind, when a client binds
		// again.
		return true;
	}

	@Override
	public void onStart(Intent intent, int startId) {

		handleStartIntent(intent);
	}

	@Override
	@SuppressWarnings("deprecation")
	public int onStartCommand(Intent intent, int flags, int startId) {

		handleStartIntent(intent);
		// START_STICKY has the system restart the service after it is killed, with a null intent
		// that handleStartIntent treats as a stop.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		hideNotification();
		unregisterReceiver(shutdownReceiver);
		try {
			if (unregisterMediaButtonMethod != null)
				unregisterMediaButtonMethod.invoke(audioManager,
						new Object[] { mediaButtonReceiver });
		} catch (InvocationTargetException e) {
			Throwable c = e.getCause();
			if (c instanceof RuntimeException)
				throw (RuntimeException) c;
			if (c instanceof Error) {
				throw (Error) c;
			} else {
				throw new RuntimeException(e);
			}
		} catch (IllegalAccessException e) {
		}
		unregisterReceiver(controlReceiver);
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		// The engine teardown runs only when handleStartIntent finished setup. The polling thread
		// is interrupted, the player stopped without saving its position and poll updates ended
		// before the engine is released and the playback flag saved as false.
		if (initialized && serviceRunning) {
			playbackThread.interrupt();
			stopPlayback(0);
			commandFramework.Pellatia_Command_TerminatePollUpdates();

			initialized = false;
			serviceRunning = false;
			releaseFramework();
			savePlaybackState(false);
		}
	}

	/**
	 * Stops and terminates the engine, then releases its output track when one was created.
	 * Nulling the static field lets initFramework build a new instance next time.
	 */
	private static void releaseFramework() {
		if (commandFramework != null) {
			commandFramework.Pellatia_Command_Stop(1);
			commandFramework.Pellatia_Command_Terminate();
			// The library launcher starts the engine threads without an output track.
			if (audioHolder != null) {
			audioHolder.m_atMain.release();
			audioHolder.m_atMain = null;
			audioHolder = null;
			}
			commandFramework = null;
		}

	}

	/**
	 * A sort order of 1 reverses direction, so for example step 1 is sent as -1. A negative engine
	 * result marks an error, and masking with 0x7fffffff keeps the low 31 bits as the id:
	 * 0x80000005 becomes track 5 with trackError set. The id is saved either way. With no client
	 * bound the service plays or stops itself; otherwise clients get msg 3 with the id and the
	 * error flag.
	 */
	final void changeTrack(int step, int mode) {
		trackError = false;
		int sortOrder = prefs.getInt("prefKeySortOrder", 0);
		if (sortOrder == 1) {
			step = step * -1;
		}
		int newTrackId = commandFramework.Pellatia_Command_ChangeTrack(step, mode);
		if (newTrackId < 0) {
			newTrackId &= 0x7fffffff;
			trackError = true;
		}
		trackId = newTrackId;
		saveTrackId();
		if (clients.size() == 0) {
			if (!trackError && startPlayback(trackId) == 0) {
				sendNotification();
			} else {
				stopPlayback(0);
				hideNotification();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("IsPlaybackOn", false);
				editor.commit();
			}
		} else {
			Bundle bundle = new Bundle();
			Message msg = new Message();
			bundle.putInt("msg", 3);
			bundle.putInt("lptTrackId", trackId);
			bundle.putBoolean("StopTrack", trackError);

			msg.setData(bundle);
			sendMessageToUI(msg);
		}
	}

	public final void onPlayerReady(MediaPlayer mp) {
		mediaPlayer = mp;
		// With RepeatMode 2, the same player restarts from 0 and clients get msg 34. Any other
		// mode releases the player, stops the timer and moves on with changeTrack(1, 0).
		if (prefs.getInt("RepeatMode", 0) == 2) {
			mediaPlayer.seekTo(0);
			mediaPlayer.start();
			Bundle bundle = new Bundle();
			Message msg = new Message();
			bundle.putInt("msg", 34);
			msg.setData(bundle);
			sendMessageToUI(msg);
		} else {
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
			stopUpdateTimer();
			positionUpdater = null;
			updaterRunning = false;
			changeTrack(1, 0);
		}
	}

	// The player was prepared with no UI bound: start it here, as message 14 would.
	final void handlePreparedWithoutClients() {
		// The timer is started before the player, and playing is saved as true.
		startUpdateTimer();
		startPlayer();
		playing = true;
		savePlaybackState(playing);
	}

	/**
	 * The player the notification opens: OpenWith for the file it plays, else the library's player
	 * (whose message 3 names no file), as the library and the widget reopen it.
	 */
	private Intent playerIntent() {
		return currentTrackPath != null ? new Intent(this, OpenWith.class)
				: new Intent().setClassName(this, CTrackInfo.getPlayerClassName(prefs, playlistId));
	}

	public final void sendNotification() {
		// Playlist ids 8 to 11 get no notification, no last-played save and no listener call.
		if (playlistId >= 8 && playlistId <= 11) {
			return;
		}
		boolean checkSpeaker = prefs.getBoolean("prefSpeakerOn", true);
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The "playing" notification is shown when audio has an output route (wired headset, A2DP
		// or speaker allowed by preference) or when OpenWith.headsetWarningShown is set. Otherwise a "pause" variant
		// notes that no headset is connected.
		if (am.isWiredHeadsetOn() || am.isBluetoothA2dpOn() || checkSpeaker
				|| OpenWith.headsetWarningShown) {

			String appName = getString(com.pellatia.wp.R.string.app_name);
			Notification notification = new Notification(com.pellatia.wp.R.drawable.play, appName, 0L);
			notification.flags |= Notification.FLAG_NO_CLEAR
					| Notification.FLAG_AUTO_CANCEL;
			Context context = getApplicationContext();
			String title = appName + " Playing(Service)";
			String trackTitle = getCurrentTitle();
			Intent notificationIntent = playerIntent();
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			notificationIntent.putExtra("PlayListId", playlistId);
			notificationIntent.putExtra("PlayListName", playlistName);
			notificationIntent.putExtra("CurrentTrackPath", currentTrackPath);
			notificationIntent.putExtra("lptTrackId", trackId);
			notificationIntent.putExtra("ElapsedTime", elapsedTime);
			notificationIntent.putExtra("CallFromNotification", 1);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
			// extras on each call.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(context, title, trackTitle,
					contentIntent);
			// startForeground runs only on the first notification; later calls just replace
			// notification id 1.
			if (!foregroundStarted) {
				foregroundStarted = true;
				startForeground(1, notification);
			}
			notificationManager.notify(1, notification);
		} else {

			String appName = getString(com.pellatia.wp.R.string.app_name);
			Notification notification = new Notification(com.pellatia.wp.R.drawable.pause, appName, 0);
			// The same flags as the playing variant.
			notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_AUTO_CANCEL;
			Context context = getApplicationContext();
			String title = appName + " Pause(Service)";
			String trackTitle = getCurrentTitle();
			String headsetNote = " HeadSet is not connected ";
			Intent notificationIntent = playerIntent();
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			notificationIntent.putExtra("PlayListId", playlistId);
			notificationIntent.putExtra("PlayListName", playlistName);
			notificationIntent.putExtra("CurrentTrackPath", currentTrackPath);
			notificationIntent.putExtra("lptTrackId", trackId);
			notificationIntent.putExtra("ElapsedTime", elapsedTime);

			notificationIntent.putExtra("CallFromNotification", 1);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(context, title, trackTitle + headsetNote,
					contentIntent);
			if (!foregroundStarted) {
				foregroundStarted = true;
				startForeground(1, notification);
			}
			notificationManager.notify(1, notification);
		}
		// Both variants go on to persist the last-played data and inform the listener.
		broadcastTrackInfo();
		if (playbackListener != null)// for sending data to Last Played Track
		{
			playbackListener.onTrackSelected("", 40);
		}
	}

	/**
	 * commit writes synchronously, so the id is on disk before the method returns.
	 */
	public final void saveTrackId() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("lptTrackId", trackId);
		editor.commit();
	}

	public final void saveResumeTime() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("lptResumeTime", elapsedTime);
		editor.commit();
	}

	public final boolean isPlaybackOn() {
		return prefs.getBoolean("IsPlaybackOn", false);
	}

	/**
	 * Does nothing unless playing. The preference chooses between an engine pause and a
	 * MediaPlayer pause, and the false state is then saved.
	 */
	public final void pausePlayback() {
		if (!playing) {
			return;
		}
		if (isCodecOption()) {
			if (commandFramework != null) {
				commandFramework.Pellatia_Command_Pause();
			}
		} else {
			if (mediaPlayer != null) {
				mediaPlayer.pause();
			}
		}
		playing = false;

		savePlaybackState(playing);
	}

	public final void resumePlayback() {

		// On the engine path, an empty playlist shows a toast and returns before playing changes.
		// On the MediaPlayer path, playing is set true even when no player exists.
		if (isCodecOption()) {
			if (commandFramework != null) {
				if (commandFramework.Pellatia_Command_GetTrackCount(playlistId,
						playlistName) <= 0) {
					Toast.makeText(this, "No tracks in playlist",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// Resumes the paused track, as pausePlayback paused it.
				commandFramework.Pellatia_Command_Play(trackId);
			}
		} else {
			if (mediaPlayer != null) {
				mediaPlayer.start();
			}
		}
		playing = true;
		savePlaybackState(playing);
		// A notification is sent only while uiVisible is 0.
		if (uiVisible == 0) {
			sendNotification();
		}
	}

	/**
	 * The engine writes the value for selector 9 of the track into the one-element array, and that
	 * value is stored as "IndexNo" along with the resume time, track and playlist.
	 */
	public final void savePlaylistState() {
		CTrackInfo ct = new CTrackInfo();
		ct.reset();
		ct.m_iTrackId = trackId;
		ct.m_iElapsedTime = elapsedTime;
		if (commandFramework == null) {
			commandFramework = new CCommandFramework();
		}
		int trkno[] = new int[1];
		commandFramework.Pellatia_Command_GetTrackInfo(ct.m_iTrackId, 9, trkno);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("LastPlayedTrackInfoPresent", true);
		editor.putInt("lptResumeTime", elapsedTime);
		editor.putInt("lptTrackId", ct.m_iTrackId);
		editor.putInt("PlayListId", playlistId);
		editor.putInt("IndexNo", trkno[0]);
		editor.putString("PlayListName", playlistName);
		editor.commit();
	}

	/**
	 * No Intent is sent here; it only carries the playlist, index, resume time and tag fields that
	 * LastPlayedTrack.saveFromIntent stores.
	 */
	public final void broadcastTrackInfo() {

		CTrackInfo ct = new CTrackInfo();
		ct.reset();
		ct.m_iTrackId = trackId;
		ct.m_iElapsedTime = elapsedTime;
		if (commandFramework == null)
			commandFramework = new CCommandFramework();
		int trkno[] = new int[1];
		commandFramework.Pellatia_Command_GetTrackInfo(ct.m_iTrackId, 9, trkno);
		commandFramework.Pellatia_Command_GetTrackInfo(trackId, ct);
		Intent i = new Intent();

		i.putExtra("PlayListId", playlistId);
		i.putExtra("PlayListName", playlistName);
		i.putExtra("IndexNo", trkno[0]);
		i.putExtra("lptTrackId", trackId);
		i.putExtra("lptResumeTime", elapsedTime);
		i.putExtra("lptTitle", ct.m_sTitle);
		i.putExtra("lptAlbum", ct.m_sAlbum);
		i.putExtra("lptArtist", ct.m_sArtist);
		LastPlayedTrack.saveFromIntent(i, prefs);
	}

	/**
	 * Returns an empty string when there is no engine or the engine's lookup result is negative.
	 */
	private String getCurrentTitle() {
		String title = "";
		if (commandFramework != null) {
			CTrackInfo trackInfo = new CTrackInfo();
			int val = commandFramework.Pellatia_Command_GetTrackInfo(trackId,
					trackInfo);
			if (val >= 0) {
				title = trackInfo.m_sTitle;
			}
		}
		return title;
	}

	/**
	 * Leaves the foreground only when sendNotification entered it; notification 1 is cancelled in
	 * every case.
	 */
	public final void hideNotification() {

		if (foregroundStarted) {
			stopForeground(true);
			foregroundStarted = false;
		}
		notificationManager.cancel(1);
	}

	/**
	 * shutdown stops further ticks, and the wait gives a running tick up to 1.5 seconds to finish.
	 * An interrupt is printed, and the flag is cleared in all cases so startUpdateTimer can create
	 * a new scheduler.
	 */
	static void stopUpdateTimer() {
		if (positionUpdater == null) {
			updaterRunning = false;
			return;
		} else {
			positionUpdater.shutdown();
			try {
				positionUpdater.awaitTermination(1500,
						TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			updaterRunning = false;
			return;
		}
	}

}
