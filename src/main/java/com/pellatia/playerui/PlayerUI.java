/*
 * Runs the main playback screen: it builds and sizes the player controls from the display metrics,
 * fills them from a CTrackInfo read through the CCommandFramework player, and exchanges numbered
 * messages with AudioService through a pair of Messengers. onCreate prepares preferences, the
 * player, the layout, the options menu, a call-state listener, two background tasks and a
 * repeating refresh. Once restored is set, onResume runs restoreFromIntent, which picks the
 * playlist and track from the intent's CallFromNotification code, the preferences and the
 * last-played record, then informs the service and redraws. Playlist, track, seek and
 * suppressResume state lives in fields shared by the lifecycle callbacks, the listener objects
 * built with this activity, and static helpers that take the activity as an argument. onPause
 * stores the last-played track and tells the service whether playback continues in the background.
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
import android.graphics.Bitmap;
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
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pellatia.library.AudioEffectPrefs;
import com.pellatia.library.AudioService;
import com.pellatia.library.FolderViewUI;
import com.pellatia.library.PreferencesUI;
import com.pellatia.utils.AlbumArtFadeTask;
import com.pellatia.utils.CCommandFramework;
import com.pellatia.utils.CTrackInfo;
import com.pellatia.utils.FavoriteMenu;
import com.pellatia.utils.LastPlayedTrack;
import com.pellatia.utils.PlaybackPosition;
import com.pellatia.utils.RepeatModeController;
import com.pellatia.utils.SelectionCallback;
import com.pellatia.utils.SpectrumView;
import com.pellatia.utils.TouchGestureHandler;
import com.pellatia.utils.TrackSelectListener;
import com.pellatia.wp.R;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PlayerUI
extends Activity implements TrackSelectListener, SelectionCallback {
    /**
     * Static counters, so they are shared by every instance and survive activity re-creation.
     * onConfigurationChanged, onCreate and onDestroy each increment one of them at the start of
     * the call, before any early return.
     */
    private static int configChangeCount = 0;
    private static int createCount = 0;
    private static int destroyCount = 0;
    /**
     * 1 means no fast seek. changeSeekSpeed raises it to 2 and then adds 2 per press, giving 2, 4,
     * 6, 8. A press at 8 or more calls resetSeek, which puts it back to 1. scheduleRefresh only
     * schedules while it equals 1.
     */
    protected int seekSpeed = 1;
    protected String playlistName = "";
    protected int playlistId;
    protected int playlistIndex;
    /**
     * 0 when no seek is active. When it is greater than 0 the next button carries the seek icon;
     * any other nonzero value puts it on the previous button. resetSeek sets it back to 0.
     */
    protected int seekDirection;
    /**
     * When true, restoreFromIntent clears the flag and leaves the current playlist and track alone
     * instead of reloading or restarting them. onActivityResult and onSaveInstanceState set it on
     * return from sub-screens. restoreFromIntent also clears it whenever inForeground is false.
     */
    protected boolean suppressResume;
    boolean serviceBound = false;
    /**
     * Stays null until the service connection supplies it. requestStatus and onPause check it
     * before sending.
     */
    Messenger serviceMessenger = null;
    /**
     * Set as replyTo on outgoing messages, so the service's answers reach the PlaybackHandler
     * built in onCreate.
     */
    Messenger replyMessenger;
    ServiceConnection serviceConnection;
    public CTrackInfo trackInfo;
    CCommandFramework player;
    FavoriteMenu optionsMenu;
    /**
     * onResume calls restoreFromIntent only when this is true, so the first restore has to be
     * triggered from outside onResume.
     */
    boolean restored = false;
    int pendingCount = 0;
    SharedPreferences prefs;
    ScheduledExecutorService refreshExecutor;
    private TextView totalTimeText;
    TextView elapsedTimeText;
    TextView trackInfoText;
    SeekBar progressBar;
    private ImageButton nextFolderButton;
    private ImageButton previousFolderButton;
    private ImageButton nextButton;
    private ImageButton previousButton;
    ImageButton playButton;
    private ImageButton shuffleButton;
    private ImageButton repeatButton;
    private ImageButton effectsButton;
    private ImageButton infoButton;
    String statusText;
    RepeatModeController repeatButtonHelper;
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    /**
     * onSaveInstanceState compares this with "Ringing" and "Off Hook" to pause playback during a
     * call.
     */
    String phoneState = "N/A";
    int retryCount = 0;
    int libraryChanged = 0;
    int rescanState = 0;
    AlbumArtFadeTask albumArtLoader = null;
    /**
     * onResume sets this to true and menu action 1 sets it to false. When it is true,
     * onSaveInstanceState cancels any seek and sets suppressResume.
     */
    boolean sleepRequested = true;
    int unusedIndex = 0;
    /**
     * Crossfade length derived in restoreFromIntent: the seconds preference times 1000, or 0 when
     * gapless playback is on.
     */
    int crossfadeMs;
    com.android.vending.licensing.LicenseChecker licenseChecker = null;
    com.android.vending.licensing.LicenseCheckerCallback licenseCallback;
    /**
     * True between onResume and onPause. restoreFromIntent uses it to choose between reporting
     * visibility to the service and saving last-played state as onPause does.
     */
    private boolean inForeground = false;
    /**
     * updateDisplay rebuilds infoLines with labelled "Folder:", "Title:", "Artist:", "Album:" and
     * "Genre:" entries, skipping empty fields. It then resets this index to 0 and shows the entry
     * at that index.
     */
    int infoLineIndex = 0;
    ArrayList infoLines = new ArrayList<>();
    int nextClickCount = 0;
    int trackChangeCount = 0;
    /**
     * Set by updateDisplay: true when the track's total time is below 16000, in which case
     * crossfade is reset on the player rather than applied.
     */
    boolean shortTrack = false;
    private boolean resumeEnabled;
    /**
     * Size of the album-art area set by setupLayout. In landscape layoutWidth is also subtracted
     * from the display width to get the width left for the controls.
     */
    private int layoutWidth;
    private int layoutHeight;
    SpectrumView spectrumView;
    /**
     * onCreateContextMenu inflates the menu only while this equals 1. onCreate and
     * restoreFromIntent both set it to 1.
     */
    private int menuMode;
    /**
     * Created in onCreate to run ScheduledUpdateTask with code 100 at a fixed rate. onDestroy
     * shuts it down and waits for it.
     */
    private ScheduledExecutorService periodicExecutor;
    // Salt for the license obfuscator; placeholder value.
    static final byte[] licenseSalt = new byte[20];
    /**
     * Used as the initial delay, the repeat period of periodicExecutor, and the longest time
     * onDestroy waits for that executor to finish; 5000 gives a first run after 5 s and then one
     * every 5 s.
     */
    private int refreshIntervalMs = 5000;
    /**
     * Set when storage was not mounted in onCreate. onConfigurationChanged, onDestroy and onPause
     * then skip their work, because onCreate returned before creating the player, views and
     * executors.
     */
    private boolean sdCardMissing = false;
    /**
     * Created at the end of onCreate on the thread running it, so runnables posted by
     * postStatusText run on that thread.
     */
    Handler uiHandler;
    /**
     * updateDisplay and resetSeek send it message 101 when the spectrum view is unpaused.
     */
    Handler playbackHandler = new PlayerMessageHandler2(this);
    /**
     * Loaded in onCreate. updateDisplay and onConfigurationChanged start it on the play button
     * when m_iIsPlayed is 0.
     */
    Animation blinkAnimation;
    /**
     * The click and long-click listeners are created once with the activity and re-attached by
     * every setupLayout call, so a layout rebuild after a configuration change reuses the same
     * listener objects.
     */
    private View.OnClickListener effectsClickListener = new EffectsClickListener(this);
    private View.OnClickListener playClickListener = new PlayPauseClickListener(this);
    boolean folderEndToastArmed = true;
    private View.OnClickListener previousFolderListener = new PreviousFolderClickListener(this);
    private View.OnClickListener nextFolderListener = new NextFolderClickListener(this);
    private View.OnClickListener previousClickListener = new PreviousClickListener(this);
    private View.OnClickListener nextClickListener = new NextClickListener(this);
    private View.OnLongClickListener nextLongClickListener = new NextLongClickListener(this);
    private View.OnLongClickListener previousLongClickListener = new PreviousLongClickListener(this);

    private void openBookmarks(int mode) {
        // Bookmarks need a non-empty playlist and a valid track id (not -1). The result arrives in
        // onActivityResult with request code mode + 100, so mode 0 gives 100 and mode 1 gives 101.
        if (this.player.Pellatia_Command_GetTrackCount(this.playlistId, this.playlistName) <= 0 || this.trackInfo.m_iTrackId == -1) {
            Toast.makeText(this.getApplicationContext(), R.string.strBookmarkAddNotAllowed, Toast.LENGTH_SHORT).show();
            return;
        }
        int[] bookmarkCount = new int[1];
        // bookmarkCount[0] receives the number of bookmarks for the track. Zero or fewer shows the
        // none message.
        this.player.Pellatia_Command_GetAudioBookmarks(this.trackInfo.m_iTrackId, bookmarkCount);
        if (bookmarkCount[0] <= 0) {
            Toast.makeText(this, this.getString(R.string.strBookmarkNone), Toast.LENGTH_SHORT).show();
            return;
        }
        // Any fast seek is cancelled before BookmarkUI opens, so the player returns to speed 1.
        this.resetSeek();
        Intent intent = new Intent();
        // The target is named by package string resource and class name; mode travels as "bm_mode"
        // and selects what BookmarkUI does.
        intent.setClassName(this.getString(R.string.strPackageName), BookmarkUI.class.getName());
        intent.putExtra("track_id", this.trackInfo.m_iTrackId);
        intent.putExtra("bm_mode", mode);
        this.startActivityForResult(intent, mode + 100);
    }

    /**
     * Loads the track at playlistIndex of the current playlist into trackInfo and makes that
     * playlist active. It returns 0 on success. It returns -1 for an empty playlist, where
     * trackInfo is reset and the album art cleared. It returns the nonzero code of GetTrackList or
     * GetTrackInfo if either fails. Callers enable the controls only when it returns 0.
     */
    private int setupPlayer() {
        int errorCode = -1;
        int trackCount = this.player.Pellatia_Command_GetTrackCount(this.playlistId, this.playlistName);
        if (trackCount > 0) {
            this.trackInfo.reset();
            // A nonzero libraryChanged gives a single toast and is cleared, so the message appears
            // once per change.
            if (this.libraryChanged != 0) {
                Toast.makeText(this, "Library Modified Starting from All Tracks", Toast.LENGTH_SHORT).show();
                this.libraryChanged = 0;
            }
            // The playlist is made active before the track list query, so the player and trackInfo
            // agree on which list playlistIndex refers to.
            this.player.Pellatia_Command_SetActivePlayList(this.playlistId, this.playlistName, this.playlistIndex);
            int[] trackIds = new int[1];
            int[] listedCount = new int[1];
            // Asks for one track starting at playlistIndex. Its id comes back in trackIds[0].
            errorCode = this.player.Pellatia_Command_GetTrackList(this.playlistId, this.playlistName, this.playlistIndex, 1, trackIds, listedCount);
            if (errorCode != 0) {
                return errorCode;
            }
            this.trackInfo.m_iTrackId = trackIds[0];
            errorCode = this.player.Pellatia_Command_GetTrackInfo(this.trackInfo.m_iTrackId, this.trackInfo);
            if (errorCode != 0) {
                return errorCode;
            }
            // Art is loaded only after GetTrackInfo succeeded, so it uses the new track id.
            this.loadAlbumArt();
            return errorCode;
        }
        this.trackInfo.reset();
        // With no tracks, the art is cleared as well as the track data, so the previous track's
        // picture does not remain.
        this.spectrumView.setNullAlbumArt();
        return errorCode;
    }

    /**
     * Sizes the art area and control bar from the display. 56 dp is subtracted per bar.
     */
    private void setupLayout() {
        int sideButtonSize;
        ViewGroup.LayoutParams spectrumParams;
        ViewGroup.LayoutParams artParams;
        // The theme is loaded before setContentView so the inflated views pick it up. Every call
        // rebuilds the whole view tree, so all view fields are reassigned below.
        PreferencesUI.loadTheme(this);
        this.setContentView(R.layout.playbackui_main);
        int orientation = this.getResources().getConfiguration().orientation;
        RelativeLayout artLayout = (RelativeLayout)this.findViewById(R.id.pui_layout3);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        this.spectrumView = (SpectrumView)artLayout.findViewById(R.id.spectrum_view);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.layoutWidth = this.getWindowManager().getDefaultDisplay().getWidth();
            int screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
            // Portrait art height is 45% of the screen height less two 56 dp bars. Example: 1280
            // px high at density 2 gives 0.45 × (1280 − 224) = 475 px, with the full width. The
            // spectrum view gets 80% of the width, 576 px on a 720 px screen.
            this.layoutHeight = (int)(0.45 * (screenHeight - displayMetrics.density * 56.0f * 2.0f));
            artParams = artLayout.getLayoutParams();
            artParams.width = this.layoutWidth;
            artParams.height = this.layoutHeight;
            artLayout.setLayoutParams(artParams);
            spectrumParams = this.spectrumView.getLayoutParams();
            spectrumParams.width = (int)(0.8f * (float)this.getWindowManager().getDefaultDisplay().getWidth());
            spectrumParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            this.spectrumView.setLayoutParams(spectrumParams);
        } else {
            this.layoutHeight = this.getWindowManager().getDefaultDisplay().getHeight();
            // In landscape, the art column takes 40% of the width and the controls get the
            // remaining width (controlWidth -= layoutWidth).
            this.layoutWidth = (int)(0.4f * (float)this.getWindowManager().getDefaultDisplay().getWidth());
            artParams = artLayout.getLayoutParams();
            artParams.width = this.layoutWidth;
            artParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            artLayout.setLayoutParams(artParams);
            spectrumParams = this.spectrumView.getLayoutParams();
            spectrumParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            spectrumParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            this.spectrumView.setLayoutParams(spectrumParams);
        }
        this.trackInfoText = (TextView)this.findViewById(R.id.puit_tv_trackInfo);
        this.effectsButton = (ImageButton)this.findViewById(R.id.puit_ib_effects);
        this.effectsButton.setOnClickListener(this.effectsClickListener);
        this.infoButton = (ImageButton)this.findViewById(R.id.puit_ib_info);
        this.infoButton.setOnClickListener(new InfoClickListener(this));
        RelativeLayout controlLayout = (RelativeLayout)this.findViewById(R.id.pui_layout2);
        RelativeLayout controlBar = (RelativeLayout)controlLayout.findViewById(R.id.pui_controlbar);
        DisplayMetrics controlMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(controlMetrics);
        float density = controlMetrics.density;
        // The play button's upper size limit in pixels: 128 dp at density 2 is 256 px.
        int maxPlaySize = (int)(density * 128.0);
        int controlOrientation = this.getResources().getConfiguration().orientation;
        Display display = this.getWindowManager().getDefaultDisplay();
        int controlWidth = display.getWidth();
        this.previousButton = (ImageButton)controlBar.findViewById(R.id.puic_ib_previous);
        this.previousButton.setOnClickListener(this.previousClickListener);
        this.previousButton.setOnLongClickListener(this.previousLongClickListener);
        this.previousButton.setImageResource(R.drawable.prev_button);
        this.previousFolderButton = (ImageButton)controlBar.findViewById(R.id.puic_ib_previous_folder);
        this.previousFolderButton.setOnClickListener(this.previousFolderListener);
        this.nextFolderButton = (ImageButton)controlBar.findViewById(R.id.puic_ib_next_folder);
        this.nextFolderButton.setOnClickListener(this.nextFolderListener);
        this.playButton = (ImageButton)controlBar.findViewById(R.id.puic_ib_play);
        this.playButton.setOnClickListener(this.playClickListener);
        this.playButton.setImageResource(R.drawable.play_button);
        this.nextButton = (ImageButton)controlBar.findViewById(R.id.puic_ib_next);
        this.nextButton.setOnClickListener(this.nextClickListener);
        this.nextButton.setOnLongClickListener(this.nextLongClickListener);
        this.nextButton.setImageResource(R.drawable.next_button);
        int barHeight;
        // The two branches differ only in width and height basis: landscape uses the width left of
        // the art column and 90% of the height less three bars, portrait uses the full width and
        // 35% of the height less two bars.
        if (controlOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            controlWidth -= this.layoutWidth;
            // Play button side = min(half the control width, the bar height), then capped at 128
            // dp. The bar height is 90% of the height less three 56 dp bars. barHeight shrinks to
            // match when the half width is smaller.
            barHeight = (int)(0.9 * (display.getHeight() - controlMetrics.density * 56.0f * 3.0f));
            // Landscape example at 1280×720, density 2: layoutWidth 512 leaves controlWidth 768,
            // barHeight = 0.9 × (720 − 336) = 345. Half the width, 384, is at least 345, so the
            // play side becomes 345, then the 256 px cap applies. Side buttons take min(256 × 0.5,
            // 768 × 0.2) = min(128, 153) = 128.
            ViewGroup.LayoutParams playParams = this.playButton.getLayoutParams();
            playParams.width = (int)((float)controlWidth * 0.5);
            if (playParams.width >= barHeight) {
                playParams.width = barHeight;
            } else {
                barHeight = playParams.width;
            }
            playParams.height = playParams.width;
            if (playParams.height > maxPlaySize) {
                playParams.width = maxPlaySize;
                playParams.height = maxPlaySize;
            }
            int playSize = playParams.width;
            this.playButton.setLayoutParams(playParams);
            // Side buttons are half the final play size but no wider than 20% of the control
            // width, and are kept square.
            if ((float)playSize * 0.5 <= (float)controlWidth * 0.2) {
                sideButtonSize = (int)((float)playSize * 0.5);
            } else {
                sideButtonSize = (int)((float)controlWidth * 0.2);
            }
            ViewGroup.LayoutParams nextParams = this.nextButton.getLayoutParams();
            nextParams.width = sideButtonSize;
            nextParams.height = nextParams.width;
            this.nextButton.setLayoutParams(nextParams);
            ViewGroup.LayoutParams previousParams = this.previousButton.getLayoutParams();
            previousParams.width = sideButtonSize;
            previousParams.height = previousParams.width;
            this.previousButton.setLayoutParams(previousParams);
        } else {
            // Portrait example at 720×1280, density 2: barHeight = 0.35 × (1280 − 224) = 369. Half
            // the width, 360, is smaller, so play side and barHeight become 360. The 256 px cap
            // then makes the play button 256. Side buttons take min(128, 144) = 128.
            barHeight = (int)(0.35 * ((float)display.getHeight() - controlMetrics.density * 56.0 * 2.0));
            ViewGroup.LayoutParams playParams = this.playButton.getLayoutParams();
            playParams.width = (int)((float)controlWidth * 0.5);
            if (playParams.width >= barHeight) {
                playParams.width = barHeight;
            } else {
                barHeight = playParams.width;
            }
            playParams.height = playParams.width;
            if (playParams.height > maxPlaySize) {
                playParams.width = maxPlaySize;
                playParams.height = maxPlaySize;
            }
            int playSize = playParams.width;
            this.playButton.setLayoutParams(playParams);
            if ((float)playSize * 0.5 <= (float)controlWidth * 0.2) {
                sideButtonSize = (int)((float)playSize * 0.5);
            } else {
                sideButtonSize = (int)((float)controlWidth * 0.2);
            }
            ViewGroup.LayoutParams nextParams = this.nextButton.getLayoutParams();
            nextParams.width = sideButtonSize;
            nextParams.height = nextParams.width;
            this.nextButton.setLayoutParams(nextParams);
            ViewGroup.LayoutParams previousParams = this.previousButton.getLayoutParams();
            previousParams.width = sideButtonSize;
            previousParams.height = previousParams.width;
            this.previousButton.setLayoutParams(previousParams);
        }
        // The control area gets barHeight, which reflects the size before the 128 dp cap. In the
        // portrait example the area is 360 px tall around a 256 px play button.
        ViewGroup.LayoutParams controlParams = controlLayout.getLayoutParams();
        controlParams.width = controlWidth;
        controlParams.height = barHeight;
        controlLayout.setLayoutParams(controlParams);
        this.repeatButton = (ImageButton)this.findViewById(R.id.puib_ib_repeat);
        this.repeatButtonHelper = new RepeatModeController(this.repeatButton, this.getApplicationContext());
        this.shuffleButton = (ImageButton)this.findViewById(R.id.puib_ib_shuffle);
        this.shuffleButton.setOnClickListener(new ShuffleClickListener(this));
        this.totalTimeText = (TextView)this.findViewById(R.id.puib_tv_timeTotal);
        this.elapsedTimeText = (TextView)this.findViewById(R.id.puib_tv_timeElapsed);
        this.progressBar = (SeekBar)this.findViewById(R.id.puib_sb_progress);
        ViewGroup.LayoutParams progressParams = this.progressBar.getLayoutParams();
        // Layout params are in pixels, so a seek bar declared shorter than 18 px is raised to 18
        // px to stay usable.
        if (progressParams.height < 18) {
            progressParams.height = 18;
        }
        this.progressBar.setLayoutParams(progressParams);
        this.progressBar.setOnSeekBarChangeListener(new ProgressChangeListener(this));
        this.progressBar.setOnClickListener(new ProgressClickListener(this));
        // The handler is not stored; whatever it does with the spectrum view and the two buttons
        // happens in its constructor.
        new TouchGestureHandler(this.spectrumView, this.nextButton, this.previousButton);
    }

    /**
     * Puts the current track's album art into the spectrum view. Without an art loader, or when
     * the "DoingCrossFade" preference is false, the art is loaded at the view's width and spectrum
     * height, handed to the view, and then recycled. With a loader and crossfade on, the loader's
     * result bitmap is used and not recycled. Any exception falls back to the generic thumbnail
     * from CTrackInfo. Every path does nothing to the view while spectrumView is null.
     */
    final void loadAlbumArt() {
        try {
            if (this.albumArtLoader == null) {
                if (this.spectrumView != null) {
                    Bitmap bitmap = AlbumArtFadeTask.loadAlbumArt(this, this.player, this.trackInfo.m_iTrackId, this.spectrumView.getViewWidth(), this.spectrumView.getSpectrumHeight());
                    if (bitmap != null) {
                        this.spectrumView.setAlbumArtImage(bitmap);
                        bitmap.recycle();
                    }
                }
            } else if (this.prefs.getBoolean("DoingCrossFade", false)) {
                if (this.spectrumView != null) {
                    this.albumArtLoader.setAlbumArtView(this.spectrumView);
                    Bitmap bitmap = this.albumArtLoader.getResult();
                    this.spectrumView.setAlbumArtImage(bitmap);
                }
            } else if (this.spectrumView != null) {
                Bitmap bitmap = AlbumArtFadeTask.loadAlbumArt(this, this.player, this.trackInfo.m_iTrackId, this.spectrumView.getViewWidth(), this.spectrumView.getSpectrumHeight());
                if (bitmap != null) {
                    this.spectrumView.setAlbumArtImage(bitmap);
                    bitmap.recycle();
                }
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
            if (this.spectrumView != null) {
                Bitmap bitmap = CTrackInfo.getAlbumArtThumbnail(this);
                this.spectrumView.setAlbumArtImage(bitmap);
            }
        }
    }

    /**
     * While seeking (speed other than 1), no refresh is scheduled. Otherwise a one-shot
     * ScheduledUpdateTask with code 101 runs after 500 ms on a new single-thread executor. Each
     * call creates its own executor, and clearRefreshExecutor only drops the field.
     */
    private void scheduleRefresh() {
        if (this.seekSpeed == 1) {
            this.refreshExecutor = Executors.newSingleThreadScheduledExecutor();
            this.refreshExecutor.schedule(new ScheduledUpdateTask(this, 101), 500L, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Fills the five effect rows from the audio-effect preferences. The EQ row shows the preset
     * name when EQ is enabled and "OFF" when EQ is disabled or the name is empty. Bass and treble
     * show "ON" when their value cast to int is nonzero, so 0.5 shows "OFF" and 1.0 shows "ON".
     * Stereo widening maps its flag, and reverb shows the environment name.
     */
    final void updateEffectsStatus() {
        String eqStatus = "OFF";
        if (AudioEffectPrefs.isEqEnabled(this.prefs)) {
            eqStatus = AudioEffectPrefs.getCurrentEqName(this.prefs);
        }
        if (eqStatus.length() == 0) {
            eqStatus = "OFF";
        }
        this.setupMenuItem(R.id.pui_esb_geq, "GEQ", eqStatus);
        this.setupMenuItem(R.id.pui_esb_bass, "Bass", (int)AudioEffectPrefs.getBassValue(this.prefs) != 0 ? "ON" : "OFF");
        this.setupMenuItem(R.id.pui_esb_treble, "Treble", (int)AudioEffectPrefs.getTrebleValue(this.prefs) != 0 ? "ON" : "OFF");
        this.setupMenuItem(R.id.pui_esb_sw, "SW", AudioEffectPrefs.isStereoWideningOn(this.prefs) ? "ON" : "OFF");
        this.setupMenuItem(R.id.pui_esb_reverb, "Reverb", AudioEffectPrefs.getReverbEnvironmentName(this.prefs));
    }

    final void updateDisplay() {
        this.updateShuffleButton();
        String folderLine;
        // Playlist 19 shows the folder buttons and a "Folder: name" info line. Any other playlist
        // hides them and resets the folder index.
        if (this.playlistId == 19) {
            this.nextFolderButton.setVisibility(View.VISIBLE);
            this.previousFolderButton.setVisibility(View.VISIBLE);
            folderLine = new StringBuilder("Folder: ").append(this.playlistName).toString();
        } else {
            this.nextFolderButton.setVisibility(View.GONE);
            this.previousFolderButton.setVisibility(View.GONE);
            FolderViewUI.resetIndex();
            folderLine = "";
        }
        // The info list is rebuilt from scratch each time, and the text is cleared first. An empty
        // playlist leaves the list empty and the text blank even if trackInfo still holds old
        // strings.
        this.infoLines.clear();
        this.infoLineIndex = 0;
        this.trackInfoText.setText("");
        int trackCount = this.player.Pellatia_Command_GetTrackCount(this.playlistId, this.playlistName);
        if (trackCount > 0) {
            if (folderLine.length() != 0) {
                this.infoLines.add(folderLine);
            }
            if (this.trackInfo.m_sTitle.length() != 0) {
                this.infoLines.add("Title:" + this.trackInfo.m_sTitle);
            }
            if (this.trackInfo.m_sArtist.length() != 0) {
                this.infoLines.add("Artist:" + this.trackInfo.m_sArtist);
            }
            if (this.trackInfo.m_sAlbum.length() != 0) {
                this.infoLines.add("Album:" + this.trackInfo.m_sAlbum);
            }
            if (this.trackInfo.m_sGenre.length() != 0) {
                this.infoLines.add("Genre:" + this.trackInfo.m_sGenre);
            }
        }
        if (this.infoLines.size() > 0) {
            this.trackInfoText.setText((CharSequence)this.infoLines.get(this.infoLineIndex));
        }
        // m_iIsPlayed drives the play button. 1 shows the pause icon and resumes the spectrum
        // through message 101. 0 shows a blinking play icon. Any other value, such as the -1 set
        // after a stop, shows a still play icon. Every value other than 1 pauses the spectrum and
        // hides it.
        if (this.trackInfo.m_iIsPlayed == 1) {
            this.playButton.setImageResource(R.drawable.pause_button);
            this.playButton.clearAnimation();
            if (this.spectrumView != null) {
                this.spectrumView.setPaused(false);
                Message message = Message.obtain(this.playbackHandler, 101);
                this.playbackHandler.sendMessage(message);
            }
        } else {
            this.playButton.setImageResource(R.drawable.play_button);
            if (this.trackInfo.m_iIsPlayed == 0) {
                this.playButton.startAnimation(this.blinkAnimation);
            } else {
                this.playButton.clearAnimation();
            }
            if (this.spectrumView != null) {
                this.spectrumView.setPaused(true);
                this.spectrumView.setShowSpectrum(false);
            }
        }
        // During a fast seek the seek icon replaces the next or previous icon according to
        // direction, and a playing track still shows the play icon. This matches what
        // changeSeekSpeed draws, so a redraw keeps the seek visuals.
        if (this.seekSpeed != 1) {
            int seekIcon = CTrackInfo.getSeekIcon(this.seekSpeed, this.seekDirection);
            if (this.seekDirection > 0) {
                this.nextButton.setImageResource(seekIcon);
            } else {
                this.previousButton.setImageResource(seekIcon);
            }
            if (this.trackInfo.m_iIsPlayed == 1) {
                this.playButton.setImageResource(R.drawable.play_button);
            }
        }
        // Progress and maximum both come from trackInfo in the same units, so the seek bar
        // position reads elapsed time against total time.
        this.progressBar.setProgress(this.trackInfo.m_iElapsedTime);
        this.progressBar.setMax(this.trackInfo.m_iTotalTime);
        this.totalTimeText.setText(this.trackInfo.getTotalTimeText());
        this.elapsedTimeText.setText(this.trackInfo.getElapsedTimeText());
        // Tracks shorter than 16000 get crossfade reset on the player, and longer ones get the
        // configured settings applied. For example, a total of 15000 resets crossfade and sets
        // shortTrack; 200000 applies the settings and clears shortTrack.
        if (this.trackInfo.m_iTotalTime < 16000) {
            AudioEffectPrefs.resetCrossFade(this.player);
            this.shortTrack = true;
            return;
        }
        AudioEffectPrefs.applyCrossFadeSettings(this.prefs, this.player);
        this.shortTrack = false;
    }

    /**
     * Asks the service for its status with message 6. The reply arrives at replyMessenger's
     * handler. Nothing is sent before the service connection supplies serviceMessenger, and a
     * RemoteException is only printed.
     */
    final void requestStatus() {
        if (this.serviceMessenger == null) {
            return;
        }
        Message message = Message.obtain(null, 6);
        message.replyTo = this.replyMessenger;
        try {
            this.serviceMessenger.send(message);
            return;
        }
        catch (RemoteException remoteException) {
            remoteException.printStackTrace();
            return;
        }
    }

    /**
     * Synchronises the screen with the intent and stored state. It first asks for status, then
     * decides the playlist and track by CallFromNotification: 4 toggles play, 1 resumes, 2 keeps
     * the current track, 0 compares the intent's playlist with the current one, and -1 (no extra)
     * falls back to the last-played record. Every path then sends message 18, redraws, schedules a
     * refresh and recomputes crossfade. When not in the foreground it also saves state as onPause
     * does.
     */
    protected final void restoreFromIntent() {
        this.requestStatus();
        // When called from the foreground, the service is told the UI is visible (17 with arg1 1).
        // Otherwise suppressResume is dropped so the restore below always takes effect.
        if (!this.inForeground) {
            this.suppressResume = false;
        } else {
            try {
                Message message = Message.obtain(null, 17, 1, 0);
                this.serviceMessenger.send(message);
            }
            catch (RemoteException remoteException) {}
        }
        PreferencesUI.loadTheme(this);
        this.menuMode = 1;
        Intent intent = this.getIntent();
        boolean playbackOn = this.prefs.getBoolean("IsPlaybackOn", false);
        // Missing extras default to -1 for the code and to the current playlist id and index. The
        // name and title extras are null when absent.
        int callFromNotification = intent.getIntExtra("CallFromNotification", -1);
        int intentPlaylistId = intent.getIntExtra("PlayListId", this.playlistId);
        String intentPlaylistName = intent.getStringExtra("PlayListName");
        String trackTitle = intent.getStringExtra("TrackTitle");
        int intentIndex = intent.getIntExtra("IndexNo", this.playlistIndex);
        // If playback was already on and resume is not suppressed, the playlist, track id and
        // resume time are taken from preferences rather than from the intent. The query with 9
        // writes the track's playlist index into listIndex[0].
        if (playbackOn && !this.suppressResume) {
            this.playlistName = this.prefs.getString("PlayListName", "All Tracks");
            this.playlistId = this.prefs.getInt("PlayListId", 0);
            this.trackInfo.m_iElapsedTime = LastPlayedTrack.getIntValue("lptResumeTime", this.prefs);
            this.trackInfo.m_iTrackId = LastPlayedTrack.getIntValue("lptTrackId", this.prefs);
            int[] listIndex = new int[1];
            this.player.Pellatia_Command_GetTrackInfo(this.trackInfo.m_iTrackId, 9, listIndex);
            this.playlistIndex = listIndex[0];
        }
        // Leaving this block early still runs the service update and UI refresh below.
        resume: {
            // Code 4 is written by onSaveInstanceState when a call paused playback. Clicking play
            // toggles it back, and the extra is overwritten with 0 so a later restore does not
            // toggle again.
            if (callFromNotification == 4) {
                this.playButton.performClick();
                intent.putExtra("CallFromNotification", 0);
            } else if (callFromNotification == 1) {
                // Code 1 resumes: a suppressed resume is only cleared. If playback was on, the
                // current track is re-read and shown as playing. Otherwise the last-played
                // playlist (or index 0 of the current one) is loaded and started.
                if (this.suppressResume) {
                    this.suppressResume = false;
                } else if (playbackOn) {
                    this.player.Pellatia_Command_GetTrackInfo(this.trackInfo.m_iTrackId, this.trackInfo);
                    this.trackInfo.m_iIsPlayed = 1;
                    this.playButton.setImageResource(R.drawable.pause_button);
                    this.loadAlbumArt();
                } else {
                    if (LastPlayedTrack.isPresent(this.prefs)) {
                        this.playlistId = LastPlayedTrack.getIntValue("PlayListId", this.prefs);
                        this.playlistName = LastPlayedTrack.getStringValue("PlayListName", this.prefs);
                        this.playlistIndex = LastPlayedTrack.getIntValue("IndexNo", this.prefs);
                    } else {
                        this.playlistIndex = 0;
                    }
                    if (this.setupPlayer() == 0) {
                        this.setControlsEnabled(true);
                        this.resumeEnabled = this.prefs.getBoolean("prefKeyResume", true);
                        int savedTrackId = this.prefs.getInt("lptTrackId", -1);
                        // Resume applies only to the same track. For example, saved id 42 and
                        // loaded id 42 start play and then jump to the saved resume time. Any
                        // other id plays from the start. The click comes before PlayFrom, so the
                        // jump is applied to the started track.
                        if (this.resumeEnabled && savedTrackId == this.trackInfo.m_iTrackId) {
                            this.trackInfo.m_iElapsedTime = LastPlayedTrack.getIntValue("lptResumeTime", this.prefs);
                            this.playButton.performClick();
                            this.player.Pellatia_Command_PlayFrom(this.trackInfo.m_iElapsedTime);
                        } else {
                            this.playButton.performClick();
                        }
                    } else {
                        Toast.makeText(this, "No tracks found in playlist", Toast.LENGTH_SHORT).show();
                        this.setControlsEnabled(false);
                    }
                }
            } else if (this.suppressResume) {
                this.suppressResume = false;
            } else if (playbackOn) {
                if (callFromNotification == -1) {
                    if (this.suppressResume) {
                        this.suppressResume = false;
                    } else {
                        // On a read error of the current track, playback is stopped with Stop(1)
                        // and marked -1, so the screen shows a stopped, non-blinking play button.
                        int errorCode = this.player.Pellatia_Command_GetTrackInfo(this.trackInfo.m_iTrackId, this.trackInfo);
                        if (errorCode != 0) {
                            this.player.Pellatia_Command_Stop(1);
                            this.trackInfo.m_iIsPlayed = -1;
                            this.playButton.setImageResource(R.drawable.play_button);
                            this.playButton.clearAnimation();
                            Toast.makeText(this, "Error found while playing track", Toast.LENGTH_SHORT).show();
                        } else {
                            this.trackInfo.m_iIsPlayed = 1;
                            this.playButton.setImageResource(R.drawable.pause_button);
                            this.loadAlbumArt();
                        }
                    }
                }
                if (callFromNotification == 2) {
                    this.player.Pellatia_Command_GetTrackInfo(this.trackInfo.m_iTrackId, this.trackInfo);
                    this.trackInfo.m_iIsPlayed = 1;
                    this.playButton.setImageResource(R.drawable.pause_button);
                    this.loadAlbumArt();
                } else if (callFromNotification == 0) {
                    int[] trackIds = new int[1];
                    int[] trackCount = new int[1];
                    this.player.Pellatia_Command_GetTrackList(intentPlaylistId, intentPlaylistName, intentIndex, 1, trackIds, trackCount);
                    // The intent's playlist id, index, name and first track must all match the
                    // current ones. Only then is playback kept as is; any difference stops it and
                    // loads the intent's playlist. intentPlaylistName must be non-null when
                    // callFromNotification == 0.
                    if (intentPlaylistId == this.playlistId && intentIndex == this.playlistIndex && intentPlaylistName.compareToIgnoreCase(this.playlistName) == 0 && trackIds[0] == this.trackInfo.m_iTrackId) {
                        this.player.Pellatia_Command_GetTrackInfo(this.trackInfo.m_iTrackId, this.trackInfo);
                        this.trackInfo.m_iIsPlayed = 1;
                        this.playButton.setImageResource(R.drawable.pause_button);
                        this.loadAlbumArt();
                    } else {
                        this.player.Pellatia_Command_Stop(1);
                        this.playlistId = intentPlaylistId;
                        this.playlistIndex = intentIndex;
                        this.playlistName = intentPlaylistName;
                        this.setupPlayer();
                        this.playButton.performClick();
                    }
                }
            } else {
                // Here playback was not flagged on. A code-0 intent matching the current playlist
                // and title keeps the track: a failed read skips to the next track, and a paused
                // track is started. A mismatch stops playback and falls through to the load below.
                if (callFromNotification == 0) {
                    // Here the match is by track title rather than id. intentPlaylistName and trackTitle
                    // must be non-null when callFromNotification == 0.
                    if (intentPlaylistId == this.playlistId && intentIndex == this.playlistIndex && intentPlaylistName.compareToIgnoreCase(this.playlistName) == 0 && trackTitle.compareToIgnoreCase(this.trackInfo.m_sTitle) == 0) {
                        int errorCode = this.player.Pellatia_Command_GetTrackInfo(this.trackInfo.m_iTrackId, this.trackInfo);
                        if (errorCode != 0) {
                            this.nextButton.performClick();
                        } else {
                            if (this.trackInfo.m_iIsPlayed == 0) {
                                this.playButton.performClick();
                            }
                            this.loadAlbumArt();
                        }
                        break resume;
                    }
                    this.player.Pellatia_Command_Stop(1);
                }
                // Code 2 keeps the current track, refreshes its data and art, and starts it if it
                // was paused.
                if (callFromNotification == 2) {
                    this.player.Pellatia_Command_GetTrackInfo(this.trackInfo.m_iTrackId, this.trackInfo);
                    this.loadAlbumArt();
                    if (this.trackInfo.m_iIsPlayed == 0) {
                        this.playButton.performClick();
                    }
                } else {
                    // For -1 the last-played record chooses the playlist when present. Otherwise
                    // the current playlist restarts at index 0. Codes 0 and 1 keep the intent's
                    // values.
                    if (callFromNotification == -1) {
                        if (LastPlayedTrack.isPresent(this.prefs)) {
                            intentPlaylistId = LastPlayedTrack.getIntValue("PlayListId", this.prefs);
                            intentPlaylistName = LastPlayedTrack.getStringValue("PlayListName", this.prefs);
                            intentIndex = LastPlayedTrack.getIntValue("IndexNo", this.prefs);
                        } else {
                            intentPlaylistId = this.playlistId;
                            intentPlaylistName = this.playlistName;
                            intentIndex = 0;
                        }
                    }
                    this.playlistId = intentPlaylistId;
                    this.playlistIndex = intentIndex;
                    this.playlistName = intentPlaylistName;
                    // Stop(1) comes before setupPlayer so the new playlist is loaded with nothing
                    // playing.
                    this.player.Pellatia_Command_Stop(1);
                    if (this.setupPlayer() == 0) {
                        this.setControlsEnabled(true);
                        this.resumeEnabled = this.prefs.getBoolean("prefKeyResume", true);
                        int savedTrackId = this.prefs.getInt("lptTrackId", -1);
                        if (this.resumeEnabled && savedTrackId == this.trackInfo.m_iTrackId) {
                            this.trackInfo.m_iElapsedTime = LastPlayedTrack.getIntValue("lptResumeTime", this.prefs);
                            this.playButton.performClick();
                            this.player.Pellatia_Command_PlayFrom(this.trackInfo.m_iElapsedTime);
                        } else {
                            this.playButton.performClick();
                        }
                    } else {
                        Toast.makeText(this, "No tracks found in playlist", Toast.LENGTH_SHORT).show();
                        this.setControlsEnabled(false);
                    }
                }
            }
        }
        // Message 18 reports the chosen playlist and track to the service after every branch
        // above, including the early exit from the block.
        try {
            Message message = Message.obtain(null, 18);
            Bundle bundle = new Bundle();
            bundle.putInt("PlayListId", this.playlistId);
            bundle.putString("PlayListName", this.playlistName);
            bundle.putInt("lptTrackId", this.trackInfo.m_iTrackId);
            message.setData(bundle);
            message.replyTo = this.replyMessenger;
            this.serviceMessenger.send(message);
        }
        catch (RemoteException remoteException) {}
        this.updateDisplay();
        this.scheduleRefresh();
        // The preference is stored as a string of seconds. For example, "3" gives 3000 ms unless
        // gapless playback is on, in which case it is 0.
        int crossfadeSeconds = Integer.parseInt(this.prefs.getString("prefKeyCrossfadingSecond", "3"));
        this.crossfadeMs = (this.prefs.getBoolean("prefKeyGaplessPlayback", false) ? 0 : crossfadeSeconds) * 1000;
        // When the screen is not in front, the same save as onPause runs. The last-played record
        // is written, and IsPlaybackOn plus message 3 are sent only when the track is playing,
        // background playback is allowed and no seek is active.
        if (!this.inForeground) {
            Intent lastPlayed = new Intent();
            lastPlayed.putExtra("PlayListId", this.playlistId);
            lastPlayed.putExtra("PlayListName", this.playlistName);
            lastPlayed.putExtra("IndexNo", this.playlistIndex);
            lastPlayed.putExtra("lptTrackId", this.trackInfo.m_iTrackId);
            lastPlayed.putExtra("lptResumeTime", this.trackInfo.m_iElapsedTime);
            lastPlayed.putExtra("lptTitle", this.trackInfo.m_sTitle);
            lastPlayed.putExtra("lptAlbum", this.trackInfo.m_sAlbum);
            lastPlayed.putExtra("lptArtist", this.trackInfo.m_sArtist);
            LastPlayedTrack.saveFromIntent(lastPlayed, this.prefs);
            boolean backgroundPlayback = this.prefs.getBoolean("prefKeyBackground", true);
            if (this.trackInfo.m_iIsPlayed == 1 && backgroundPlayback && this.seekDirection == 0 && this.seekSpeed == 1) {
                int[] listIndex = new int[1];
                this.player.Pellatia_Command_GetTrackInfo(this.trackInfo.m_iTrackId, 9, listIndex);
                if (listIndex[0] >= 0) {
                    this.playlistIndex = listIndex[0];
                } else {
                    this.playlistIndex = this.prefs.getInt("IndexNo", this.playlistIndex);
                }
                // This second query overwrites playlistIndex with listIndex[0] even when it is
                // negative, so the fallback just above has no lasting effect.
                this.player.Pellatia_Command_GetTrackInfo(this.trackInfo.m_iTrackId, 9, listIndex);
                this.playlistIndex = listIndex[0];
                // commit writes synchronously, so the flag is stored before the service receives
                // message 3.
                SharedPreferences.Editor editor = this.prefs.edit();
                editor.putBoolean("IsPlaybackOn", true);
                editor.commit();
                try {
                    Message message = Message.obtain(null, 3);
                    Bundle bundle = new Bundle();
                    bundle.putInt("PlayListId", this.playlistId);
                    bundle.putString("PlayListName", this.playlistName);
                    bundle.putInt("lptTrackId", this.trackInfo.m_iTrackId);
                    message.setData(bundle);
                    message.replyTo = this.replyMessenger;
                    this.serviceMessenger.send(message);
                }
                catch (RemoteException remoteException) {}
            } else {
                SharedPreferences.Editor editor = this.prefs.edit();
                editor.putBoolean("IsPlaybackOn", false);
                editor.commit();
            }
        }
    }

    /**
     * Handles a seek-button press in one direction. Switching direction during a seek first resets
     * to speed 1. Starting from 1, successive presses give 2, 4, 6, 8, and the press after 8
     * resets. Each step pauses the spectrum, draws the speed icon on the pressed side, shows the
     * play icon if a track is playing, and toasts the speed. The player is only told the speed by
     * resetSeek here.
     */
    final void changeSeekSpeed(int direction) {
        if (this.seekDirection != direction) {
            if (this.seekSpeed != 1) {
                this.resetSeek();
            }
            this.seekDirection = direction;
        }
        if (this.seekSpeed >= 8) {
            this.resetSeek();
            return;
        }
        if (this.spectrumView != null) {
            this.spectrumView.setPaused(true);
            this.spectrumView.setShowSpectrum(false);
        }
        if (this.seekSpeed == 1) {
            ++this.seekSpeed;
        } else {
            this.seekSpeed += 2;
        }
        int seekIcon = CTrackInfo.getSeekIcon(this.seekSpeed, direction);
        if (direction > 0) {
            this.nextButton.setImageResource(seekIcon);
        } else {
            this.previousButton.setImageResource(seekIcon);
        }
        if (this.trackInfo.m_iIsPlayed == 1) {
            this.playButton.setImageResource(R.drawable.play_button);
        }
        Toast.makeText(this, "Seeking at " + this.seekSpeed + "x", Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles an options-menu choice by index. Every choice first cancels a fast seek. Codes 17,
     * 15, 10, 18 and 19 are fully handled here and return. Codes 13, 2 and 1 prepare state and
     * then, like unknown codes, are passed to optionsMenu.performAction.
     */
    @Override
    public final void onSelect(PlaybackPosition menuAction) {
        int action = menuAction.getIndexNo();
        this.resetSeek();
        switch (action) {
            case 13: {
                FavoriteMenu.setCurrentTrackId(this.trackInfo.m_iTrackId);
                break;
            }
            case 17: {
                if (this.player.Pellatia_Command_GetTrackCount(this.playlistId, this.playlistName) <= 0) {
                    Toast.makeText(this.getApplicationContext(), R.string.strBookmarkAddFailed, Toast.LENGTH_SHORT).show();
                    return;
                }
                // AddAudioBookmark saves the elapsed time: result 0 means added, 1 means the
                // bookmark already exists, and anything else is reported as a failure.
                int result = this.player.Pellatia_Command_AddAudioBookmark(this.trackInfo.m_iTrackId, this.trackInfo.m_iElapsedTime);
                if (result == 0) {
                    Toast.makeText(this.getApplicationContext(), R.string.strBookmarkAdded, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (result == 1) {
                    Toast.makeText(this.getApplicationContext(), R.string.strBookmarkAlreadyExists, Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(this.getApplicationContext(), R.string.strBookmarkAddFailed, Toast.LENGTH_SHORT).show();
                return;
            }
            case 15: {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.pellatia.wp.pro"));
                this.startActivity(intent);
                return;
            }
            // Before the menu acts, it is told whether a track is playing, and the last-played
            // record is saved from the current playlist, index, track and time.
            case 2: {
                if (this.trackInfo.m_iIsPlayed == 1) {
                    this.optionsMenu.setPlaybackActive(true);
                } else {
                    this.optionsMenu.setPlaybackActive(false);
                }
                Intent intent = new Intent();
                intent.putExtra("PlayListId", this.playlistId);
                intent.putExtra("PlayListName", this.playlistName);
                intent.putExtra("IndexNo", this.playlistIndex);
                intent.putExtra("lptTrackId", this.trackInfo.m_iTrackId);
                intent.putExtra("lptResumeTime", this.trackInfo.m_iElapsedTime);
                intent.putExtra("lptTitle", this.trackInfo.m_sTitle);
                intent.putExtra("lptAlbum", this.trackInfo.m_sAlbum);
                intent.putExtra("lptArtist", this.trackInfo.m_sArtist);
                LastPlayedTrack.saveFromIntent(intent, this.prefs);
                break;
            }
            case 1: {
                // Clearing sleepRequested and setting suppressResume keeps onSaveInstanceState
                // from cancelling seek and makes the next restore keep the current state.
                this.sleepRequested = false;
                this.suppressResume = true;
                break;
            }
            case 10: {
                return;
            }
            // Code 19 opens bookmarks in mode 1 (result code 101) and 18 in mode 0 (result code
            // 100). openBookmarks handles empty lists.
            case 19: {
                this.openBookmarks(1);
                return;
            }
            case 18: {
                this.openBookmarks(0);
                return;
            }
            default: {
                break;
            }
        }
        this.optionsMenu.performAction(action);
    }

    /**
     * Action 2 reloads the screen after a list selection. An empty selection restores with code 2,
     * keeping the current track. A non-empty one switches to the first sub-list entry at index 0
     * with code -1 after stopping. IsPlaybackOn is cleared first so restoreFromIntent does not
     * reload from preferences. Action 5 adds the track to favourites and reports result 4 as 0.
     */
    @Override
    public final void onTrackSelected(String selectedTrack, int actionCode) {
        int trackCount;
        if (actionCode == 2) {
            // The track count is taken before any playlist switch, so enabling the controls
            // reflects the playlist that was current before the selection.
            trackCount = this.player.Pellatia_Command_GetTrackCount(this.playlistId, this.playlistName);
            Intent intent = this.getIntent();
            if (selectedTrack.length() == 0) {
                intent.putExtra("CallFromNotification", 2);
            } else {
                String[] playlistNames = this.getResources().getStringArray(R.array.strarrSubList);
                this.playlistId = 0;
                this.playlistName = playlistNames[this.playlistId];
                this.playlistIndex = 0;
                intent.putExtra("CallFromNotification", -1);
                this.player.Pellatia_Command_Stop(1);
            }
            this.setIntent(intent);
            if (this.prefs.getBoolean("IsPlaybackOn", false)) {
                SharedPreferences.Editor editor = this.prefs.edit();
                editor.putBoolean("IsPlaybackOn", false);
                editor.commit();
            }
            if (trackCount <= 0) {
                this.setControlsEnabled(false);
                this.restoreFromIntent();
            } else {
                this.setControlsEnabled(true);
                this.restoreFromIntent();
            }
            // The rescan flag on AudioService is cleared after the restore.
            AudioService.rescanInProgress = false;
            return;
        }
        if (actionCode == 5) {
            int favoriteResult = this.optionsMenu.addToFavorites(selectedTrack);
            FavoriteMenu.showFavoriteResult(selectedTrack, favoriteResult == 4 ? 0 : favoriteResult);
        }
    }

    /**
     * Reads "ShuffleOn" (1 means on, anything else off), updates the icon, and pushes the same
     * value to the player when it exists. This keeps the button and the player in step on every
     * redraw.
     */
    final void updateShuffleButton() {
        int shuffleOn = this.prefs.getInt("ShuffleOn", 0);
        if (shuffleOn == 1) {
            this.shuffleButton.setImageResource(R.drawable.shuffle_on_button);
        } else {
            this.shuffleButton.setImageResource(R.drawable.shuffle_off_button);
        }
        if (this.player != null) {
            this.player.Pellatia_Command_SetShuffleMode(shuffleOn);
        }
    }

    /**
     * A no-op at speed 1. Otherwise it resumes the spectrum, restores speed 1, direction 0, the
     * normal next/previous icons and the play or pause icon. It then sends Seek(1) to the player,
     * after seekSpeed is set to 1.
     */
    final void resetSeek() {
        if (this.seekSpeed != 1) {
            if (this.spectrumView != null) {
                this.spectrumView.setPaused(false);
                Message message = Message.obtain(this.playbackHandler, 101);
                this.playbackHandler.sendMessage(message);
            }
            this.seekSpeed = 1;
            this.seekDirection = 0;
            this.nextButton.setImageResource(R.drawable.next_button);
            this.previousButton.setImageResource(R.drawable.prev_button);
            if (this.trackInfo.m_iIsPlayed == 1) {
                this.playButton.setImageResource(R.drawable.pause_button);
            } else {
                this.playButton.setImageResource(R.drawable.play_button);
            }
            this.player.Pellatia_Command_Seek(this.seekSpeed);
        }
    }

    /**
     * Requests 100 and 101 come from openBookmarks, 111 from the effects screen, and 9999 from
     * another screen. Each bookmark or effects result sets suppressResume, so the restore on the
     * following onResume keeps the current track.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 100: {
                this.suppressResume = true;
                if (resultCode == 1000) {
                    // The bookmark position comes from the id prefix of the returned name. The
                    // order of calls depends on state. A paused track jumps with PlayFrom and then
                    // toggles play. A stopped track (-1) is started first and then jumps. A
                    // playing track only jumps.
                    int position = CTrackInfo.parseIdPrefix(data.getStringExtra("BookmarkName"));
                    if (this.trackInfo.m_iIsPlayed == 0) {
                        this.player.Pellatia_Command_PlayFrom(position);
                        this.playButton.performClick();
                    } else if (this.trackInfo.m_iIsPlayed == -1) {
                        this.playButton.performClick();
                        this.player.Pellatia_Command_PlayFrom(position);
                    } else {
                        this.player.Pellatia_Command_PlayFrom(position);
                    }
                    Toast.makeText(this, this.getString(R.string.strBookmarkLoaded), Toast.LENGTH_SHORT).show();
                    break;
                }
                if (resultCode == 1001) {
                    Toast.makeText(this, this.getString(R.string.strBookmarkNone), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 101: {
                this.suppressResume = true;
                if (resultCode == 1001) {
                    Toast.makeText(this, this.getString(R.string.strBookmarkNone), Toast.LENGTH_SHORT).show();
                    break;
                }
                if (resultCode == 1004) {
                    Toast.makeText(this, this.getString(R.string.strBookmarkZeroRemoved), Toast.LENGTH_SHORT).show();
                    break;
                }
                if (resultCode == 1002) {
                    Toast.makeText(this, this.getString(R.string.strBookmarkRemoved), Toast.LENGTH_SHORT).show();
                    break;
                }
                if (resultCode == 1003) {
                    Toast.makeText(this, this.getString(R.string.strBookmarkMoreRemoved), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 111: {
                this.updateEffectsStatus();
                this.suppressResume = true;
                break;
            }
            // 999 replaces the activity's intent with the returned one, so the next restore
            // follows it, and tells the art loader it may deliver. -999 leaves suppressResume as
            // it was. -99 clears it and stops playback after a playlist rescan. Any other result
            // sets it.
            case 9999: {
                if (resultCode == 999) {
                    this.setIntent(data);
                    if (this.albumArtLoader != null) {
                        this.albumArtLoader.markReady();
                    }
                    break;
                }
                if (resultCode != -999) {
                    if (resultCode == -99) {
                        this.suppressResume = false;
                        Toast.makeText(this, "Rescan operation is perfomed on playlists, so tracks will be played from default playlist <All Tracks>.", Toast.LENGTH_SHORT).show();
                        this.player.Pellatia_Command_Stop(1);
                        break;
                    }
                    this.suppressResume = true;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Rebuilds the layout for the new orientation. setupLayout replaces every view, so the
     * display, menu state, blinking, art and effect rows are redrawn afterwards. It returns early
     * when storage is unmounted or onCreate stopped on the storage error, and recreates the player
     * or preferences if they are missing.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        ++configChangeCount;
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) return;
        if (this.sdCardMissing) return;
        if (this.player == null) {
            this.player = AudioService.initFramework(this);
        }
        if (this.prefs == null) {
            this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        }
        if (this.spectrumView != null) {
            this.spectrumView.setShowSpectrum(false);
        }
        this.setupLayout();
        this.updateDisplay();
        this.optionsMenu.hideMenu();
        if (this.trackInfo.m_iIsPlayed == 0) {
            this.playButton.startAnimation(this.blinkAnimation);
        }
        this.scheduleRefresh();
        this.loadAlbumArt();
        this.updateEffectsStatus();
        // An empty playlist leaves play, next, previous and effects disabled on the new views.
        int trackCount = this.player.Pellatia_Command_GetTrackCount(this.playlistId, this.playlistName);
        if (trackCount <= 0) {
            this.setControlsEnabled(false);
            return;
        }
        this.setControlsEnabled(true);
    }

    @Override
    public void onCreate(Bundle bundle) {
        ++PlayerUI.createCount;
        super.onCreate(bundle);
        // Without mounted storage the dialog is shown and onCreate returns before anything else is
        // built. sdCardMissing then makes the other callbacks skip their work.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            this.sdCardMissing = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("SdCard Error");
            builder.setMessage("Sdcard is not Mounted").setCancelable(false).setPositiveButton("Ok", new SdCardErrorClickListener(this));
            builder.create().show();
            return;
        }
        FavoriteMenu.applyOrientation(this);
        this.serviceBound = false;
        // The volume keys adjust music volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.player = AudioService.initFramework(this);
        // A stored "playback on" flag is cleared when the service is not running, so
        // restoreFromIntent does not resume from preferences after the service has gone.
        if (this.prefs.getBoolean("IsPlaybackOn", false) && !AudioService.serviceRunning) {
            SharedPreferences.Editor editor = this.prefs.edit();
            editor.putBoolean("IsPlaybackOn", false);
            editor.commit();
        }
        FolderViewUI.setCurrentFolder(this.prefs.getInt("prefFolderPosition", 0));
        this.trackInfo = new CTrackInfo();
        this.trackInfo.reset();
        this.menuMode = 1;
        this.seekDirection = 0;
        this.seekSpeed = 1;
        this.suppressResume = false;
        // playlistId is still its default 0 here, so the name is the first sub-list entry; it is
        // then paired with id 0 and index 0.
        this.playlistName = this.getResources().getStringArray(R.array.strarrSubList)[this.playlistId];
        this.playlistIndex = 0;
        this.playlistId = 0;
        this.setupLayout();
        this.optionsMenu = new FavoriteMenu(2, this);
        this.optionsMenu.setMenuCallback(this);
        this.optionsMenu.setInflater(this.getLayoutInflater());
        this.optionsMenu.setOnMenuListener(this);
        this.optionsMenu.markDismissed();
        this.optionsMenu.setPortraitColumns(4);
        // The landscape menu grid has 4 columns when the beta flag is set and 8 otherwise;
        // portrait always has 4.
        if (CCommandFramework.isBetaVersion) {
            this.optionsMenu.setLandscapeColumns(4);
        } else {
            this.optionsMenu.setLandscapeColumns(8);
        }
        this.optionsMenu.buildPlaybackMenu();
        this.telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        this.phoneStateListener = new CallStateListener(this);
        // onDestroy stops listening with LISTEN_NONE.
        this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        // The reply messenger is built before the service connection, so it is ready to be
        // attached as replyTo once the service connects.
        this.replyMessenger = new Messenger(new PlaybackHandler(this));
        this.serviceConnection = new PlayerServiceConnection(this);
        // The poller runs on the pool: on the serial executor it would wait forever in front of LoadTask.
        new InitTask(this).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, new Context[]{this});
        new LoadTask(this).execute(new Context[]{this});
        this.blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.blink);
        this.periodicExecutor = Executors.newSingleThreadScheduledExecutor();
        this.periodicExecutor.scheduleAtFixedRate(new ScheduledUpdateTask(this, 100), this.refreshIntervalMs, this.refreshIntervalMs, TimeUnit.MILLISECONDS);
        this.uiHandler = new Handler();
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        if (this.menuMode == 1) {
            this.getMenuInflater().inflate(R.menu.menu, contextMenu);
        }
    }

    @Override
    protected Dialog onCreateDialog(int n) {
        // Every dialog id produces the same license-failure dialog with buy, quit and cancel
        // handlers.
        return new AlertDialog.Builder(this).setTitle("License check failed").setMessage("Pellatia Audio Player Pro License check failed. It can be due to no internet connectivity.\nPlease buy it from Google Play Store or try later.").setPositiveButton("Buy it!!", new BuyClickListener(this)).setNegativeButton("Quit", new QuitClickListener(this)).setOnCancelListener(new LicenseDialogCancelListener(this)).setIcon(R.drawable.icon).create();
    }

    /**
     * Tears down in order: stop the spectrum, stop call-state listening, shut down the periodic
     * task and wait up to refreshIntervalMs, release the license checker, stop AudioService unless
     * background playback is flagged on, detach view backgrounds and remove children, release
     * bitmaps, and request garbage collection. With storage unmounted or the onCreate storage
     * error, only the superclass runs.
     */
    @Override
    protected void onDestroy() {
        ++PlayerUI.destroyCount;
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            super.onDestroy();
            return;
        }
        if (this.sdCardMissing) {
            super.onDestroy();
            return;
        }
        if (this.spectrumView != null) {
            this.spectrumView.setShowSpectrum(false);
        }
        this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_NONE);
        this.periodicExecutor.shutdown();
        try {
            this.periodicExecutor.awaitTermination(this.refreshIntervalMs, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException interruptedException) {
            interruptedException.printStackTrace();
        }
        this.periodicExecutor = null;
        if (this.licenseChecker != null) {
            this.licenseChecker.onDestroy();
        }
        if (!this.prefs.getBoolean("IsPlaybackOn", false)) {
            this.stopService(new Intent(this, AudioService.class));
        }
        this.recycleViewTree(this.findViewById(R.id.playbackui_main_root));
        AlbumArtFadeTask.releaseSharedBitmap();
        if (this.spectrumView != null) {
            this.spectrumView.releaseAlbumArt();
        }
        System.gc();
        Runtime.getRuntime().gc();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        boolean handled = true;
        // Media keys are mapped to button clicks: fast forward and rewind are long clicks, next and
        // previous are clicks, and the headset hook and play/pause toggle play. Volume, stop and
        // unknown keys return false so the system handles them.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key toggles the options menu anchored at the top bar and reports the key as
            // handled.
            this.optionsMenu.toggleMenu(this.findViewById(R.id.pui_topbar));
        } else if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_DEL) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_DOWN: {
                    handled = false;
                    break;
                }
                case KeyEvent.KEYCODE_VOLUME_UP: {
                    handled = false;
                    break;
                }
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: {
                    this.nextButton.performLongClick();
                    break;
                }
                case KeyEvent.KEYCODE_MEDIA_REWIND: {
                    this.previousButton.performLongClick();
                    break;
                }
                case KeyEvent.KEYCODE_MEDIA_NEXT: {
                    this.nextButton.performClick();
                    break;
                }
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
                    this.previousButton.performClick();
                    break;
                }
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                    this.playButton.performClick();
                    break;
                }
                case KeyEvent.KEYCODE_MEDIA_STOP: {
                    handled = false;
                    break;
                }
                default: {
                    handled = false;
                    break;
                }
            }
        } else if (this.optionsMenu.isMenuShowing()) {
            this.optionsMenu.hideMenu();
        } else {
            if (this.seekDirection != 0) {
                this.resetSeek();
            }
            if (this.trackInfo.m_iIsPlayed != 1) {
                this.player.Pellatia_Command_Stop(1);
            }
            if (this.serviceBound) {
                if (this.serviceMessenger != null) {
                    try {
                        Message message = Message.obtain(null, 2);
                        message.replyTo = this.replyMessenger;
                        this.serviceMessenger.send(message);
                    }
                    catch (RemoteException remoteException) {}
                }
                this.unbindService(this.serviceConnection);
                this.serviceBound = false;
            }
            handled = super.onKeyDown(keyCode, keyEvent);
        }
        return handled;
    }

    @Override
    public void onPause() {
        // With the service not running, none of the state below is saved. The superclass is still
        // called, as the platform requires.
        if (!AudioService.isServiceRunning()) {
            super.onPause();
            return;
        }
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && !this.sdCardMissing) {
            if (this.optionsMenu != null && this.optionsMenu.isMenuShowing()) {
                this.optionsMenu.hideMenu();
            }
            int[] listIndex = new int[1];
            // Query 9 gives the track's index in the playlist. A negative index keeps the stored
            // "IndexNo", falling back to the current index, so a track missing from the list does
            // not store a bad index.
            this.player.Pellatia_Command_GetTrackInfo(this.trackInfo.m_iTrackId, 9, listIndex);
            if (listIndex[0] >= 0) {
                this.playlistIndex = listIndex[0];
            } else {
                this.playlistIndex = this.prefs.getInt("IndexNo", this.playlistIndex);
            }
            boolean backgroundPlayback = this.prefs.getBoolean("prefKeyBackground", true);
            // Background playback is flagged only while a track plays at normal speed with the
            // preference on. Message 3 then hands playlist and track to the service. Otherwise the
            // flag is stored as false.
            if (this.trackInfo.m_iIsPlayed == 1 && backgroundPlayback && this.seekDirection == 0 && this.seekSpeed == 1) {
                SharedPreferences.Editor editor = this.prefs.edit();
                editor.putBoolean("IsPlaybackOn", true);
                editor.commit();
                try {
                    Message message = Message.obtain(null, 3);
                    Bundle bundle = new Bundle();
                    bundle.putInt("PlayListId", this.playlistId);
                    bundle.putString("PlayListName", this.playlistName);
                    bundle.putInt("lptTrackId", this.trackInfo.m_iTrackId);
                    message.setData(bundle);
                    message.replyTo = this.replyMessenger;
                    this.serviceMessenger.send(message);
                }
                catch (RemoteException remoteException) {}
            } else {
                SharedPreferences.Editor editor = this.prefs.edit();
                editor.putBoolean("IsPlaybackOn", false);
                editor.commit();
            }
            Intent intent = new Intent();
            intent.putExtra("PlayListId", this.playlistId);
            intent.putExtra("PlayListName", this.playlistName);
            intent.putExtra("IndexNo", this.playlistIndex);
            intent.putExtra("lptTrackId", this.trackInfo.m_iTrackId);
            intent.putExtra("lptResumeTime", this.trackInfo.m_iElapsedTime);
            intent.putExtra("lptTitle", this.trackInfo.m_sTitle);
            intent.putExtra("lptAlbum", this.trackInfo.m_sAlbum);
            intent.putExtra("lptArtist", this.trackInfo.m_sArtist);
            LastPlayedTrack.saveFromIntent(intent, this.prefs);
            SharedPreferences.Editor editor = this.prefs.edit();
            // The folder position is stored so onCreate can restore FolderViewUI's current folder.
            editor.putInt("prefFolderPosition", FolderViewUI.getCurrentFolder());
            editor.commit();
            if (this.spectrumView != null) {
                this.spectrumView.setShowSpectrum(false);
            }
            if (this.serviceMessenger != null) {
                try {
                    // Message 17 with arg1 0 tells the service the UI is hidden; onResume and
                    // restoreFromIntent send arg1 1.
                    Message message = Message.obtain(null, 17, 0, 0);
                    this.serviceMessenger.send(message);
                }
                catch (RemoteException remoteException) {}
            }
            this.inForeground = false;
        }
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        FavoriteMenu.applyOrientation(this);
        // A list screen's menu took FavoriteMenu's shared context and source; the player takes them back.
        new FavoriteMenu(2, this);
        this.inForeground = true;
        // onResume only restores once the first restore has run (restored is set). It then reports
        // the UI as visible (17 with arg 1).
        if (this.restored) {
            this.restoreFromIntent();
            try {
                Message message = Message.obtain(null, 17, 1, 0);
                this.serviceMessenger.send(message);
            }
            catch (RemoteException remoteException) {}
        }
        // Re-armed on every resume, so the next onSaveInstanceState cancels seek and suppresses
        // resume unless menu action 1 clears it first.
        this.sleepRequested = true;
        super.onResume();
    }

    /**
     * During a ringing or active call, a playing track is toggled off by clicking play, and code 4
     * is stored in the intent so the next restore clicks play again. A track that was not playing
     * gets its seek cancelled and resume suppressed. With the screen off or sleepRequested set,
     * seek is cancelled and suppressResume set to true. This later assignment wins over the call
     * branch's false.
     */
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        if (this.phoneState == "Ringing" || this.phoneState == "Off Hook") {
            if (this.trackInfo.m_iIsPlayed == 1) {
                this.playButton.performClick();
                this.suppressResume = false;
                this.getIntent().putExtra("CallFromNotification", 4);
            } else {
                this.resetSeek();
                this.suppressResume = true;
            }
        }
        if (!((PowerManager)this.getSystemService(Context.POWER_SERVICE)).isScreenOn() || this.sleepRequested) {
            this.resetSeek();
            this.suppressResume = true;
        }
        super.onSaveInstanceState(bundle);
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
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Any touch that reaches the activity closes an open options menu before normal touch
        // handling.
        if (this.optionsMenu.isMenuShowing()) {
            this.optionsMenu.hideMenu();
        }
        return super.onTouchEvent(motionEvent);
    }

    /**
     * Fills an effect row found by id: it attaches a click listener that knows the id and sets the
     * name and status texts. A layout without that row is left unchanged.
     */
    final void setupMenuItem(int id, String name, String status) {
        LinearLayout linearLayout = (LinearLayout)this.findViewById(id);
        if (linearLayout == null) {
            return;
        }
        linearLayout.setId(id);
        linearLayout.setOnClickListener(new EffectButtonClickListener(this, id));
        TextView textView = (TextView)linearLayout.findViewById(R.id.tvName);
        textView.setText(name);
        TextView textView2 = (TextView)linearLayout.findViewById(R.id.tvStatus);
        textView2.setText(status);
    }

    /**
     * Walks the view tree depth-first. It clears each background drawable's callback, recurses
     * into every child, and removes a group's children only after all of them have been visited,
     * so the index stays valid during the walk. A null view ends the walk.
     */
    private void recycleViewTree(View view) {
        if (view == null) return;
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (!(view instanceof ViewGroup)) return;
        int i = 0;
        while (true) {
            if (i >= ((ViewGroup)view).getChildCount()) {
                ((ViewGroup)view).removeAllViews();
                return;
            }
            this.recycleViewTree(((ViewGroup)view).getChildAt(i));
            ++i;
        }
    }

    /**
     * Enables or disables play, next, previous and effects together; the folder, shuffle and
     * repeat buttons are not touched.
     */
    private void setControlsEnabled(boolean enabled) {
        this.playButton.setEnabled(enabled);
        this.nextButton.setEnabled(enabled);
        this.previousButton.setEnabled(enabled);
        this.effectsButton.setEnabled(enabled);
    }

    /**
     * Steps the current track by step. byUser is 1 for a step the user asked for and 0 for the one
     * at the end of a track. When the menu's track order is 1, the step is negated. With byUser ==
     * 0 and repeat mode 2, the same track is restarted if it is playing, or stopped if it is not,
     * instead of changing track.
     */
    static void changeTrack(PlayerUI ui, int step, int byUser) {
        int order = ui.optionsMenu.loadSortOrder();
        // Playlist 13 always moves forward, whatever the menu's order.
        if ((ui.playlistId == 13 ? 0 : order) == 1) {
            step *= -1;
        }
        // Repeat mode 2 with byUser == 0 keeps the same track id: Stop(0) followed by Play restarts
        // it, and Stop(1) leaves it stopped.
        if (byUser == 0 && ui.repeatButtonHelper.getRepeatMode() == 2) {
            if (ui.trackInfo.m_iIsPlayed == 1) {
                ui.player.Pellatia_Command_Stop(0);
                ui.player.Pellatia_Command_Play(ui.trackInfo.m_iTrackId);
            } else {
                ui.player.Pellatia_Command_Stop(1);
            }
        } else {
            // Otherwise the possibly negated step and byUser go to the player. For example, order
            // 1 on playlist 5 turns step 1 into -1, so the track moves backward.
            ui.player.Pellatia_Command_ChangeTrack(step, byUser);
        }
    }

    /**
     * Lets other classes update the reverb row with the same row builder used by
     * updateEffectsStatus.
     */
    static void setReverbStatus(PlayerUI ui, String name, String status) {
        ui.setupMenuItem(R.id.pui_esb_reverb, name, status);
    }

    /**
     * Drops the one-shot refresh executor created by scheduleRefresh once its task no longer needs
     * it; the executor itself is not shut down here.
     */
    static void clearRefreshExecutor(PlayerUI ui) {
        ui.refreshExecutor = null;
    }

    /**
     * The status text update is posted to uiHandler, so it runs on the thread that ran onCreate
     * rather than on the caller's thread.
     */
    static void postStatusText(PlayerUI ui, String text) {
        ui.uiHandler.post(new StatusTextRunnable(ui, text));
    }

    /**
     * Turns a paused state (0) into stopped (-1), so the next updateDisplay shows a play icon
     * without the blink; other states are unchanged.
     */
    static void markStoppedIfPaused(PlayerUI ui) {
        if (ui.trackInfo.m_iIsPlayed == 0) {
            ui.trackInfo.m_iIsPlayed = -1;
        }
    }

    /**
     * Shows the title-bar progress indicator and starts the license check with the stored
     * callback. licenseChecker must already be set.
     */
    static void startLicenseCheck(PlayerUI ui) {
        ui.setProgressBarIndeterminateVisibility(true);
        ui.licenseChecker.checkAccess(ui.licenseCallback);
    }

    /**
     * Builds the main favourites dialog with a listener bound to this activity and shows it
     * immediately.
     */
    static void showFavoriteDialog(PlayerUI ui) {
        FavoriteMenu.createMainMenu(new FavoriteDialogListener(ui)).show();
    }
}
