/*
 * Plays a single audio file handed over by another app's intent, either a file URI used in place
 * or a content URI copied to a local file, and passes playback on to AudioService when the screen
 * goes away. onCreate checks the data, runs a trial or license check when the service is not yet
 * running, and then calls initPlayerState, which builds the views, the favorites menu, the
 * phone-state listener, the reply Messenger and a periodic MessageSender. restorePlayback runs
 * from onResume once the service is bound, and from onTrackSelected. It reads the intent extra
 * CallFromNotification, the preference IsPlaybackOn and the one-shot skipAutoPlay flag, and from
 * them keeps, restarts or resumes the track. onPause and restorePlayback write the last played
 * track to preferences and, when background playback is on, send message 3. Static AudioService
 * labels keep the path, scheme and amplify and speed indices for the next instance.
 */
package com.pellatia.playerui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.pellatia.library.AudioService;
import com.pellatia.utils.AlbumArtFadeTask;
import com.pellatia.utils.CCommandFramework;
import com.pellatia.utils.CTrackInfo;
import com.pellatia.utils.FavoriteMenu;
import com.pellatia.utils.ItemPickerDialog;
import com.pellatia.utils.LastPlayedTrack;
import com.pellatia.utils.NoOpClickListener;
import com.pellatia.utils.PlaybackPosition;
import com.pellatia.utils.SelectionCallback;
import com.pellatia.utils.TrackSelectListener;
import com.pellatia.wp.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class OpenWith extends Activity  implements TrackSelectListener, SelectionCallback {
	/**
	 * Static, so it outlives the activity. onResume sets it when it shows the headset warning, so
	 * the warning appears once. It is cleared by clearHeadsetWarning, by Back or Del while nothing
	 * plays, and when onResume finds a wired or Bluetooth headset.
	 */
	public static boolean headsetWarningShown=false;
	/**
	 * One-shot request read by restorePlayback when CallFromNotification is 1 and playback is on.
	 * It is reset to false there, and the player is rebuilt from the last played track instead of
	 * adopting the service's current track.
	 */
	public static boolean resumeRequested = false;
	
    /**
     * Set to the most recently created activity in onCreate; showSpeedMenu takes its resources and
     * strings from this reference rather than from the current object.
     */
    static Activity instance;
    
	/**
	 * Static, so it keeps its value across instances. It is set true only when PSec_InitTry
	 * returns state 4, and onConfigurationChanged rebuilds the screen only while it is true.
	 */
	static boolean licenseOk = false;
	/**
	 * Absolute path of the audio being played. onCreate sets it to the decoded file path, to the
	 * copy made by copyUriToFile, or to the service's primary label when the activity is reopened.
	 * initViews splits it to show the track name, so it must be non-null before initViews runs.
	 */
	public static String currentTrackPath = null;
	static final byte[] keyBytes = new byte[] { 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	      
	private static int createCount = 0;
    private static int destroyCount = 0;
    
    /**
     * 1 is the normal mode. Any other value makes updateUi show the play image even while playing,
     * and stops onPause and restorePlayback from handing playback to the service. resetSeekMode
     * puts it back to 1.
     */
    protected int seekMode = 1;
	/**
	 * playListName, playListId and trackIndex together name the active playlist entry; setupPlayer
	 * reads all three, and onPause and restorePlayback store them as the last played track.
	 */
	private String playListName = "";
	int playListId;
	private int trackIndex;
    public CTrackInfo trackInfo;
    int repeatMode;
    int shuffleState;
    
	/**
	 * Set true at the start of onResume and false at the end of onPause when the service is
	 * running. restorePlayback sends message 17 only when it is true, and saves and hands off the
	 * track only when it is false.
	 */
	private boolean activeState = false;
	
    int lastTrackId=-1;
    int lastPlayMode = 0;
    
    /**
     * Becomes true only at the end of initPlayerState, once the scheduler, phone listener and
     * track info exist. onDestroy and onPause touch those objects only while it is true.
     * releaseService and the error dialogs in onCreate set it false.
     */
    private boolean initialized = false;
    /**
     * onResume calls restorePlayback only while this is true. Every place that calls unbindService
     * clears it, so unbinding never runs twice.
     */
    boolean serviceBound=false;
    boolean wasResumed = false;
    /**
     * serviceMessenger carries commands to the service. replyMessenger is attached as replyTo on
     * most outgoing messages, so replies reach PlayerMessageHandler.
     */
    Messenger serviceMessenger = null;
    Messenger replyMessenger;
    ServiceConnection serviceConnection;
    /**
     * One-shot flag. When set, restorePlayback takes none of its auto-start branches and clears
     * the flag instead. Activity results and onSaveInstanceState set it so the next resume does
     * not restart playback.
     */
    protected boolean skipAutoPlay;
    private boolean resumeEnabled;
    
    /**
     * Scheme of the intent data. When the current intent has none, it falls back to the scheme
     * kept in AudioService's secondary label. The value "file" makes copyTrackToStorage keep the
     * original file name.
     */
    private String scheme = null;
    private String apkPath;
    
    SharedPreferences prefs;
    
    /**
     * Loaded in initPlayerState; started on the play button while m_iIsPlayed is 0 and cleared in
     * every other state.
     */
    Animation blinkAnimation;
    CCommandFramework commandFramework;
    
    FavoriteMenu controller;
    
    /**
     * Created at the end of initPlayerState; postToUi dereferences it, so text must not be posted
     * before initPlayerState has run.
     */
    Handler uiHandler;
    Handler mainHandler = new MainHandler(this);
    
	/**
	 * amplifyMode is an index from 0 to 4 that initViews maps to a factor of 2 to the power of the
	 * index (0 gives 1, 4 gives 16). speedMode is an index from 0 to 7 mapped to a speed factor.
	 * Both are stored in AudioService's start and end index when playback is handed off.
	 */
	int amplifyMode = 0;
	int speedMode = 0;
	/**
	 * Computed in restorePlayback as the crossfade preference in seconds times 1000. It is 0 when
	 * gapless playback is on; the default "3" gives 3000.
	 */
	int crossfadeMs;
	
	int volumeLevel = 0;
	
	ImageView speedButton;
	private ImageView preferenceButton;
	ImageView amplifyButton;
	private TelephonyManager telephonyManager;
	/**
	 * onSaveInstanceState pauses or resets playback when this holds "Ringing" or "Off Hook"; "N/A"
	 * matches neither.
	 */
	String phoneState = "N/A";
	private PhoneStateListener phoneStateListener;

	ImageView playButton;
	
    SeekBar progressBar;
    private TextView totalTimeView;
    TextView elapsedView;
    /**
     * One-element out parameter; PSec_InitTry writes the remaining trial days into index 0, and
     * onCreate formats them into the trial message.
     */
    private int trialDaysOut[] = new int[1];
    /**
     * Result of PSec_InitTry in onCreate. 1 shows the trial dialog, 2 the grace period dialog, 4
     * continues to the player, and 3 or any other value shows the expired dialog.
     */
    private int licenseState = 3;
    LicenseCheckerCallback licenseCheckerCallback;
    LicenseChecker licenseChecker = null;
	/**
	 * The context menu is inflated only while this equals UI_ROOT; initPlayerState and
	 * restorePlayback both set it to that value.
	 */
	private int uiState;
	int displayUpdateCount = 0;
	ArrayList infoLines = new ArrayList();
	boolean shortTrack = false;
	/**
	 * Matched with endsWith against the lower-cased, URL-decoded data string, and only for file
	 * URIs; other schemes are accepted without an extension check.
	 */
	private String[] supportedExtensions = new String[] { ".wav", ".mp3",".aac",
	".aif",".aiff",".mp4",".flac",".ape",".ogg",".amr",".m4a" };
	
	int infoLineIndex = 0;
	
    final static int UI_ROOT = 1;
    
    private ItemPickerDialog speedMenu;
    /**
     * Destination of the last copyTrackToStorage call; it is kept named after the source for file
     * URIs, or given a timestamp name otherwise.
     */
    File savedFile;
    
    /**
     * Request codes 100 and 101 identify the bookmark load and save screens in onActivityResult.
     * Result codes 1000 to 1004 select the toast shown after they return.
     */
    final int BOOKMARK_LOAD_RETURN_CODE = 100;
    final int BOOKMARK_SAVE_RETURN_CODE = 101;
    final int BOOKMARK_LOADED= 1000;
    final int BOOKMARK_NONE= 1001;
    final int BOOKMARK_REMOVED_ALL = 1002;
    final int BOOKMARK_REMOVED_MORE = 1003;
    final int BOOKMARK_REMOVED_ZERO = 1004;
    
    /**
     * scheduler runs MessageSender on one background thread every scheduleIntervalMs; onDestroy
     * shuts it down and waits up to one interval for a running task.
     */
    ScheduledExecutorService crossfadeExecutor;
	private ScheduledExecutorService scheduler;
	
	AlbumArtFadeTask albumArtLoader =null;
	/**
	 * Set true in every onResume. onSaveInstanceState treats true like a screen that is off: it
	 * resets seek mode and sets skipAutoPlay.
	 */
	private boolean screenOnFlag=true;
	/**
	 * Replaced in onCreate by getFilesDir before any copy is made. copyUriToFile writes here when
	 * external storage is not mounted.
	 */
	private String filesDir = "/data/data/com.pellatia.wp/files";
	private String appFolder = "/PellatiaWavePlayer";
	protected static final int PLAYFROM_ARRAY_RETURN_CODE = 111;
	
	/**
	 * Created in onCreate from currentTrackPath; copyTrackToStorage reads its length and contents.
	 */
	private File sourceFile;
	
	protected static final int STARTFROM_RETURN_CODE = 9999;
	
	/**
	 * Used for the first delay and the period of MessageSender (5000 ms each), and as the longest
	 * wait for the scheduler in onDestroy.
	 */
	private int scheduleIntervalMs = 5000;
	
	/**
	 * Result of copyTrackToStorage. It is 1 after a copy, 0 when the destination file already
	 * existed, and 2 when external storage is not mounted.
	 */
	int saveStatus = 0;
	
	/**
	 * Every case except a start-from result of -99 or -999 sets skipAutoPlay. That keeps the
	 * onResume that follows from restarting playback over the choice just made in the other
	 * screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode){
		case PLAYFROM_ARRAY_RETURN_CODE:
			skipAutoPlay = true;
			break;
		case STARTFROM_RETURN_CODE:
			// Result 999 makes the returned intent the activity's intent, so restorePlayback reads
			// its playlist and track extras. -99 stops playback and leaves auto-play on, so the
			// default playlist starts. -999 leaves skipAutoPlay unchanged.
			if (resultCode == 999){
				setIntent(data);
				if(albumArtLoader != null){
					albumArtLoader.markReady();
				}
			}else if(resultCode == -99) {
				skipAutoPlay=false;
				String s = "Rescan operation is perfomed on playlists, so tracks will be played from default playlist <All Tracks>.";
				Toast.makeText(OpenWith.this, s,	Toast.LENGTH_SHORT).show();
				commandFramework.Pellatia_Command_Stop(1);
			}else if(resultCode != -999) {
				skipAutoPlay = true;
			}
			break;
		case BOOKMARK_LOAD_RETURN_CODE:
			skipAutoPlay = true;
			if (resultCode == BOOKMARK_LOADED){
				String selectedBookmark = data.getStringExtra("BookmarkName");
				int pos;
				// The bookmark name begins with the position to play from; parseIdPrefix extracts
				// it as the seek target.
				pos = CTrackInfo.parseIdPrefix(selectedBookmark);
				
				// Order matters by play state. At 0 the position is set and then the click
				// resumes. At -1 the click starts the track first and the seek follows. While
				// playing, only the seek is sent.
				if (trackInfo.m_iIsPlayed == 0) {
					commandFramework.Pellatia_Command_PlayFrom(pos);
					playButton.performClick();
				} else if (trackInfo.m_iIsPlayed == -1) {
					playButton.performClick();
					commandFramework.Pellatia_Command_PlayFrom(pos);
				} else {
					commandFramework.Pellatia_Command_PlayFrom(pos);
				}
				Toast.makeText(OpenWith.this,
						getString(R.string.strBookmarkLoaded),
						Toast.LENGTH_SHORT).show();
			}else if (resultCode == BOOKMARK_NONE){
				Toast.makeText(OpenWith.this,
						getString(R.string.strBookmarkNone),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case BOOKMARK_SAVE_RETURN_CODE:
			skipAutoPlay = true;
			if (resultCode == BOOKMARK_NONE){
				Toast.makeText(OpenWith.this,
						getString(R.string.strBookmarkNone),
						Toast.LENGTH_SHORT).show();
			}else if(resultCode == BOOKMARK_REMOVED_ZERO){
				Toast.makeText(OpenWith.this,
						getString(R.string.strBookmarkZeroRemoved),
						Toast.LENGTH_SHORT).show();
			}else if(resultCode == BOOKMARK_REMOVED_ALL){
				Toast.makeText(OpenWith.this,
						getString(R.string.strBookmarkRemoved),
						Toast.LENGTH_SHORT).show();
			}else if(resultCode == BOOKMARK_REMOVED_MORE){
				Toast.makeText(OpenWith.this,
						getString(R.string.strBookmarkMoreRemoved),
						Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
	    
    /**
     * Copies the content at the URI into a single file named voice_attachment, so each call
     * overwrites the previous copy. The file goes in appFolder on external storage, or in filesDir
     * when storage is not mounted. Returns the copy's absolute path. Data moves in 1024-byte
     * blocks until read returns -1.
     */
    private String copyUriToFile(Uri from){
    	File fileVoiceAtt = null;
    	String state = Environment.getExternalStorageState();
    	FileOutputStream fos = null;
		// If the URI cannot be opened, or external storage is not mounted and the internal directory
		// does not exist, the method returns null. onCreate reports a null result as a storage path
		// error.
		if(Environment.MEDIA_MOUNTED.equals(state)){
	    	// External storage is mounted: the copy goes into appFolder under the storage root.
	    	File dir = new File (Environment.getExternalStorageDirectory().toString() + appFolder);
	    	if (dir.exists())
	    	{
	    		  InputStream is = null;
	    		  
	    		  try {
	    		   is = getContentResolver().openInputStream(from);
	    		  } catch (FileNotFoundException e1) {
	    		   e1.printStackTrace();
	    		   return null;
	    		  }
	    		  
	    		  try {
	    		   fileVoiceAtt = new File(Environment.getExternalStorageDirectory().toString() + appFolder +
	    				    "/"+
	    		       "voice_attachment");
	    		   fos = new FileOutputStream(fileVoiceAtt);
	    		  } catch (FileNotFoundException e) {
	    		   e.printStackTrace();
	    		  }
	    		  
	    		  int nread = 0;
	    		  byte[] buf = new byte[1024];
	    		  
	    		  try {
	    			while ((nread = is.read(buf, 0, buf.length)) > 0)
	    		   fos.write(buf, 0, nread);
	    		  } catch (IOException e) {
	    		   e.printStackTrace();
	    		  }     
	    		  
	    		  try{
	    			  fos.close();
	    			  is.close();
		    	  }catch (IOException e) {
		    		  e.printStackTrace();
	    		  }
	    		  
	    		  return fileVoiceAtt.getAbsolutePath();
	    		  
	    		} else {
	    			
	    			// The folder is missing: it is created, and then the copy runs the same way as
	    			// in the branch above.
	    			dir.mkdir();
	    			
	  	    		  InputStream is = null;
	  	    		  
	  	    		  try {
	  	    		   is = getContentResolver().openInputStream(from);
	  	    		  } catch (FileNotFoundException e1) {
	  	    		   e1.printStackTrace();
	  	    		   return null;
	  	    		  }
	  	    		  
	  	    		  FileOutputStream fos1 = null;
	  	    		  try {
	  	    		   fileVoiceAtt = new File(Environment.getExternalStorageDirectory().toString() + appFolder +
	  	    				    "/"+
	  	    		       "voice_attachment");
	  	    		   fos1 = new FileOutputStream(fileVoiceAtt);
	  	    		  } catch (FileNotFoundException e) {
	  	    		   e.printStackTrace();
	  	    		  }
	  	    		  
	  	    		  int nread = 0;
	  	    		  byte[] buf = new byte[1024];
	  	    		  
	  	    		  try {
	  	    			while ((nread = is.read(buf, 0, buf.length)) > 0)
	  	    		   fos1.write(buf, 0, nread);
	  	    		  } catch (IOException e) {
	  	    		   e.printStackTrace();
	  	    		  }			
	  	    		  
	  	    		  try{
	    			  fos1.close();
	    			  is.close();
		    	  }catch (IOException e) {
		    		  e.printStackTrace();
	    		  }
	  	    		  
	  	    		  return fileVoiceAtt.getAbsolutePath();
	    		}
		}else {
			// External storage is not mounted: the app's private files directory is used, and null
			// results if that directory does not exist.
			File dir = new File (filesDir);
	    	if (dir.exists())
	    	{
	    		  InputStream is = null;
	    		  
	    		  try {
	    		   is = getContentResolver().openInputStream(from);
	    		  } catch (FileNotFoundException e1) {
	    		   e1.printStackTrace();
	    		   return null;
	    		  }
	    		  
	    		  try {
	    		   fileVoiceAtt = new File(filesDir +
	    				    "/"+
	    		       "voice_attachment");
	    		   fos = new FileOutputStream(fileVoiceAtt);
	    		  } catch (FileNotFoundException e) {
	    		   e.printStackTrace();
	    		  }
	    		  
	    		  int nread = 0;
	    		  byte[] buf = new byte[1024];
	    		  
	    		  try {
					while ((nread = is.read(buf, 0, buf.length)) > 0)
					   fos.write(buf, 0, nread);
	    		  } catch (IOException e) {
					e.printStackTrace();
	    		  }     
	    		  
	    		  try{
	    			  fos.close();
	    			  is.close();
				}catch (IOException e) {
					e.printStackTrace();
	    		  }
	    		  
	    		  return fileVoiceAtt.getAbsolutePath();
	    	}
		}
		return null;
	}
	
    /**
     * Shown when the activity is opened with nothing to play. Its OK button and cancel listeners
     * get the sender context so they can close it.
     */
    public static void showDirectOpenDialog(final Context sender){
		
		AlertDialog.Builder adb = new AlertDialog.Builder(sender);
		final Resources rm = sender.getResources();
		adb.setTitle(" Pellatia Wav Player ");

		adb.setIcon(R.drawable.icon);
		
		adb.setMessage(rm.getString(R.string.strDirectOpenMessage));
		adb.setPositiveButton("OK", new FinishOnClickListener(sender));
		adb.setOnCancelListener(new FinishOnCancelListener(sender));
		adb.setOnCancelListener(new FinishOnBackCancelListener(sender));
		AlertDialog ad = adb.create();
		ad.show();
	}
	
	/**
	 * Posts the text to uiHandler, so it runs on the main thread; it needs initPlayerState to have
	 * created uiHandler.
	 */
	static void postToUi(OpenWith with, String text){
		with.uiHandler.post(new UiTextRunnable(with, text));
	}
	
    private void setPlayEnabled(boolean status){
		playButton.setEnabled(status);
	}
	
	/**
	 * Gives the choice to buy or quit. Both listeners and the cancel listener receive this
	 * activity and the sender context.
	 */
	private void showTrialExpiredDialog(final Context sender){
		AlertDialog.Builder adb = new AlertDialog.Builder(sender);
		final Resources rm = sender.getResources();
		adb.setTitle("!! WARNING !!");

		adb.setIcon(R.drawable.icon);
		
		adb.setMessage(rm.getString(R.string.strTrialExpiredMessage));
		adb.setPositiveButton("Buy It !!!", new UnlockContextClickListener(this,sender));
		adb.setNegativeButton("Quit", new ContextClickListener(this,sender));
		adb.setOnCancelListener(new ContextCancelListener(this,sender));
		AlertDialog ad = adb.create();
		ad.show();
	}
	
	public static void clearHeadsetWarning(){
		headsetWarningShown=false;
	}
	
    public static void requestResume(){
		resumeRequested=true;
	}
	
	// steps one track back or forward, depending on the menu selection
	static void changeTrack(OpenWith with){
		int mode = with.controller.loadSortOrder();
		int step = (with.playListId == 13 ? 0 : mode) == 1 ? -1 : 1;
		with.commandFramework.Pellatia_Command_ChangeTrack(step, 0);
	}
	
	/**
	 * Fetches the track at trackIndex in the current playlist into trackInfo. It returns -1 when
	 * the playlist is empty, otherwise the error code of GetTrackList or, if that succeeded, of
	 * GetTrackInfo, where 0 means success. Callers enable and start playback only on 0.
	 */
	private int setupPlayer(){
		int iErrorCode = -1;
		
		// read total number of tracks from persistent store
		int iTrackListCount=
			commandFramework.Pellatia_Command_GetTrackCount(playListId,playListName);
		if (iTrackListCount>0){
			trackInfo.reset();
			
			// Set Active Playlist
			commandFramework.Pellatia_Command_SetActivePlayList(playListId,playListName,trackIndex);
			// Get Active Track list from persistent store (database)
			int iTrackIds[] = new int[1];
			// One-element arrays act as out parameters: GetTrackList writes the track id found at
			// trackIndex and the count returned, asking for a single entry.
			int iTrackCount[] = new int[1];
			iErrorCode =
				commandFramework.Pellatia_Command_GetTrackList(playListId,
						playListName, trackIndex, 1, iTrackIds,iTrackCount);
			if (iErrorCode == 0){
				
				trackInfo.m_iTrackId = iTrackIds[0];
				// Get Track Info
				iErrorCode = commandFramework.Pellatia_Command_GetTrackInfo(trackInfo.m_iTrackId, trackInfo);
				
			}
		}else{
			trackInfo.reset();
			
		}
		return iErrorCode;
	}
	
	/**
	 * Shows the title-bar spinner and starts the asynchronous check; the result arrives later
	 * through licenseCheckerCallback.
	 */
	static void startLicenseCheck(OpenWith with){
		with.setProgressBarIndeterminateVisibility(true);
		with.licenseChecker.checkAccess(with.licenseCheckerCallback);
	}
	
    /**
     * Builds the player layout and wires its controls; it runs again from onConfigurationChanged.
     * When the intent carries CurrentTrackPath, the activity is returning to a running service, so
     * the amplify and speed indices come from AudioService. Otherwise they come from the fields.
     */
    private void initViews(){
    	String m_szCurrentFullFile = getIntent().getStringExtra("CurrentTrackPath");
    	int iStartIndex = AudioService.getStartIndex();
    	int iEndIndex = AudioService.getEndIndex();
    	if(m_szCurrentFullFile!=null){
    		m_szCurrentFullFile=AudioService.getPrimaryLabel();
    	}
    	setContentView(R.layout.wave_player_ui);

    	preferenceButton = (ImageView) findViewById(R.id.ui_prefernce);
		preferenceButton.setOnClickListener(new UtilityClickListener());
		TextView trackName = (TextView) findViewById(R.id.track_name);
        // The track name is the last path segment, for example "/sdcard/Music/a.wav" shows
        // "a.wav"; a path without "/" is shown whole.
        String ss = currentTrackPath;
        String[] trackNameSrt = ss.split("/");
        trackName.setText(trackNameSrt[trackNameSrt.length-1]);
        ImageView saveIcon = (ImageView) findViewById(R.id.track_save);
        saveIcon.setOnClickListener(new SaveFileClickListener(this));
        amplifyButton = (ImageView) findViewById(R.id.track_amplify);
       int iMode;

       if(m_szCurrentFullFile!=null){
    	   iMode=iStartIndex;
       }else{
    	   iMode=amplifyMode;
       }
		// Index 0 to 4 sends the factors 1, 2, 4, 8 and 16. Other values show the 1x image without
		// sending a command, yet the value is still stored in amplifyMode.
		switch(iMode){
			case 4:
				amplifyButton.setImageResource(R.drawable.amplify_16x);
				commandFramework.Pellatia_Command_SetShuffleMode(16);
					break;
			case 3:
				amplifyButton.setImageResource(R.drawable.amplify_8x);
				commandFramework.Pellatia_Command_SetShuffleMode(8);
					break;
			case 2:
				amplifyButton.setImageResource(R.drawable.amplify_4x);
				commandFramework.Pellatia_Command_SetShuffleMode(4);
					break;
			case 1:
				amplifyButton.setImageResource(R.drawable.amplify_2x);
				commandFramework.Pellatia_Command_SetShuffleMode(2);
					break;
			case 0:
				amplifyButton.setImageResource(R.drawable.amplify_1x);
				commandFramework.Pellatia_Command_SetShuffleMode(1);
					break;
			default:
				amplifyButton.setImageResource(R.drawable.amplify_1x);
		}
		amplifyMode = iMode;
		
		amplifyButton.setOnClickListener(new AmplifyClickListener(this));
		speedButton = (ImageView) findViewById(R.id.track_vsp);
		
		if(m_szCurrentFullFile!=null){
			  iMode=iEndIndex;
	       }else{
	    	   iMode=speedMode;
	       }
		// Indices 0 and 3 both mean 1.0. The others are 1 for 0.5, 2 for 0.75, 4 for 1.25, 5 for
		// 1.5, 6 for 1.75 and 7 for 2.0, matching the ids offered by showSpeedMenu. Other values
		// leave the image and speed unchanged.
		switch(iMode){
			case 0:
				speedButton.setImageResource(R.drawable.speed_1);
				setPlaybackSpeed(1.0);
					break;
			case 1:
				speedButton.setImageResource(R.drawable.speed_05);
				setPlaybackSpeed(0.5);
					break;
			case 2:
				speedButton.setImageResource(R.drawable.speed_075);
				setPlaybackSpeed(0.75);
					break;
			case 3:
				speedButton.setImageResource(R.drawable.speed_1);
				setPlaybackSpeed(1.0);
					break;
			case 4:
				speedButton.setImageResource(R.drawable.speed_125);
				setPlaybackSpeed(1.25);
					break;
			case 5:
				speedButton.setImageResource(R.drawable.speed_15);
				setPlaybackSpeed(1.5);
					break;
			case 6:
				speedButton.setImageResource(R.drawable.speed_175);
				setPlaybackSpeed(1.75);
					break;
			case 7:
				speedButton.setImageResource(R.drawable.speed_2);
				setPlaybackSpeed(2.0);
					break;
			default:
				break;
		}
		speedMode = iMode;
		
		speedButton.setOnClickListener(new SpeedClickListener(this));
    	playButton = (ImageView) findViewById(R.id.track_play);
    	playButton.setOnClickListener(this.playClickListener);
    	playButton.setImageResource(R.drawable.play);
    	progressBar =(SeekBar)findViewById(R.id.puib_sb_progress);
    	ViewGroup.LayoutParams params =
    		progressBar.getLayoutParams();
    	// Keeps the seek bar at least 18 pixels tall. The negative size constants for wrap_content
    	// (-2) and match_parent (-1) are also below 18 and become 18.
    	if (params.height<18){
    		params.height = 18;
    	}
    	progressBar.setLayoutParams(params);
    	progressBar.setOnSeekBarChangeListener(new ProgressSeekListener(this));
    	progressBar.setOnClickListener(new SeekBarClickListener(this));
    	
    	totalTimeView = (TextView)findViewById(R.id.totaltime);
    	elapsedView = (TextView)findViewById(R.id.elapsedtime);
    }

	final void checkCrossFade(){
		try {
			if (albumArtLoader != null){
				prefs.getBoolean("DoingCrossFade", false);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Brings the play button, blink animation, progress bar and time labels in line with
	 * trackInfo. It also clears the info lines and their index.
	 */
	final void updateUi(){
		infoLines.clear();
		infoLineIndex = 0;
		if (trackInfo.m_iIsPlayed == 1){
			playButton.setImageResource(R.drawable.pause);
			playButton.clearAnimation();
		}else{
			playButton.setImageResource(R.drawable.play);
			if(trackInfo.m_iIsPlayed == 0){
				playButton.startAnimation(blinkAnimation);
			}
			else{
				playButton.clearAnimation();
			}
		}
		
		// Outside seek mode 1 the play image replaces the pause image set above, even while a
		// track is playing.
		if (seekMode != 1){
			if (trackInfo.m_iIsPlayed == 1){
				playButton.setImageResource(R.drawable.play);
			}
		}
		progressBar.setProgress(trackInfo.m_iElapsedTime);
		progressBar.setMax(trackInfo.m_iTotalTime);
		 String sTotalTime = trackInfo.getTotalTimeText();
         totalTimeView.setText(sTotalTime);
         String sElapsedTime = trackInfo.getElapsedTimeText();
         elapsedView.setText(sElapsedTime);
	}
	
	private View.OnClickListener playClickListener =
		new PlayButtonClickListener(this);
	
		/**
		 * Sends message 6 with the reply messenger attached; it does nothing while the service is
		 * not connected.
		 */
		final void notifyService(){
			if (serviceMessenger != null){
				Message msg = Message.obtain(null,6);
				msg.replyTo = replyMessenger;
				try {
					serviceMessenger.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	
	/**
	 * Starts the player once the license allows it. Stale state is cleared first, then the views,
	 * menu, listeners, messengers, the service start task and the scheduler are set up, and
	 * initialized is set last. commandFramework and prefs must already exist, because initViews
	 * sends amplify and speed commands through the framework.
	 */
	public final void initPlayerState(){
		Intent intent = getIntent();	
		boolean isPlaybackOn = prefs.getBoolean("IsPlaybackOn", false);
		
		// IsPlaybackOn is cleared when the service is not running. It is also cleared when the
		// service runs but the intent brings a new file without CurrentTrackPath, so
		// restorePlayback does not adopt the old track.
		if(isPlaybackOn)
		{
			if(!AudioService.serviceRunning)
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("IsPlaybackOn", false);
				editor.commit();
			}
			else if(AudioService.isServiceRunning())
			{
				String curent_path = intent.getStringExtra("CurrentTrackPath");
				if(curent_path==null)
				{
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("IsPlaybackOn",false);
					editor.commit();
				}
			}
		}
		
		trackInfo = new CTrackInfo();
		trackInfo.reset();
		
		uiState = UI_ROOT;
		seekMode=1;
		skipAutoPlay = false;
		Resources res = getResources();
		String[] strarrPlayList = res.getStringArray(R.array.strarrSubList);
		playListName = strarrPlayList[playListId];
		trackIndex = 0;
		playListId = 0;

		initViews();
		controller = new FavoriteMenu(2,this);
		controller.setMenuCallback(this);
		controller.setInflater(getLayoutInflater());
		controller.setOnMenuListener(this);
		controller.markDismissed();
		controller.setPortraitColumns(4);
		// Landscape menu gets 4 columns when CCommandFramework.isBetaVersion is set and 8
		// otherwise.
		int lcols = CCommandFramework.isBetaVersion ? 4 : 8;
		controller.setLandscapeColumns(lcols); 
		controller.buildPlaybackMenu();
		     
				telephonyManager =
		         (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// The value returned by PSec_Init is kept in lastTrackId.
		lastTrackId = commandFramework.PSec_Init(getApplicationContext(),getContentResolver(),"/data/");
		 
			phoneStateListener = new PhoneStateHandler(this);
		
			telephonyManager.listen(phoneStateListener,
					  PhoneStateListener.LISTEN_CALL_STATE);

		replyMessenger = new Messenger(new PlayerMessageHandler(this));
		serviceConnection = new ServiceConnectionHandler(this);
		
		// The service is started by an asynchronous task given this activity as its context.
		new ServiceStartTask(this, (byte) 0).execute(new Context[] { OpenWith.this });
		blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.blink);

		scheduler = Executors.newSingleThreadScheduledExecutor();
        // First run after 5000 ms, then every 5000 ms until onDestroy shuts the scheduler down.
        scheduler.scheduleAtFixedRate(new MessageSender(this),scheduleIntervalMs,scheduleIntervalMs, TimeUnit.MILLISECONDS);
        
        uiHandler = new Handler();
		initialized = true;
	}
	
	/**
	 * The speed factor, such as 0.5 or 2.0, is passed to Pellatia_Command_SetRepeatMode.
	 */
	void setPlaybackSpeed(double speed){
		commandFramework.Pellatia_Command_SetRepeatMode(speed);
	}

	@Override
	public final void onSelect(PlaybackPosition ppos){
	}
	
	@Override
	public final void onTrackSelected(String selectedTrack, int actionCode){
		// Action 2 follows a rescan. An empty selection marks the intent with 2 to keep the
		// service's track. Otherwise the player goes back to playlist entry 0 at index 0, stops,
		// and marks -1 to start from the last played track. IsPlaybackOn is cleared before
		// restorePlayback runs.
		if (actionCode == 2){
			int iTrackCount = commandFramework.
			Pellatia_Command_GetTrackCount(playListId,playListName);
			
			 Intent intent = getIntent();
			if(selectedTrack.length() == 0)
			{
				intent.putExtra("CallFromNotification",2);
			}
			else
			{
				Resources resources = getResources();
				String[] strarrPlayList = resources.getStringArray(R.array.strarrSubList);
				playListId = 0;
				playListName = strarrPlayList[playListId];
				trackIndex = 0;
				intent.putExtra("CallFromNotification",-1);
				commandFramework.Pellatia_Command_Stop(1);
			}
			
			setIntent(intent);
			boolean isPlaybackOn = prefs.getBoolean("IsPlaybackOn", false);
			
			if(isPlaybackOn)
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("IsPlaybackOn", false);
				editor.commit();
			}
		
			// Both branches call restorePlayback; only the play button's enabled state depends on
			// whether the playlist still has tracks.
			if (iTrackCount <= 0){
				setPlayEnabled(false);
				restorePlayback();
			}else{
				setPlayEnabled(true);
				restorePlayback();
			}
			AudioService.rescanInProgress = false;
			
           }else if (actionCode == 5){
        	   int iErrorCode;
               // Action 5 adds the selection to favorites. Code 4 is reported as 0, the same as
               // success.
               iErrorCode = controller.addToFavorites(selectedTrack);
               if (iErrorCode == 4){
            	   iErrorCode = 0;
               }
               FavoriteMenu.showFavoriteResult(selectedTrack, iErrorCode);		
           }
	}
	
	/**
	 * Sends message 2 before unbinding so the service hears about it while still connected.
	 * IsPlaybackOn is cleared even when no binding existed.
	 */
	public final void releaseService(){
	initialized = false;
		if (serviceBound == true){
			if (serviceMessenger != null){
				try{
					Message msg = Message.obtain(null,2);
					msg.replyTo = replyMessenger;
					serviceMessenger.send(msg);
				}catch (RemoteException e){
				}
			}
			unbindService(serviceConnection);
			serviceBound = false;
		}
		SharedPreferences.Editor editor=prefs.edit();
		editor.putBoolean("IsPlaybackOn",false);
		editor.commit(); 
	}
	
	 /**
	  * Syncs player state with the intent, the service and preferences. CallFromNotification
	  * chooses the path: 1 from a notification, -1 (the default) for the last played track, 0 for
	  * a track chosen in a list, 2 to keep the current track. It then reports the playlist with
	  * message 18, refreshes the UI and computes the crossfade. When the screen is not active it
	  * saves the track and hands off playback.
	  */
	 protected final void restorePlayback(){
		 
		 notifyService();
		 
		 // When active, message 17 with arg1 1 is sent; serviceMessenger must be connected here,
		 // as it is not null-checked.
		 if(!activeState)
		 {
			 skipAutoPlay=false;
		 }
		 else
		 {
			try {
				Message msg;
				msg=Message.obtain(null, 17,1,0);
				serviceMessenger.send(msg);
			} catch (RemoteException e) {
			}
		 }
		 int errorCode = 0;
		 
		 uiState = UI_ROOT;

			Intent intent = getIntent();
			
			boolean  isPlaybackOn = prefs.getBoolean("IsPlaybackOn", false);
			int iCalledFromNotification = intent.getIntExtra("CallFromNotification",-1);	
			int iPlayListId = intent.getIntExtra("PlayListId",playListId);
			String sPlayListName =intent.getStringExtra("PlayListName");
			String curTrackName = intent.getStringExtra("TrackTitle");
			int iCurTrackIndex = intent.getIntExtra("IndexNo",trackIndex);
			
			// When the service was playing and nothing asked to skip, the playlist and the last
			// track id and position come from preferences. GetTrackInfo with 9 writes the track's
			// index in its list into iTrackIds.
			if(isPlaybackOn && !skipAutoPlay)
			{
				playListName = prefs.getString("PlayListName", "All Tracks");
				playListId = prefs.getInt("PlayListId", 0);

					trackInfo.m_iElapsedTime = LastPlayedTrack.getIntValue("lptResumeTime", prefs);
					trackInfo.m_iTrackId = LastPlayedTrack.getIntValue("lptTrackId", prefs);
					int iTrackIds [] = new int[1];
					commandFramework.Pellatia_Command_GetTrackInfo(trackInfo.m_iTrackId,9,iTrackIds);
					trackIndex = iTrackIds[0];
			}
			
			// From a notification: a pending skip is cleared. With playback on and no resume
			// request, the service's track is adopted as playing. Otherwise the last played track
			// is loaded and started.
			if (iCalledFromNotification == 1){
				if(skipAutoPlay){
					skipAutoPlay=false;
				}else if(isPlaybackOn){
					if(!resumeRequested){
						errorCode =commandFramework.Pellatia_Command_GetTrackInfo(trackInfo.m_iTrackId,trackInfo);
						trackInfo.m_iIsPlayed = 1;
						playButton.setImageResource(R.drawable.pause);
						checkCrossFade();
					}else{
						resumeRequested=false;
						
						if (LastPlayedTrack.isPresent(prefs)){
							playListId = LastPlayedTrack.getIntValue("PlayListId", prefs);
							playListName = LastPlayedTrack.getStringValue("PlayListName", prefs);
							trackIndex = LastPlayedTrack.getIntValue("IndexNo", prefs);
						}else{
							trackIndex = 0;
						}
						
						if( setupPlayer() == 0){
							setPlayEnabled(true);
							resumeEnabled =
								prefs.getBoolean(
										"prefKeyResume",
										true);
							int lptTrackId =
								prefs.getInt("lptTrackId",
										-1);
									
							// The saved position applies only when the last played id matches the
							// loaded track. For example, if lptTrackId is 42, m_iTrackId is 42 and
							// lptResumeTime is 65000, the click starts the track and PlayFrom then
							// seeks to 65000.
							if (resumeEnabled && lptTrackId == trackInfo.m_iTrackId){
								trackInfo.m_iElapsedTime =
									LastPlayedTrack.getIntValue("lptResumeTime",prefs);
								playButton.performClick();
								commandFramework.Pellatia_Command_PlayFrom(trackInfo.m_iElapsedTime);
							}else{
								playButton.performClick();
							}
						}else{
							Toast.makeText(this, "No tracks found in playlist", Toast.LENGTH_SHORT).show();	
							setPlayEnabled(false);
						}
					}
				}else{
					if (LastPlayedTrack.isPresent(prefs)){
						playListId = LastPlayedTrack.getIntValue("PlayListId", prefs);
						playListName = LastPlayedTrack.getStringValue("PlayListName", prefs);
						trackIndex = LastPlayedTrack.getIntValue("IndexNo", prefs);
					}else{
						trackIndex = 0;
					}
					
					if( setupPlayer() == 0){
						setPlayEnabled(true);
						resumeEnabled =
							prefs.getBoolean(
									"prefKeyResume",
									true);
						int lptTrackId =
							prefs.getInt("lptTrackId",
									-1);
								
						if (resumeEnabled && lptTrackId == trackInfo.m_iTrackId){
							trackInfo.m_iElapsedTime =
								LastPlayedTrack.getIntValue("lptResumeTime",prefs);
							playButton.performClick();
							commandFramework.Pellatia_Command_PlayFrom(trackInfo.m_iElapsedTime);
						}else{
							playButton.performClick();
						}
					}else{
						Toast.makeText(this, "No tracks found in playlist", Toast.LENGTH_SHORT).show();	
						setPlayEnabled(false);
					}
				}
			}else if(skipAutoPlay){
				 skipAutoPlay=false;
			}else if(isPlaybackOn){
				// -1 adopts the service's track as playing; if its info cannot be read, the track
				// is stopped, marked -1 and an error toast appears.
				if (iCalledFromNotification == -1){
					if(skipAutoPlay){
						skipAutoPlay=false;
					}else{
						errorCode = commandFramework.Pellatia_Command_GetTrackInfo(trackInfo.m_iTrackId,trackInfo);
						if (errorCode!=0){
							commandFramework.Pellatia_Command_Stop(1);
							trackInfo.m_iIsPlayed = -1;
							playButton.setImageResource(R.drawable.play);
							playButton.clearAnimation();
							Toast.makeText(this, "Error found while playing track", Toast.LENGTH_SHORT).show();
						}else{
							trackInfo.m_iIsPlayed = 1;
							playButton.setImageResource(R.drawable.pause);
							checkCrossFade();
						}
					}
				}
				// 0 compares the requested playlist, index and track id with the current ones. A
				// match keeps playing; any difference stops playback and starts the requested
				// entry.
				if (iCalledFromNotification != 2 && iCalledFromNotification == 0){
					int iTrackIds[] = new int[1];
					int iTrackCount[] = new int[1];
					errorCode = commandFramework.Pellatia_Command_GetTrackList(iPlayListId,
							sPlayListName, iCurTrackIndex, 1, iTrackIds, iTrackCount);
					if ((iPlayListId == playListId)&&(iCurTrackIndex == trackIndex)&&
							(sPlayListName.compareToIgnoreCase(playListName) == 0) &&
								(iTrackIds[0] == trackInfo.m_iTrackId)){
						errorCode = commandFramework.Pellatia_Command_GetTrackInfo(trackInfo.m_iTrackId,trackInfo);
						trackInfo.m_iIsPlayed = 1;
						playButton.setImageResource(R.drawable.pause);
						checkCrossFade();
					}else{
						commandFramework.Pellatia_Command_Stop(1);
						playListId = iPlayListId;
						trackIndex = iCurTrackIndex;
						playListName = sPlayListName;
						setupPlayer();
						playButton.performClick();
					}
				}
			}else{
				//from playlist choose song from list and start playing
				if (iCalledFromNotification == 0 && (iPlayListId == playListId)&&(iCurTrackIndex == trackIndex)&&
							(sPlayListName.compareToIgnoreCase(playListName) == 0) && 
								(curTrackName.compareToIgnoreCase(trackInfo.m_sTitle) == 0)){
						// Same track is called again
						errorCode = commandFramework.Pellatia_Command_GetTrackInfo(
								trackInfo.m_iTrackId,trackInfo);
						if (errorCode!=0){
							  ((ImageButton)null).performClick();
						}
							else{
	       		    	  if (trackInfo.m_iIsPlayed == 0){
								playButton.performClick();
		       		      }
	       		    	  checkCrossFade();
	       		      }	
				}else{
					// A different track chosen from a list stops the current one first.
					if (iCalledFromNotification == 0){
						commandFramework.Pellatia_Command_Stop(1);
					}
					
					// 2 keeps the current track and only starts it when it is paused (m_iIsPlayed
					// 0).
					if (iCalledFromNotification == 2){
							errorCode = commandFramework.Pellatia_Command_GetTrackInfo(trackInfo.m_iTrackId,trackInfo);
							
							checkCrossFade();
						
							if(trackInfo.m_iIsPlayed == 0)
								playButton.performClick();
					}else{
						// -1 resumes the last played track when one is saved, else index 0 of the
						// current playlist; other values use the intent's playlist extras as they
						// are.
						if ((iCalledFromNotification == -1) ) {
							if (LastPlayedTrack.isPresent(prefs) ){
					    	    iPlayListId = LastPlayedTrack.getIntValue("PlayListId", prefs);
					    	    sPlayListName = LastPlayedTrack.getStringValue("PlayListName", prefs);
					    	    iCurTrackIndex = LastPlayedTrack.getIntValue("IndexNo", prefs);
					         }else{
					             sPlayListName = playListName;
					             iPlayListId = playListId;           
					             iCurTrackIndex = 0;
					            }	
						}
						
						playListId = iPlayListId;
						trackIndex = iCurTrackIndex;
						playListName = sPlayListName;
						commandFramework.Pellatia_Command_Stop(1);
						
						if( setupPlayer() == 0){
							setPlayEnabled(true);
							
							resumeEnabled =
								prefs.getBoolean(
										"prefKeyResume",
										true);
							
							int lptTrackId =
								prefs.getInt("lptTrackId",
										-1);
									
							if (resumeEnabled && lptTrackId == trackInfo.m_iTrackId){
								trackInfo.m_iElapsedTime =
									LastPlayedTrack.getIntValue("lptResumeTime",prefs);
								playButton.performClick();
								commandFramework.Pellatia_Command_PlayFrom(trackInfo.m_iElapsedTime);
							}else{
								playButton.performClick();
							}
						}else{
							Toast.makeText(this, "No tracks found in playlist", Toast.LENGTH_SHORT).show();	
							setPlayEnabled(false);
						}
					}
				}
			}
			 
			 // Message 18 reports the resulting playlist and track id to the service on every
			 // path; it too needs a connected serviceMessenger.
			 Message msg;
			 
	        	try {
					msg = Message.obtain(null, 18);
					Bundle data = new Bundle();
					data.putInt("PlayListId", playListId);		
					data.putString("PlayListName", playListName);
					data.putInt("lptTrackId", trackInfo.m_iTrackId);
					msg.setData(data);
					msg.replyTo = replyMessenger;
					serviceMessenger.send(msg);
				} catch (RemoteException e) {
				}
		 
		 updateUi();
		 // The preference holds whole seconds as text and must parse as an integer. For example
		 // "3" gives 3000 ms, and gapless playback forces 0.
		 int iCrossfadeDuration = Integer.parseInt(prefs.getString("prefKeyCrossfadingSecond", "3"));
		 crossfadeMs = prefs.getBoolean("prefKeyGaplessPlayback", false) ? 0:iCrossfadeDuration;
		 crossfadeMs = crossfadeMs * 1000;
		 // Only when the screen is not active: the last played track is saved, and then playback
		 // is handed off or IsPlaybackOn is cleared.
		 if(!activeState) {
			 Intent intent3 = new Intent();
			 intent3.putExtra("PlayListId", playListId);
			 intent3.putExtra("PlayListName",playListName);
			 intent3.putExtra("IndexNo",trackIndex);
			 intent3.putExtra("lptTrackId",trackInfo.m_iTrackId);
			 intent3.putExtra("lptResumeTime",trackInfo.m_iElapsedTime);
			 intent3.putExtra("lptTitle",trackInfo.m_sTitle);
			 intent3.putExtra("lptAlbum",trackInfo.m_sAlbum);
			 intent3.putExtra("lptArtist",trackInfo.m_sArtist);
			 LastPlayedTrack.saveFromIntent(intent3, prefs );
			  
			   boolean bPlaybackOn = prefs.getBoolean("prefKeyBackground",true);
		  
		 // Hand-off needs a playing track, background playback enabled (default true) and seek
		 // mode 1.
		 if (trackInfo.m_iIsPlayed == 1 && bPlaybackOn && seekMode==1){
			
			int iTrackIds[] = new int[1];
	   		  
	   		 commandFramework.Pellatia_Command_GetTrackInfo(trackInfo.m_iTrackId, 9,iTrackIds);
	   		  
	   		 // A negative index from the lookup falls back to the stored IndexNo, or the current
	   		 // index if none is stored.
	   		 if(iTrackIds[0]>=0)
	   			 trackIndex = iTrackIds[0];
	   		 else
	   			 trackIndex =  prefs.getInt("IndexNo", trackIndex);
	   		 
				SharedPreferences.Editor editor=prefs.edit();
			   editor.putBoolean("IsPlaybackOn",true);
				editor.commit(); 
				
				try {
					msg = Message.obtain(null, 3);
					Bundle data = new Bundle();
					data.putInt("PlayListId", playListId);
					
					 // The amplify and speed indices, path and scheme are kept in AudioService, so
					 // initViews and onCreate can restore them when the activity is reopened with
					 // CurrentTrackPath.
					 AudioService.setStartIndex(amplifyMode);
					 AudioService.setEndIndex(speedMode);
					data.putString("PlayListName", playListName);
					
					data.putString("CurrentTrackPath", currentTrackPath);
					AudioService.setPrimaryLabel(currentTrackPath);
					scheme = getIntent().getScheme();
					
					if(scheme == null){
						scheme = AudioService.getSecondaryLabel();
					}
					AudioService.setSecondaryLabel(scheme);					
					data.putInt("lptTrackId",trackInfo.m_iTrackId);
					msg.setData(data);
					msg.replyTo = replyMessenger;
					serviceMessenger.send(msg);
				} catch (RemoteException e) {
					}
		 }else{
				SharedPreferences.Editor editor=prefs.edit();
			   editor.putBoolean("IsPlaybackOn",false);
				editor.commit(); 
		   		}
	}
}
	
/**
 * Does nothing in seek mode 1. Otherwise it returns to mode 1, shows the play or pause image that
 * matches the play state, and reports the mode through Pellatia_Command_Seek.
 */
final void resetSeekMode(){
	if (seekMode != 1){
		seekMode = 1;
		((ImageButton)null).setImageResource(R.drawable.next_button);
		((ImageButton)null).setImageResource(R.drawable.prev_button);
		if (trackInfo.m_iIsPlayed == 1){
			playButton.setImageResource(R.drawable.pause);
		}else{
			playButton.setImageResource(R.drawable.play);
		}
		
		commandFramework.Pellatia_Command_Seek(seekMode);
	}
}

    /**
     * Offers ids 1 to 7, matching speedMode indices 1 to 7 (0.5 up to 2.0); index 0 is not
     * offered. SpeedSelectListener handles the choice.
     */
    public final void showSpeedMenu(){
    	speedMenu = new ItemPickerDialog(this,0);
    	Resources res = instance.getResources();
    	speedMenu.addItemRes(res, R.string.speed_05, 1);
    	speedMenu.addItemRes(res, R.string.speed_075, 2);
    	speedMenu.addItemRes(res, R.string.speed_1, 3);
    	speedMenu.addItemRes(res, R.string.speed_125, 4);
    	speedMenu.addItemRes(res, R.string.speed_15, 5);
    	speedMenu.addItemRes(res, R.string.speed_175, 6);
    	speedMenu.addItemRes(res, R.string.speed_2, 7);
		speedMenu.setItemListener(new SpeedSelectListener(this));
	
		speedMenu.buildDialog(instance.getString(R.string.playbackSpeed),R.drawable.speed).show();
    }
    
    /**
     * Copies sourceFile into appFolder on external storage, creating the folder when it is
     * missing. A file URI keeps its file name, while other schemes get a yyyyMMdd_HHmmss name with
     * ".wav". An existing destination is never overwritten. The outcome is left in saveStatus.
     */
    final void copyTrackToStorage(){
    	FileOutputStream fos = null;
    	
    	String ext_Storage_state = Environment.getExternalStorageState();
		// The loop stops after the source's byte length has been copied; each read asks for at
		// most 1024 bytes at offset 0.
		int length = (int)sourceFile.length();
		byte[] buffer = new byte[1024];
		int offset = 0;
		
		// The scheme decides the destination name; it falls back to the one kept by the service
		// when the intent has none.
		scheme = getIntent().getScheme();
		
		if(scheme == null){
			scheme = AudioService.getSecondaryLabel();
		}
		if(Environment.MEDIA_MOUNTED.equals(ext_Storage_state)){
			File storagePath = new File (Environment.getExternalStorageDirectory().toString() + appFolder);
			if (storagePath.exists()){
				if(scheme.equals("file")){
					String allInfo[] = sourceFile.getAbsolutePath().split("/");
					String track_Name = allInfo[allInfo.length - 1];
					
					savedFile = new File(Environment.getExternalStorageDirectory().toString() + appFolder + "/" + track_Name);
				}else {
					String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date (System.currentTimeMillis()));
					savedFile = new File(Environment.getExternalStorageDirectory().toString() + appFolder +
							"/" + timeStamp + ".wav");
				}
								
				if(!savedFile.exists()){
					try {
						savedFile.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}
					
					InputStream fis = null;
					try {
				   fis = new BufferedInputStream(new FileInputStream(sourceFile));
			   } catch (FileNotFoundException e1) {
				   e1.printStackTrace();
			   }
					FileOutputStream fos1 = null;
					try {
					   fos1 = new FileOutputStream(savedFile);
				} catch (FileNotFoundException e) {
				   e.printStackTrace();
			   }
					
					int rdlen = 0;
					while (length > 0){
						if (fis != null){
							try {
								rdlen = fis.read(buffer, offset, 1024);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						// A source that cannot be opened or ends early has nothing more to copy.
						if (rdlen <= 0) break;
						try {
							fos1.write(buffer, 0,rdlen);
						} catch (IOException e) {
							e.printStackTrace();
						}
						length = length - rdlen;
					}
					try {
						if (fis != null) fis.close();
						fos1.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					saveStatus = 1;
					return;
				}
				saveStatus = 0;
				
				} else {
				
				// The folder is missing and is created first. If mkdir fails, nothing is copied
				// and saveStatus keeps its previous value.
				if (storagePath.mkdir()){
					
					if(scheme.equals("file")){
						String allInfo[] = sourceFile.getAbsolutePath().split("/");
						String track_Name = allInfo[allInfo.length - 1];
						
						savedFile = new File(Environment.getExternalStorageDirectory().toString() + appFolder + "/" + track_Name);
					}else {
						String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date (System.currentTimeMillis()));
						savedFile = new File(Environment.getExternalStorageDirectory().toString() + appFolder +
								"/" + timeStamp + ".wav");
					}
									
					if(!savedFile.exists()){
						try {
							savedFile.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
							}
						
						InputStream fis = null;
				   try {
					   fis = new BufferedInputStream(new FileInputStream(sourceFile));
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					}
						try {
						   fos = new FileOutputStream(savedFile);
					} catch (FileNotFoundException e) {
					   e.printStackTrace();
				   }
						
						int rdlen = 0;
						while (length > 0){
								if (fis != null){
									try {
										rdlen = fis.read(buffer, offset, 1024);
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
								// A source that cannot be opened or ends early has nothing more to copy.
								if (rdlen <= 0) break;
							try {
								fos.write(buffer, 0,rdlen);
							} catch (IOException e) {
								e.printStackTrace();
							}
							length = length - rdlen;
						}
						try {
							if (fis != null) fis.close();
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						saveStatus = 1;
						return;
					}
					saveStatus = 0;
				}
				}
				
		} else {
			saveStatus = 2;
		}
    }

	/**
	 * Rebuilds the layout in place after a configuration change, but only when licensed. initViews
	 * re-sends the amplify and speed commands, and the play button is enabled only when the
	 * playlist has tracks. commandFramework and prefs are created here if they are still null.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(licenseOk){
			configChangeCount++;
			if (commandFramework == null){
				commandFramework = AudioService.initFramework(this);		
			}
			if (prefs == null){
				prefs = PreferenceManager.getDefaultSharedPreferences(this);
			}
			
			initViews();
			updateUi();
			controller.hideMenu();
			
			if (trackInfo.m_iIsPlayed == 0){
				playButton.startAnimation(blinkAnimation);
			}
			checkCrossFade();
			int iTrackListCount =
				commandFramework.Pellatia_Command_GetTrackCount(playListId, playListName);
			if (iTrackListCount <= 0){
				setPlayEnabled(false);
			}else{
				setPlayEnabled(true);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		String localPath = null;
		createCount++;
		// filesDir is replaced with the real private directory before any copy can use it.
		filesDir = getFilesDir().getAbsolutePath();
		super.onCreate(savedInstanceState);
		
		instance = this;		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		Intent rec_intent = getIntent();
		Uri uri = rec_intent.getData(); 
		
		// Opening with no data URI, and no running service or no current track to return to, only
		// shows the direct-open dialog. No player setup is done.
		if(uri == null && (!AudioService.isServiceRunning() || rec_intent.getStringExtra("CurrentTrackPath") == null)){
			showDirectOpenDialog(this);
		}else{
			
			// With the service running, a reopen that carries CurrentTrackPath reuses the path the
			// service holds. A new file stops the service's playback and waits 100 ms before going
			// on.
			if(AudioService.isServiceRunning()){
				
				if(commandFramework == null){
					commandFramework = AudioService.initFramework(this);		
				}
				localPath = rec_intent.getStringExtra("CurrentTrackPath");
				if(localPath == null){
				commandFramework.Pellatia_Command_Stop(1);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				}else {
					localPath = AudioService.getPrimaryLabel();
				}
			}
			boolean isAudioFile;
			Intent rec_intent1= getIntent();
			// Only a new file is checked: a file URI must end in a supported extension, while any
			// other scheme is copied and accepted. A reopen with CurrentTrackPath counts as audio.
			if(rec_intent1.getStringExtra("CurrentTrackPath") == null){
			Uri shareUri = rec_intent1.getData();
			String fileType = rec_intent1.getScheme();
			
			if(fileType.equals("file")){
				String filePath = rec_intent1.getDataString();
				filePath = Uri.decode(filePath);
				
				isAudioFile = false;
				for(int i = 0; i < supportedExtensions.length && !isAudioFile; i++){
					filePath = filePath.toLowerCase();
					isAudioFile = filePath.endsWith(supportedExtensions[i]);
				}
			}
			else{
				copyUriToFile(shareUri);
				isAudioFile = true;
			}
			}
			else{
				isAudioFile = true;
			}
		
			if(!isAudioFile){
				initialized = false;
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("File Error");
				builder.setMessage("File Format not supported")
				.setCancelable(false).setPositiveButton("Ok",new StopPlaybackOnClickListener(this));
				AlertDialog alert = builder.create();
				alert.show();
			}
			else{
				if(localPath == null){
					Uri uriTrackPath = rec_intent1.getData();			
					String fileType = rec_intent1.getScheme();
					
					if(fileType.equals("file")){
						String filePath = rec_intent1.getDataString();
						filePath = Uri.decode(filePath);
						String tempPath = "file://";
						currentTrackPath = filePath.substring(tempPath.length());	
					}else{
						currentTrackPath = copyUriToFile(uriTrackPath);	
					}
				}else{
					currentTrackPath = localPath;
				}
				// A null path here means copyUriToFile could not open the URI or find a folder to
				// write to.
				if(currentTrackPath == null){
					initialized = false;
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Internal Storage Path Error");
					builder.setMessage("Internal Storage Path dose not exist")
					.setCancelable(false).setPositiveButton("Ok",new StopPlaybackOnClickListener(this));
					AlertDialog alert = builder.create();
					alert.show();
				}else{
					sourceFile = new File(currentTrackPath);
					FavoriteMenu.applyOrientation(this);
					serviceBound = false;
					
					setVolumeControlStream(AudioManager.STREAM_MUSIC);
					commandFramework = AudioService.initFramework((Context)this);
				
					// The trial and license check runs only when the service is not running; a
					// running service goes straight to initPlayerState.
					if(!AudioService.isServiceRunning()){
						apkPath = getApplicationInfo().publicSourceDir;
						licenseState = commandFramework.PSec_InitTry(getApplicationContext(), 
								getContentResolver(),apkPath,trialDaysOut);
						licenseOk = false;
						if(licenseState == 1){
							
							int trialRemaining = trialDaysOut[0];
							
							AlertDialog.Builder adb = new AlertDialog.Builder(this);
							final android.content.res.Resources rm = getResources();
							adb.setTitle("!! WARNING !!");

							adb.setIcon(R.drawable.icon);				
							adb.setMessage(String.format(
									rm.getString(R.string.strTrialPeriodMessage), trialRemaining));
							adb.setPositiveButton("Buy It !!!", new OpenWithUnlockClickListener(this, this));
							adb.setNegativeButton("Continue", 
									new OpenWithRetryClickListener(this, this));
							adb.setOnCancelListener(new OpenWithDismissListener(this, this));
							AlertDialog ad = adb.create();
							ad.show();
							
						}else if(licenseState == 2){
							
							AlertDialog.Builder adb = new AlertDialog.Builder(this);
							final android.content.res.Resources rm = getResources();
							adb.setTitle("!! WARNING !!");

							adb.setIcon(R.drawable.icon);					
							adb.setMessage(rm.getString(R.string.strGracePeriodMessage));
							adb.setPositiveButton("Buy It !!!", new UnlockWithContextListener(this, this));
							adb.setNegativeButton("Continue", new StartUpdateClickListener(this, this));
							adb.setOnCancelListener(new OpenWithCancelListener(this, this));
							AlertDialog ad = adb.create();
							ad.show();		
						}else if(licenseState == 3){
							showTrialExpiredDialog(this);
						}else if(licenseState == 4){
							licenseOk = true;
							initPlayerState();
							UpdateCheckTask updateCheckTask = new UpdateCheckTask(this);
							updateCheckTask.execute(this);
						}else{
							showTrialExpiredDialog(this);
						}
					}else{
						initPlayerState();
						UpdateCheckTask updateCheckTask = new UpdateCheckTask(this);
						updateCheckTask.execute(this);
					}
				}
			}
		}
	}
	
	/**
	 * Static count of configuration changes handled while licensed.
	 */
	private static int configChangeCount = 0;

	@Override
	public void onCreateContextMenu(ContextMenu menu, 
							View v, 
							ContextMenu.ContextMenuInfo menuInfo){
		super.onCreateContextMenu(menu, v, menuInfo);				
		// The options menu layout is used for the context menu only at the root UI state.
		if (uiState == UI_ROOT){
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu, menu);
		}
	}

	/**
	 * Releases the phone listener, scheduler and license checker only when initialized. The
	 * service is stopped only when IsPlaybackOn is false, so background playback continues after
	 * the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		destroyCount++;
		if(initialized){
			telephonyManager.listen(phoneStateListener, 
					  PhoneStateListener.LISTEN_NONE);
			scheduler.shutdown();
			try {
			scheduler.awaitTermination(scheduleIntervalMs, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			scheduler = null;
			if(licenseChecker != null){
				licenseChecker.onDestroy();
			}
		}
		
		boolean bPlaybackOn = prefs.getBoolean("IsPlaybackOn", false);
		if(!bPlaybackOn){
			Intent intent = new Intent(this,AudioService.class);
			stopService(intent);
		}
		AlbumArtFadeTask.releaseSharedBitmap();
		System.gc();
		Runtime.getRuntime().gc();
		super.onDestroy();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
			// The same license failure dialog is returned for every id.
			return new AlertDialog.Builder(this)
			.setTitle("License check failed")
			.setMessage("Pellatia Wav Player License check failed. It can be due to lack of internet connectivity.\n" +
					"Please buy it from Google Play Store or try later.")
							.setPositiveButton("Buy It !!!", new UnlockClickListener(this))
							.setNegativeButton("Quit", new ExitOnClickListener(this))
							.setOnCancelListener(new ExitOnCancelListener(this))
							.setIcon(R.drawable.icon).create();
	}

	@Override
	public boolean onKeyDown(int iKeyCode, KeyEvent event){
		boolean bCallSuper = true;
		// Volume keys, the stop key and unlisted keys are consumed here without being passed to
		// the system. The play/pause key and the headset hook toggle playback.
		switch(iKeyCode){
		// Menu and the media previous, next, rewind and fast-forward keys return true without
		// calling super, so they count as handled with no action.
		case KeyEvent.KEYCODE_MENU:
				break;
				
		case KeyEvent.KEYCODE_VOLUME_DOWN:
					bCallSuper = false;
				break;
				
		case KeyEvent.KEYCODE_VOLUME_UP:
					bCallSuper = false;				
					break;			    			    	
					
			 case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					break; 
					
			 case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			 case KeyEvent.KEYCODE_HEADSETHOOK:
					playButton.performClick();
				 	break;
				
			 case KeyEvent.KEYCODE_MEDIA_STOP:
					bCallSuper = false;
				 break;
			 case KeyEvent.KEYCODE_MEDIA_NEXT:
					break;
			 case KeyEvent.KEYCODE_MEDIA_REWIND:
					break;
			 case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
					break;
			    case KeyEvent.KEYCODE_BACK:
			    case KeyEvent.KEYCODE_DEL:
			    	// Back or Del first closes an open menu. Otherwise it stops a track that is
			    	// not playing, sends message 2, unbinds, and lets super handle the key. A
			    	// playing track is not stopped, which leaves it to the service.
			    	if(controller.isMenuShowing()){
			    		controller.hideMenu();
			    	}else{
			    		if(trackInfo.m_iIsPlayed != 1){
			    		commandFramework.Pellatia_Command_Stop(1);
			    		headsetWarningShown=false;
			    		}
					    
					  	if (serviceBound){
					  		    if (serviceMessenger != null){
									try{
										Message msg = Message.obtain(null,2);
										
										msg.replyTo = replyMessenger;
										
										serviceMessenger.send(msg);
										
									}catch (RemoteException e){
									}
								}
					  		    unbindService(serviceConnection);
					  		    serviceBound = false;
					  	  }
			    		bCallSuper = super.onKeyDown(iKeyCode, event);
			    	}
			    	break;

	             default: 
				    		bCallSuper =false;
			 }		
	return bCallSuper;
}
	
	/**
	 * Without a running service nothing is saved. Otherwise the track's index, the IsPlaybackOn
	 * flag and the last played track are stored. A playing track goes to the service with message
	 * 3, then message 17 is sent with arg1 0 and activeState is cleared.
	 */
	@Override
	public void onPause(){
		if (!AudioService.isServiceRunning()){
			super.onPause();
		} else {

			// Reset first, so a failed index lookup stores index 0.
			trackIndex=0;
			
			boolean bPlaybackOn = prefs.getBoolean("prefKeyBackground",true);
			if(initialized){
				// The track's place in its list, as restorePlayback reads it back.
				int iTrackIds[] = new int[1];
				commandFramework.Pellatia_Command_GetTrackInfo(trackInfo.m_iTrackId, 9, iTrackIds);
				if(iTrackIds[0]>=0)
					trackIndex = iTrackIds[0];
				if (trackInfo.m_iIsPlayed == 1 && bPlaybackOn && seekMode == 1 ){

					SharedPreferences.Editor	editor=prefs.edit();
				   editor.putBoolean("IsPlaybackOn",true);
					editor.commit();		
					try {
			        	Message msg = Message.obtain(null, 3);
			        	Bundle data = new Bundle();
			        	data.putInt("PlayListId", playListId);
			        	 AudioService.setStartIndex(amplifyMode);
						 AudioService.setEndIndex(speedMode);
			        	data.putString("PlayListName", playListName);
						data.putString("CurrentTrackPath", currentTrackPath);
						AudioService.setPrimaryLabel(currentTrackPath); 
						scheme = getIntent().getScheme();
						if(scheme == null){
							scheme = AudioService.getSecondaryLabel();
						}
						AudioService.setSecondaryLabel(scheme);
						data.putInt("lptTrackId",trackInfo.m_iTrackId);
			        	msg.setData(data);
			        	msg.replyTo = replyMessenger;
						serviceMessenger.send(msg);
					} catch (RemoteException e) {
						}
				}
				else{
					SharedPreferences.Editor	editor=prefs.edit();
				   editor.putBoolean("IsPlaybackOn",false);
					editor.commit();
				}
				Intent intent3 = new Intent();
				intent3.putExtra("PlayListId", playListId);
				intent3.putExtra("PlayListName",playListName);
				intent3.putExtra("IndexNo",trackIndex);
				intent3.putExtra("lptTrackId",trackInfo.m_iTrackId);
				intent3.putExtra("lptResumeTime",trackInfo.m_iElapsedTime);
				intent3.putExtra("lptTitle",trackInfo.m_sTitle);
				intent3.putExtra("lptAlbum",trackInfo.m_sAlbum);
				intent3.putExtra("lptArtist",trackInfo.m_sArtist);
				LastPlayedTrack.saveFromIntent(intent3, prefs );
			}
			
			if(serviceMessenger != null)
			{
				try {
					Message msg;
					msg=Message.obtain(null, 17,0,0);
					serviceMessenger.send(msg);
				} catch (RemoteException e) {
				}
			}

			activeState = false;
			super.onPause();
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Everything except the orientation and activeState waits until the activity has been resumed
	 * before and the service is bound. Then restorePlayback runs, the headset warning is checked
	 * when speaker playback is off, and message 17 is sent with arg1 1.
	 */
	@Override
	protected void onResume() {		
		FavoriteMenu.applyOrientation(this);		
		activeState = true;
	if(wasResumed && serviceBound){
		restorePlayback();
	
	if(!prefs.getBoolean("prefSpeakerOn",true)){
		AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		AlertDialog.Builder builder1;
		// The headset warning is shown once until a headset is detected again. Returning early
		// still calls super.onResume.
		if(headsetWarningShown == false){
			
			if (!(am.isWiredHeadsetOn() || am.isBluetoothA2dpOn())){
					headsetWarningShown=true;
					 builder1 = new AlertDialog.Builder(this);
					builder1.setTitle("WARNING");
					builder1.setMessage("Wired and Bluetooth Headset is not connected. Do you want to continue playback");
					builder1.setPositiveButton("YES",new NoOpClickListener());
					builder1.setNegativeButton("NO", new UnbindAndFinishListener(this));
					AlertDialog ad = builder1.create();
					ad.show();
					super.onResume();
					return;
			}
		}else{
			if(am.isWiredHeadsetOn() || am.isBluetoothA2dpOn()){
				headsetWarningShown=false;
			}
		}
	}
	
	try {
		Message msg=Message.obtain(null, 17,1,0);
		serviceMessenger.send(msg);
	} catch (RemoteException e) {
	}
}
	
		screenOnFlag=true;
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// During a call a playing track is paused and the intent is marked 4. A track that is not
		// playing gets its seek mode reset and the next auto-play skipped.
		if (phoneState=="Ringing" || phoneState=="Off Hook")
        {
            if (trackInfo.m_iIsPlayed == 1){
            	playButton.performClick();
            	skipAutoPlay = false;
            	getIntent().putExtra("CallFromNotification",4);
            }else{
            	resetSeekMode();
            	skipAutoPlay = true;
            }
        }
		
		boolean isScreenOn =
            ((PowerManager)getSystemService(Context.POWER_SERVICE)).isScreenOn();

        // screenOnFlag is set in every onResume, so after a resume this branch runs whether or not
        // the screen is on.
        if (!isScreenOn||screenOnFlag)
        {
        	resetSeekMode();
        	skipAutoPlay = true;
        }
        // With the screen on, the service is unbound after message 2 and the activity finishes.
        if(isScreenOn)
        {
        			if (serviceBound){
        		    	    if (serviceMessenger != null){
        						try{
        							Message msg = Message.obtain(null,2);
        							msg.replyTo = replyMessenger;
        							serviceMessenger.send(msg);
        						}catch (RemoteException e){
        						}
        					}
        		    	    unbindService(serviceConnection);
        		    	    serviceBound = false;
        		    	}
        	finish();
        }

		super.onSaveInstanceState(outState);
	}	
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {		
		// A touch anywhere hides an open menu, and the event still goes on to super.
		if (controller.isMenuShowing()){
			controller.hideMenu();
		}		
		return super.onTouchEvent(event);
	}
}
