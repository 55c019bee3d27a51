/*
 * Robolectric tests that drive the PlayerUI activity the way a user would and check what the
 * screen and the player report back. Each test writes short WAV tone files into the media
 * directory, launches the activity with the same extras a list screen sends, and opens the licence
 * gate by hand. It then clicks buttons, sends keys, touch events, seek-bar callbacks and menu or
 * dialog choices. After each step it polls until trackInfo, icons, toasts or preferences show the
 * result. Every helper reads the ui and player fields that launch sets, bookmarks and answer share
 * bookmarkRequest, and closePlayer tears the activity down after each test.
 */
package com.pellatia.playerui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pellatia.AppTestBase;
import com.pellatia.library.TrackListUI;
import com.pellatia.utils.MenuItem2;
import com.pellatia.utils.SpectrumView;
import com.pellatia.wp.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** PlayerUI's jobs, started as the library lists start it, through AudioService and the engine stand-in. */
public class PlayerUITest extends AppTestBase {
    /**
     * The activity under test; it stays null in any test that never launches, so closePlayer then
     * does nothing.
     */
    private PlayerUI ui;
    /**
     * Lifecycle controller for ui, used for teardown and to pause and restart the screen around a
     * child activity.
     */
    private ActivityController<PlayerUI> player;

    @After
    public void closePlayer() {
        if (ui != null) {
            // An art loader still held at teardown is marked ready before the activity goes; once
            // a fade has finished the field is null and this is skipped.
            if (ui.albumArtLoader != null) {
                ui.albumArtLoader.markReady();
            }
            // Lifecycle steps run in the order a user leaving the screen would cause.
            player.pause().stop().destroy();
            // the service handles what the player sent it before it goes
            run(300);
        }
    }

    // ---- ground ----

    private void tracks(double seconds, String... titles) throws Exception {
        // Each title becomes m/<title>.wav under the media directory; the 8000 matches the "Sample
        // Rate: 8000Hz" row in Track Details, 440 is the tone the spectrum test calls 440 Hz, and
        // "Art" shows up as the artist.
        for (String t : titles) {
            wav(new File(mediaDir(), "m/" + t + ".wav"), seconds, 8000, 440, t, "Art", "Alb", "Gen");
        }
    }

    /** Starts the player as TrackListUI does, at the given index of All Tracks, up to the licence check. */
    private void launch(int index, String title) {
        // From 0 means the call comes from a list.
        launch(index, title, 0);
    }

    /** from: the CallFromNotification extra (0 from the lists, -1 from the widget when nothing plays). */
    private void launch(int index, String title, int from) {
        // The card must read as mounted or the player cannot see the media directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Playlist 0 named All Tracks plus an index and title are the extras PlayerUI reads to
        // pick the first track.
        Intent i = new Intent(app, PlayerUI.class).putExtra("PlayListId", 0).putExtra("PlayListName", "All Tracks")
                .putExtra("IndexNo", index).putExtra("TrackTitle", title).putExtra("CallFromNotification", from);
        // setup() takes the activity through create, start and resume before the licence wait
        // begins.
        player = Robolectric.buildActivity(PlayerUI.class, i).setup();
        ui = player.get();
        // LoadTask has posted the check once it sleeps in its wait loop (its only sleep after the checker is set).
        waitFor("licence check", 30000, () -> ui.licenseChecker != null && Thread.getAllStackTraces().entrySet().stream()
                .anyMatch(e -> e.getKey().getState() == Thread.State.TIMED_WAITING
                        && Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().equals(LoadTask.class.getName()))));
    }

    /** Launches and stands behind the gate as a passed check leaves it. */
    private void start(int index, String title) {
        // Destroying the checker and then calling allow() on the callback leaves LoadTask exactly
        // as a passed check would.
        launch(index, title);
        ui.licenseChecker.onDestroy();
        ui.licenseCallback.allow();
        // Both conditions are needed: playback reports 1 and the screen has finished restoring its
        // state.
        waitFor("playing", 30000, () -> ui.trackInfo.m_iIsPlayed == 1 && ui.restored);
    }

    private void waitTitle(String title) {
        // The title alone can change before the engine starts, so the wait also needs m_iIsPlayed
        // to be 1.
        waitFor(title, 20000, () -> title.equals(ui.trackInfo.m_sTitle) && ui.trackInfo.m_iIsPlayed == 1);
    }

    private void click(int id) {
        // performClick returns false when no listener is attached, so a wrong id fails here
        // instead of passing silently.
        assertTrue(ui.findViewById(id).performClick());
        // The short run lets whatever the click posted take effect before the caller reads state.
        run(50);
    }

    private String text(int id) {
        return ((TextView) ui.findViewById(id)).getText().toString();
    }

    private static int icon(View v) {
        // Compares by the resource id the drawable was created from, so assertions can use
        // R.drawable constants.
        return shadowOf(((ImageButton) v).getDrawable()).getCreatedFromResId();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private void key(int code) {
        // Calls onKeyDown directly with only a down event, which skips the activity's key
        // dispatch.
        ui.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        run(50);
    }

    /** Opens the options grid with the MENU key and clicks the cell with this caption. */
    private void menu(String caption) {
        key(KeyEvent.KEYCODE_MENU);
        // The grid opened by MENU is the newest popup window the application shadow knows about.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View cell = find(popup.getContentView(), caption);
        assertNotNull(caption, cell);
        // The caption is a TextView inside the cell, and the click listener sits on one of its
        // ancestors, so the loop climbs until it reaches it.
        while (!cell.hasOnClickListeners()) {
            cell = (View) cell.getParent();
        }
        cell.performClick();
        run(50);
    }

    private static View find(View v, String caption) {
        // Depth-first search in child order that returns the first TextView whose text equals the
        // caption exactly, or null when there is none.
        if (v instanceof TextView && caption.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), caption);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Rows of the latest picker dialog (ItemPickerDialog). */
    private static List<String> rows(AlertDialog d) {
        List<String> out = new ArrayList<>();
        ListView l = d.getListView();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            // Each adapter item is a MenuItem2, and its text is the row's caption.
            out.add(((MenuItem2) l.getAdapter().getItem(i)).text.toString());
        }
        return out;
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // ---- jobs ----

    @Test
    public void transportButtonsKeysSwipeAndSeekBar() throws Exception {
        // Three 20-second tracks leave time for pausing, skipping and seeking before any track
        // ends.
        tracks(20, "Alpha", "Beta", "Gamma");
        start(0, "Alpha");
        assertEquals("Alpha", ui.trackInfo.m_sTitle);
        assertEquals("00:20", text(R.id.puib_tv_timeTotal));
        // Elapsed time reaching one second shows the engine is reporting progress to the screen.
        waitFor("elapsed", 10000, () -> text(R.id.puib_tv_timeElapsed).equals("00:01"));
        // pause: the play icon blinks and the engine stops reporting time
        click(R.id.puic_ib_play);
        assertEquals(0, ui.trackInfo.m_iIsPlayed);
        assertEquals(R.drawable.play_button, icon(ui.playButton));
        assertSame(ui.blinkAnimation, ui.playButton.getAnimation());
        // Elapsed time must stay the same for 1.5 s while paused.
        int at = ui.trackInfo.m_iElapsedTime;
        run(1500);
        assertEquals(at, ui.trackInfo.m_iElapsedTime);
        click(R.id.puic_ib_play);
        assertEquals(1, ui.trackInfo.m_iIsPlayed);
        assertEquals(R.drawable.pause_button, icon(ui.playButton));
        assertNull(ui.playButton.getAnimation());
        // next / previous buttons, a swipe on the art, the media keys
        click(R.id.puic_ib_next);
        waitTitle("Beta");
        click(R.id.puic_ib_previous);
        waitTitle("Alpha");
        View art = ui.findViewById(R.id.spectrum_view);
        long t = SystemClock.uptimeMillis();
        // A leftward drag from x=300 to x=50 across the art acts as "next", taking Alpha to Beta.
        art.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        art.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 100, 0));
        art.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 50, 100, 0));
        waitTitle("Beta");
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        waitTitle("Gamma");
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        waitTitle("Beta");
        // The play/pause key pauses, and the headset hook key then resumes.
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(0, ui.trackInfo.m_iIsPlayed);
        key(KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals(1, ui.trackInfo.m_iIsPlayed);
        // fast forward by long press, back to normal by the play button
        assertTrue(ui.findViewById(R.id.puic_ib_next).performLongClick());
        assertEquals(2, ui.seekSpeed);
        assertEquals(R.drawable.fwd_2, icon(ui.findViewById(R.id.puic_ib_next)));
        // The rewind key turns the direction to -1 and keeps 2x, now shown on the previous button.
        key(KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals(-1, ui.seekDirection);
        assertEquals(R.drawable.rwd_2, icon(ui.findViewById(R.id.puic_ib_previous)));
        // Play returns the speed to 1 and puts back both normal icons.
        click(R.id.puic_ib_play);
        assertEquals(1, ui.seekSpeed);
        assertEquals(R.drawable.next_button, icon(ui.findViewById(R.id.puic_ib_next)));
        assertEquals(R.drawable.prev_button, icon(ui.findViewById(R.id.puic_ib_previous)));
        // the seek bar: dragging shows the time, releasing plays from there
        seekTo(8000);
        // The label follows the drag at once, before the engine reports anything.
        assertEquals("00:08", text(R.id.puib_tv_timeElapsed));
        // Passing 9000 ms shows playback went on from the 8000 ms point rather than from the old
        // position.
        waitFor("time after seek", 10000, () -> ui.trackInfo.m_iElapsedTime >= 9000 && ui.progressBar.getProgress() >= 9000);
        assertEquals("Beta", ui.trackInfo.m_sTitle);
    }

    @Test
    public void trackEndPlaysNextAndListEndStops() throws Exception {
        // Two-second tracks let the list run to its end within the waits.
        tracks(2, "Alpha", "Beta", "Gamma");
        start(0, "Alpha");
        waitTitle("Beta");
        waitTitle("Gamma");
        // -1 marks stopped after the last track, with the title still on the last one.
        waitFor("stop at the list end", 20000, () -> ui.trackInfo.m_iIsPlayed == -1);
        assertEquals("Gamma", ui.trackInfo.m_sTitle);
        assertEquals(R.drawable.play_button, icon(ui.playButton));
        waitFor("fade cleared", 10000, () -> ui.albumArtLoader == null);
        // After the fade clears and another 2.5 s pass, nothing has restarted playback.
        run(2500);
        assertEquals(-1, ui.trackInfo.m_iIsPlayed);
    }

    @Test
    public void shuffleButtonMakesNextRandom() throws Exception {
        tracks(20, "Alpha", "Beta", "Gamma");
        start(2, "Gamma");
        click(R.id.puib_ib_shuffle);
        assertEquals("Shuffle is On", toast());
        assertEquals(R.drawable.shuffle_on_button, icon(ui.findViewById(R.id.puib_ib_shuffle)));
        // The shuffle state is stored in default preferences as ShuffleOn, 1 when on.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("ShuffleOn", 0));
        // from the last track, next goes on to another track instead of stopping
        click(R.id.puic_ib_next);
        waitFor("another track", 20000, () -> !"Gamma".equals(ui.trackInfo.m_sTitle) && ui.trackInfo.m_iIsPlayed == 1);
        click(R.id.puib_ib_shuffle);
        assertEquals("Shuffle is Off", toast());
        assertEquals(R.drawable.shuffle_off_button, icon(ui.findViewById(R.id.puib_ib_shuffle)));
    }

    @Test
    public void repeatButtonStepsTimeScaleAndRepeatOneReplays() throws Exception {
        tracks(2, "Alpha", "Beta");
        // With RepeatMode preset to 2, the repeat button steps the time scale rather than the
        // repeat mode.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("RepeatMode", 2).commit();
        start(0, "Alpha");
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            click(R.id.puib_ib_repeat);
            seen.add(toast());
        }
        // Seven clicks go 1.25, 1.5, 1.75 and 2.0, wrap to 0.50 and 0.75, and end back at 1.0.
        assertEquals(Arrays.asList("Time Scale 1.25", "Time Scale 1.5", "Time Scale 1.75", "Time Scale 2.0",
                "Time Scale 0.50", "Time Scale 0.75", "Time Scale 1.0"), seen);
        int id = ui.trackInfo.m_iTrackId, shown = ui.trackChangeCount;
        // Two or more track changes that leave the same track id prove the two-second track was
        // replayed.
        waitFor("replay", 20000, () -> ui.trackChangeCount >= shown + 2);
        assertEquals(id, ui.trackInfo.m_iTrackId);
        assertEquals(1, ui.trackInfo.m_iIsPlayed);
    }

    @Test
    public void defaultArtAndSpectrumBarsMoveOnlyWhilePlaying() throws Exception {
        tracks(20, "Alpha");
        // Beta is a 3000 Hz tone, so its loudest band sits well above Alpha's 440 Hz band.
        wav(new File(mediaDir(), "m/Beta.wav"), 20, 8000, 3000, "Beta", "Art", "Alb", "Gen");
        start(0, "Alpha");
        SpectrumView view = ui.spectrumView;
        // no picture in the file: the placeholder fills the art area
        assertEquals(view.getViewWidth(), view.getAlbumArt().getWidth());
        assertEquals(view.getSpectrumHeight(), view.getAlbumArt().getHeight());
        // peak above 0 means some band other than the first is the loudest.
        waitFor("bars of 440 Hz", 10000, () -> peak(view) > 0);
        assertTrue(flag(view, "showSpectrum") && !flag(view, "paused"));
        int low = peak(view);
        click(R.id.puic_ib_next);
        // The higher tone has to move the peak up by more than three bands.
        waitFor("bars of 3 kHz", 10000, () -> peak(view) > low + 3);
        // paused: the bars are hidden and their poller ends
        click(R.id.puic_ib_play);
        assertTrue(!flag(view, "showSpectrum") && flag(view, "paused"));
        // Pausing hides the bars at once, and the background poller stops a little later.
        waitFor("poller end", 5000, () -> !flag(view, "taskRunning"));
        // with the analyser turned off in the preferences, playing shows no bars
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefKeyShowSA", false).commit();
        click(R.id.puic_ib_play);
        run(600);
        assertEquals(1, ui.trackInfo.m_iIsPlayed);
        assertFalse(flag(view, "showSpectrum"));
    }

    /** The loudest band of the spectrum bars, -1 while they are flat. */
    private static int peak(SpectrumView v) {
        try {
            Field f = SpectrumView.class.getDeclaredField("barLevels");
            f.setAccessible(true);
            int[] b = (int[]) f.get(v);
            int p = 0;
            // Keeps the first index of the largest level; for {0,2,5,5}, p moves to 1, then 2, and
            // stays at 2 on the tie, so it returns 2.
            for (int i = 1; i < b.length; i++) {
                p = b[i] > b[p] ? i : p;
            }
            // An all-zero array returns -1, while a peak in band 0 returns 0, which the tests
            // treat as not moving.
            return b[p] > 0 ? p : -1;
        } catch (Exception e) {
            // Reflection failures become unchecked so this can run inside the waitFor lambdas.
            throw new RuntimeException(e);
        }
    }

    private static boolean flag(SpectrumView v, String name) {
        try {
            Field f = SpectrumView.class.getDeclaredField(name);
            f.setAccessible(true);
            // Reads a private boolean of SpectrumView by name; a renamed field makes the test
            // fail.
            return f.getBoolean(v);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void crossfadeRunsTheArtFadeButNotForShortTracks() throws Exception {
        // Two 17-second tracks can reach the crossfade window, and the 5-second Gamma is too short
        // for one.
        tracks(17, "Alpha", "Beta");
        tracks(5, "Gamma");
        start(0, "Alpha");
        for (int i = 0; i < 4; i++) {
            click(R.id.puib_ib_repeat);     // time scale 2.0
        }
        // At 7000 ms a 17-second track has 10 s left, which starts the crossfade.
        seekTo(7000);                       // the furthest the bar goes: 10 s before the end
        waitTitle("Beta");
        // The fade shows a dialog with this message while Beta takes over.
        assertEquals("Performing audio cross fading...", shadowOf(dialog()).getMessage().toString());
        waitFor("fade done", 20000, () -> ui.albumArtLoader == null);
        // DoingCrossFade is stored as false once the fade is over.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("DoingCrossFade", true));
        Dialog fade = ShadowDialog.getLatestDialog();
        // Seeking Beta to the fade point moves on to the short Gamma without a new dialog or art
        // loader, and the player marks it as a short track.
        seekTo(7000);
        waitTitle("Gamma");
        assertNull(ui.albumArtLoader);
        assertSame(fade, ShadowDialog.getLatestDialog());
        assertTrue(ui.shortTrack);
    }

    @Test
    public void optionsMenuDetailsAboutSettingsAndTopBar() throws Exception {
        tracks(20, "Alpha", "Beta");
        start(0, "Alpha");
        key(KeyEvent.KEYCODE_MENU);
        View grid = shadowOf(app).getLatestPopupWindow().getContentView();
        // Every one of these captions must be present in the grid.
        for (String c : new String[] { "Rescan", "Add Bookmark", "View BM", "Remove BM", "Track Details", "Settings", "About" }) {
            assertNotNull(c, find(grid, c));
        }
        assertNull(find(grid, "Buy Pro"));      // beta only
        // BACK closes the grid.
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
        menu("Track Details");
        // These rows describe the mono PCM tone; 128 kb/s fits 8000 samples per second at 16 bits
        // in one channel.
        assertEquals(Arrays.asList("Title:  Alpha", "Artist: Art", "Codec: PCM", "Sample Rate: 8000Hz", "Channels: 1",
                "Audio Bit Rate: 128kb/s"), rows(dialog()));
        menu("About");
        assertEquals("About Pellatia Wav Player", shadowOf(dialog()).getTitle().toString());
        assertTrue(shadowOf(dialog()).getMessage().toString().endsWith("A player for WAV and other audio files."));
        menu("Settings");
        // Settings opens the preferences screen with a plain start, not a start for result.
        Intent prefs = shadowOf(ui).getNextStartedActivity();
        assertEquals("com.pellatia.library.PreferencesUI", prefs.getComponent().getClassName());
        // top bar: the playlist chooser opens the list screens, the other button adds to favourites
        click(R.id.puit_ib_info);
        AlertDialog chooser = dialog();
        int all = rows(chooser).indexOf("All Tracks");
        shadowOf(chooser).clickOnItem(all);
        // Choosing a playlist starts the list screen for result with request code 9999 and the
        // chosen name.
        IntentForResult list = shadowOf(ui).getNextStartedActivityForResult();
        assertEquals("com.pellatia.library.TrackListUI", list.intent.getComponent().getClassName());
        assertEquals(9999, list.requestCode);
        assertEquals("All Tracks", list.intent.getStringExtra("PlayListName"));
        click(R.id.puit_ib_effects);
        // With no favourite lists yet, the picker offers only one row, which creates a list.
        assertEquals(Arrays.asList("New Favorite List"), rows(dialog()));
        shadowOf(dialog()).clickOnItem(0);
        // Confirming the name dialog creates Favorite_List_0 holding the current track.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(50);
        assertEquals("Current track is added to new favorite list <Favorite_List_0>.", toast());
        assertEquals(1, ui.player.Pellatia_Command_GetTrackCount(13, "Favorite_List_0"));
        // an existing list is filled by a background task while the track plays on
        click(R.id.puit_ib_effects);
        // Row 1 is now the list just created, and adding the same track to it again reports that
        // the track already exists.
        shadowOf(dialog()).clickOnItem(1);
        waitFor("added in the background", 10000, () -> "Current track(s) already existing in <Favorite_List_0>.".equals(toast()));
    }

    @Test
    public void rescanRefusedWhilePlayingThenNormalAndFull() throws Exception {
        tracks(20, "Alpha", "Beta");
        start(0, "Alpha");
        // Rescan is refused while a track plays.
        menu("Rescan");
        assertEquals("Stop playback before rescanning.", toast());
        click(R.id.puic_ib_play);
        // Gamma is added after the first scan, so the rescan should count three files.
        tracks(3, "Gamma");
        menu("Rescan");
        assertEquals("Rescan Options", shadowOf(dialog()).getTitle().toString());
        // Item 0 is the normal rescan, which goes straight to a progress dialog.
        shadowOf(dialog()).clickOnItem(0);
        AlertDialog progress = dialog();
        String changed = "Rescan operation is perfomed on playlists, so tracks will be played from default playlist <All Tracks>.";
        waitFor("normal rescan", 20000, () -> ShadowToast.showedToast(changed));
        assertFalse(progress.isShowing());
        // The progress dialog is closed and reports the new total of three files.
        assertEquals("Now Total 3 Media Files are in the Player Library", shadowOf(progress).getMessage().toString());
        // After a rescan the intent's CallFromNotification extra is set to -1.
        assertEquals(-1, ui.getIntent().getIntExtra("CallFromNotification", 0));
        // full: confirmed, then the lists start again from All Tracks
        waitFor("replaying", 10000, () -> ui.trackInfo.m_iIsPlayed == 1);
        click(R.id.puic_ib_play);
        ShadowToast.reset();
        menu("Rescan");
        // Item 1 is the full rescan, which first asks for confirmation in a warning dialog.
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("!! WARNING !!", shadowOf(dialog()).getTitle().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("full rescan", 20000, () -> ShadowToast.showedToast(changed));
        // After the full rescan All Tracks holds all three files.
        assertEquals(3, ui.player.Pellatia_Command_GetTrackCount(0, "All Tracks"));
    }

    @Test
    public void rescanRefusedWhileATrackPickedFromAListPlays() throws Exception {
        tracks(20, "Alpha", "Beta");
        start(0, "Alpha");
        click(R.id.puit_ib_info);
        AlertDialog chooser = dialog();
        shadowOf(chooser).clickOnItem(rows(chooser).indexOf("All Tracks"));
        IntentForResult request = shadowOf(ui).getNextStartedActivityForResult();
        // The player is paused and stopped while the list screen is in front, as it would be on a
        // device.
        player.pause().stop();
        TrackListUI list = Robolectric.buildActivity(TrackListUI.class, request.intent).setup().get();
        shadowOf(list.getListView()).populateItems();
        // Item 1 of All Tracks is Beta, and the list screen stores it as its result.
        shadowOf(list.getListView()).performItemClick(1);
        // The list screen's result goes back to the player as its activity result, before the
        // player comes back to the front.
        shadowOf(ui).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        player.restart().start().resume();
        waitTitle("Beta");
        menu("Rescan");
        // A track picked from a list also blocks rescan while it plays.
        assertEquals("Stop playback before rescanning.", toast());
        click(R.id.puic_ib_play);
        menu("Rescan");
        assertEquals("Rescan Options", shadowOf(dialog()).getTitle().toString());
    }

    private void seekTo(int ms) {
        SeekBar bar = ui.progressBar;
        // Calls the listener directly: setProgress alone does not report a user change, and the
        // player acts when tracking stops.
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(ms);
        // fromUser is true so the elapsed label follows the drag.
        l.onProgressChanged(bar, ms, true);
        l.onStopTrackingTouch(bar);
    }

    /** Opens BookmarkUI as the menu item does and returns it. */
    private BookmarkUI bookmarks(String item, int requestCode) {
        menu(item);
        IntentForResult r = shadowOf(ui).getNextStartedActivityForResult();
        // View BM uses request code 100 and Remove BM uses 101.
        assertEquals(requestCode, r.requestCode);
        // answer later hands the result back under this same intent.
        bookmarkRequest = r.intent;
        return Robolectric.buildActivity(BookmarkUI.class, r.intent).setup().get();
    }

    private Intent bookmarkRequest;

    private void answer(BookmarkUI bm) {
        // BookmarkUI must already have finished, which means it has set its result.
        assertTrue(bm.isFinishing());
        // Forwards that result to PlayerUI as the result of its own request.
        shadowOf(ui).receiveResult(bookmarkRequest, shadowOf(bm).getResultCode(), shadowOf(bm).getResultIntent());
        run(50);
    }

    private static List<String> bookmarkRows(BookmarkUI bm) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < bm.getListAdapter().getCount(); i++) {
            // Each row is built through the adapter, and its favadd_title text is the caption.
            View row = bm.getListAdapter().getView(i, null, bm.getListView());
            out.add(((TextView) row.findViewById(R.id.favadd_title)).getText().toString());
        }
        return out;
    }

    @Test
    public void bookmarksAddViewPlayAndRemove() throws Exception {
        tracks(20, "Alpha");
        start(0, "Alpha");
        // Paused, seekTo sets the position without playback moving it before each bookmark is
        // added.
        click(R.id.puic_ib_play);
        menu("View BM");
        assertEquals("This track has no bookmarks.", toast());
        for (int ms : new int[] { 2500, 5000, 7000 }) {
            seekTo(ms);
            menu("Add Bookmark");
            assertEquals("Bookmark added.", toast());
        }
        // The position is still 7000 ms, so this bookmark is a duplicate and is refused.
        menu("Add Bookmark");
        assertEquals("This bookmark already exists.", toast());
        // view, pick one: it plays from there
        BookmarkUI bm = bookmarks("View BM", 100);
        // Bookmarks are listed in order as minutes:seconds:milliseconds.
        assertEquals(Arrays.asList("00:02:500", "00:05:000", "00:07:000"), bookmarkRows(bm));
        shadowOf(bm.getListView()).performItemClick(0);
        // Picking a bookmark sets result code 1000.
        assertEquals(1000, shadowOf(bm).getResultCode());
        // Moving to 0 first means that passing 2500 ms can only come from loading the bookmark.
        seekTo(0);
        answer(bm);
        assertEquals("Bookmark loaded.", toast());
        // Loading a bookmark also starts playback.
        assertEquals(1, ui.trackInfo.m_iIsPlayed);
        waitFor("time from the bookmark", 10000, () -> ui.trackInfo.m_iElapsedTime >= 2500);
        // remove one, then none, then all by "check all"
        bm = bookmarks("Remove BM", 101);
        // The removal list starts with a Check All row, so bookmark rows begin at index 1.
        assertEquals(Arrays.asList("Check All", "00:02:500", "00:05:000", "00:07:000"), bookmarkRows(bm));
        // Checking row 1 (00:02:500) and pressing the confirm button removes one bookmark.
        shadowOf(bm.getListView()).performItemClick(1);
        bm.findViewById(R.id.favadd_main_add).performClick();
        answer(bm);
        assertEquals("Bookmark removed.", toast());
        bm = bookmarks("Remove BM", 101);
        // Confirming with nothing checked removes nothing.
        bm.findViewById(R.id.favadd_main_add).performClick();
        answer(bm);
        assertEquals("No bookmark was removed.", toast());
        bm = bookmarks("Remove BM", 101);
        // Two bookmarks remain, plus the Check All row.
        assertEquals(3, bm.getListAdapter().getCount());
        // Checking row 0 checks every bookmark, so all of them are removed.
        shadowOf(bm.getListView()).performItemClick(0);
        bm.findViewById(R.id.favadd_main_add).performClick();
        answer(bm);
        assertEquals("Bookmarks removed.", toast());
        menu("View BM");
        assertEquals("This track has no bookmarks.", toast());
    }

    @Test
    public void bookmarksRefusedOnAnEmptyList() throws Exception {
        // The media directory exists but holds no tracks, and the launch comes from the widget
        // with no title.
        mediaDir();                         // a card without tracks; opened from the widget
        launch(0, null, -1);
        ui.licenseChecker.onDestroy();
        ui.licenseCallback.allow();
        waitFor("restored", 30000, () -> ui.restored);
        assertTrue(ShadowToast.showedToast("No tracks found in playlist"));
        menu("Add Bookmark");
        // With no track selected, adding fails and viewing names the reason.
        assertEquals("Could not add the bookmark.", toast());
        menu("View BM");
        assertEquals("Bookmarks need a track: no track is selected.", toast());
    }

    @Test
    public void licenceRefusedShowsBuyOrQuitAndQuitCloses() throws Exception {
        tracks(2, "Alpha");
        // The check is left to run instead of being passed by hand, and the player reports Not
        // Allowed.
        launch(0, "Alpha");
        waitFor("licence dialog", 10000, () -> dialog() != null && dialog().isShowing());
        assertEquals("Not Allowed", toast());
        AlertDialog d = dialog();
        assertEquals("License check failed", shadowOf(d).getTitle().toString());
        assertEquals("Buy it!!", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The negative button is the quit choice and closes the player.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("player closed", 10000, () -> ui.isFinishing());
        // Closing sets pendingCount to -1 and drops the messenger to the service.
        assertEquals(-1, ui.pendingCount);
        assertNull(ui.serviceMessenger);
    }

    // ---- rules ----

    @Test
    public void seekSpeedStepsResetsAndTurnsWithDirection() throws Exception {
        // A 40-second track leaves room for 8 s of fast forward and a rewind after it.
        tracks(40, "Alpha");
        start(0, "Alpha");
        View next = ui.findViewById(R.id.puic_ib_next), prev = ui.findViewById(R.id.puic_ib_previous);
        int[] fwd = { R.drawable.fwd_2, R.drawable.fwd_4, R.drawable.fwd_6, R.drawable.fwd_8 };
        // Each long press raises the speed by 2x, up to 8x, with a matching icon and toast.
        for (int i = 0; i < 4; i++) {
            next.performLongClick();
            assertEquals(2 * (i + 1), ui.seekSpeed);
            assertEquals(fwd[i], icon(next));
            assertEquals("Seeking at " + 2 * (i + 1) + "x", toast());
        }
        int at = ui.trackInfo.m_iElapsedTime;
        // At up to 8x, elapsed time gains 8 s within the wait.
        waitFor("fast forward", 10000, () -> ui.trackInfo.m_iElapsedTime >= at + 8000);
        next.performLongClick();                 // past 8x: back to normal
        assertEquals(1, ui.seekSpeed);
        assertEquals(0, ui.seekDirection);
        assertEquals(R.drawable.next_button, icon(next));
        next.performLongClick();
        next.performLongClick();
        // After two presses forward (4x), a long press on previous resets to 2x backward and puts
        // back the next icon.
        prev.performLongClick();                 // the other way starts again at 2x
        assertEquals(2, ui.seekSpeed);
        assertEquals(-1, ui.seekDirection);
        assertEquals(R.drawable.next_button, icon(next));
        assertEquals(R.drawable.rwd_2, icon(prev));
        int back = ui.trackInfo.m_iElapsedTime;
        // Rewinding has to lower elapsed time by at least 2 s.
        waitFor("rewind", 10000, () -> ui.trackInfo.m_iElapsedTime <= back - 2000);
    }

    @Test
    public void reversedSortTurnsNextAndPrevious() throws Exception {
        // Sort order 1 reverses the list, so from Beta, next goes to Alpha and previous goes
        // toward Gamma.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("prefKeySortOrder", 1).commit();
        tracks(20, "Alpha", "Beta", "Gamma");
        start(1, "Beta");
        click(R.id.puic_ib_next);
        waitTitle("Alpha");
        click(R.id.puic_ib_previous);
        waitTitle("Beta");
        click(R.id.puic_ib_previous);
        waitTitle("Gamma");
    }
}
