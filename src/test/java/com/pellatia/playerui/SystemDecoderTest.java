/*
 * Tests playback when the system decoder is chosen instead of the engine. library() writes two 20
 * s WAV tracks, registers them with ShadowMediaPlayer and builds the library screen so the service
 * starts. pick() then goes through All Tracks to the AudioMediaPlayer screen. The create listener
 * records every MediaPlayer in players, so current() is the newest one and a new instance shows
 * that the track changed. Tests move the paused looper clock with advance() or idle() and poll
 * state with waitFor. The URL tests reach StreamingVideoMediaPlayer through the Audio tab's Open
 * URL dialog.
 */
package com.pellatia.playerui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.pellatia.AppTestBase;
import com.pellatia.library.Audio;
import com.pellatia.library.AudioService;
import com.pellatia.library.TabbedLibraryUI;
import com.pellatia.library.TrackListUI;
import com.pellatia.wp.R;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * System decoder mode (prefKeyCodecOption off): AudioMediaPlayer drives AudioService's MediaPlayer,
 * StreamingVideoMediaPlayer plays a URL. Robolectric's MediaPlayer plays each file for its length
 * on the looper clock, which waitFor moves on with the real one.
 */
public class SystemDecoderTest extends AppTestBase {
    /**
     * Track length in ms. It is used as the MediaInfo duration and, divided by 1000, as the WAV
     * length in seconds (20), so the files and the shadow players agree.
     */
    private static final int LENGTH = 20000;
    /**
     * Filled in creation order by the create listener set in library(), so it stays empty until
     * the first player is made; playing() checks isEmpty before current() reads the last element.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private File alpha;
    private File beta;

    /** The library as the user has it: two tracks scanned, the service running, mode off. */
    private void library(boolean failing) throws Exception {
        // commit writes synchronously, so the mode is stored before any activity below reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefKeyCodecOption", false).commit();
        // Makes code that checks the storage state see external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // LENGTH / 1000 gives 20 seconds, matching the 20000 ms duration registered for the same
        // path below.
        alpha = wav(new File(mediaDir(), "music/a.wav"), LENGTH / 1000, 8000, 440, "Alpha", "Art", "Alb", "Gen");
        beta = wav(new File(mediaDir(), "music/b.wav"), LENGTH / 1000, 8000, 660, "Beta", "Art", "Alb", "Gen");
        for (File f : new File[] { alpha, beta }) {
            // Robolectric's MediaInfo takes a duration and a preparation delay: 20000 ms with no
            // delay, so prepare completes at once.
            MediaInfo info = new MediaInfo(LENGTH, 0);
            if (failing) {
                // Schedules an error 1 ms into playback, so each failing track errors right after
                // it starts.
                info.scheduleErrorAtOffset(1, 1, -4);
            }
            // The info is keyed by this exact path, so it applies only to a player given that path
            // as its data source.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), info);
        }
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
        // the library's start scans the media folder before it starts the service
        Robolectric.buildActivity(TabbedLibraryUI.class).setup();
        // Polls for up to 10 s until the base class's service reference is set and the service
        // reports that it is running.
        waitFor("service", 10000, () -> service != null && AudioService.isServiceRunning());
    }

    /** Taps a row of All Tracks and opens the player the list returns, as Android would. */
    private AudioMediaPlayer pick(int row) {
        // Id 0 with the name "All Tracks" selects the list of every scanned track.
        Intent list = new Intent(app, TrackListUI.class).putExtra("PlayListId", 0).putExtra("PlayListName", "All Tracks");
        TrackListUI ui = Robolectric.buildActivity(TrackListUI.class, list).setup().get();
        ListView rows = ui.getListView();
        // Builds the row views, so that performItemClick has a row to click.
        shadowOf(rows).populateItems();
        shadowOf(rows).performItemClick(row);
        // The list hands the player intent back as its result rather than starting it, so the test
        // builds that activity itself.
        Intent player = shadowOf(ui).getResultIntent();
        assertEquals(AudioMediaPlayer.class.getName(), player.getComponent().getClassName());
        return Robolectric.buildActivity(AudioMediaPlayer.class, player).setup().get();
    }

    private MediaPlayer current() {
        return players.get(players.size() - 1);
    }

    private boolean playing(String title) {
        // Requires both the shared static trackInfo title and the newest player's STARTED state.
        // Either one alone can already be true for a different track while it changes.
        return AudioMediaPlayer.trackInfo.m_sTitle.equals(title) && !players.isEmpty()
                && shadowOf(current()).getState() == ShadowMediaPlayer.State.STARTED;
    }

    private AudioMediaPlayer playFirst() throws Exception {
        library(false);
        AudioMediaPlayer amp = pick(0);
        // Also waits for amp.ready, so the controls act on a player that has finished setting up.
        waitFor("Alpha playing", 10000, () -> playing("Alpha") && amp.ready);
        return amp;
    }

    /** Moves the looper clock on by ms, running what falls due. */
    private static void advance(long ms) {
        // idleFor moves the paused main looper clock on and runs every task that falls due. Shadow
        // playback runs on that clock, so advance(LENGTH) carries a 20 s track to its completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void pickedTrackPlaysInServiceMediaPlayerAndItsEndPlaysTheNext() throws Exception {
        AudioMediaPlayer amp = playFirst();
        assertEquals(DataSource.toDataSource(alpha.getPath()), shadowOf(current()).getDataSource());
        assertEquals(LENGTH, amp.seekBar.getMax());
        // Kept so the wait below can tell when a new MediaPlayer has replaced this one.
        MediaPlayer first = current();
        advance(LENGTH);
        // The next track plays in a new MediaPlayer, so the newest player must differ from first
        // and be playing Beta.
        waitFor("Beta playing", 10000, () -> current() != first && playing("Beta"));
        assertEquals(DataSource.toDataSource(beta.getPath()), shadowOf(current()).getDataSource());
    }

    @Test
    public void playPauseNextPreviousSeekBarAndFastForward() throws Exception {
        AudioMediaPlayer amp = playFirst();
        MediaPlayer mp = current();
        // The play button toggles, so this first click pauses.
        amp.findViewById(R.id.play).performClick();
        waitFor("paused", 5000, () -> shadowOf(mp).getState() == ShadowMediaPlayer.State.PAUSED);
        // A paused track reads 0 here.
        assertEquals(0, AudioMediaPlayer.trackInfo.m_iIsPlayed);
        amp.findViewById(R.id.play).performClick();
        waitFor("resumed", 5000, mp::isPlaying);

        amp.findViewById(R.id.amp_ib_next).performClick();
        waitFor("next", 10000, () -> playing("Beta") && amp.ready);
        amp.findViewById(R.id.amp_ib_previous).performClick();
        waitFor("previous", 10000, () -> playing("Alpha") && amp.ready);

        // the user drags the seek bar to 5 s
        SeekBar bar = amp.seekBar;
        // The listener is called directly, in the order a real drag produces: start touch, move,
        // stop touch.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(5000);
        drag.onStopTrackingTouch(bar);
        // The "mm:ss" text is fixed width, so string order matches time order; for example
        // "00:06".compareTo("00:05") is positive.
        waitFor("seek", 5000, () -> current().getCurrentPosition() >= 5000 && bar.getProgress() >= 5000
                && amp.elapsedTimeText.getText().toString().compareTo("00:05") >= 0);

        // a long press on next seeks on at 2x: the track runs ahead of the (here held) clock until
        // play ends it
        long t0 = SystemClock.uptimeMillis();
        int p0 = current().getCurrentPosition();
        amp.findViewById(R.id.amp_ib_next).performLongClick();
        // Idles and sleeps 10 ms per pass, for at most 1000 passes (about 10 s), until the
        // position has gained 3000 ms.
        for (int i = 0; i < 1000 && current().getCurrentPosition() < p0 + 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        int gain = current().getCurrentPosition() - p0;
        // The gain must have taken no more than 3/4 of its length in uptime; for example, 3000 ms
        // of track within 2250 ms. Running at 2x would take about 1500 ms.
        assertTrue(gain >= 3000 && SystemClock.uptimeMillis() - t0 <= gain * 3 / 4);
        // Clicking play ends the fast forward.
        amp.findViewById(R.id.play).performClick();
        long t1 = SystemClock.uptimeMillis();
        int p1 = current().getCurrentPosition();
        run(1000);
        assertTrue(current().isPlaying());
        // After play, the position may grow by at most the uptime that passed plus 600 ms of
        // slack, which is normal speed.
        assertTrue(current().getCurrentPosition() - p1 <= SystemClock.uptimeMillis() - t1 + 600);
    }

    @Test
    public void serviceEndedWhilePlayingReleasesItsPlayer() throws Exception {
        playFirst();
        MediaPlayer mp = current();
        // The service is destroyed directly and the reference cleared. The player it held must
        // then reach END, meaning it was released.
        service.destroy();
        service = null;
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
    }

    @Test
    public void repeatOneReplaysTheTrack() throws Exception {
        // Stored before playFirst, so the player reads the repeat setting when it starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("RepeatMode", 2).commit();
        AudioMediaPlayer amp = playFirst();
        MediaPlayer mp = current();
        advance(LENGTH);
        // A position under half the length shows the track restarted rather than stopped at its
        // end, and assertSame then shows it restarted in the same player.
        waitFor("replayed", 5000, () -> amp.ready && mp.isPlaying() && mp.getCurrentPosition() < LENGTH / 2);
        assertSame(mp, current());
        assertEquals("Alpha", AudioMediaPlayer.trackInfo.m_sTitle);
    }

    @Test
    public void errorsShowTheirMessagesAndSkipUntilNoTrackPlays() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("RepeatMode", 1).commit();
        // Both tracks are registered to fail 1 ms after they start.
        library(true);
        AudioMediaPlayer amp = pick(0);
        String last = "No more playable tracks. Player is going to audio track list";
        waitFor("gave up", 10000, () -> last.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(amp.isFinishing());
        // Exactly two players were made, one per track, before playback gave up.
        assertEquals(2, players.size());
        // The file-not-found message was also shown along the way, before the final toast.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.strFileNotFoundError)));
    }

    @Test
    public void phoneCallPausesThePlayerUntilItEnds() throws Exception {
        AudioMediaPlayer amp = playFirst();
        MediaPlayer mp = current();
        // The call state is set on the manager from both the service and the activity, so a
        // listener registered through either one sees the call.
        for (Context c : new Context[] { service.get(), amp }) {
            shadowOf((TelephonyManager) c.getSystemService("phone")).setCallState(TelephonyManager.CALL_STATE_RINGING);
        }
        waitFor("paused by call", 5000, () -> !mp.isPlaying());
        assertEquals("Ringing", amp.callState);
        for (Context c : new Context[] { service.get(), amp }) {
            shadowOf((TelephonyManager) c.getSystemService("phone")).setCallState(TelephonyManager.CALL_STATE_IDLE);
        }
        waitFor("resumed after call", 5000, mp::isPlaying);
    }

    /** Chooses Open URL in the Audio tab's options menu and types the URL into its dialog. */
    private Audio typeUrl(String url) {
        // The Audio tab activity, built and set up on its own.
        Audio audio = Robolectric.buildActivity(Audio.class).setup().get();
        RoboMenu menu = new RoboMenu(audio);
        assertTrue(audio.onCreateOptionsMenu(menu));
        // The Open URL item has id 3, which the title check below confirms.
        MenuItem item = menu.findItem(3);
        assertEquals("Open URL", item.getTitle().toString());
        assertTrue(audio.onOptionsItemSelected(item));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Open URL", shadowOf(dialog).getTitle().toString());
        ((EditText) dialog.findViewById(R.id.edt_url)).setText(url);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the OK click posted, so any start intent or toast is in place when the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        return audio;
    }

    /** Opens the URL from the Audio tab in system decoder mode and opens the screen it starts. */
    private StreamingVideoMediaPlayer openUrl(String url) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefKeyCodecOption", false).commit();
        // getNextStartedActivity removes and returns the next started intent, or null if none was
        // started.
        Intent started = shadowOf(typeUrl(url)).getNextStartedActivity();
        assertEquals(StreamingVideoMediaPlayer.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(StreamingVideoMediaPlayer.class, started).setup().get();
    }

    @Test
    public void urlFromOpenUrlDialogStreamsWithLoadingPausePlaySeekAndEnd() throws Exception {
        File stream = wav(new File(mediaDir(), "stream/s.wav"), LENGTH / 1000, 8000, 440, "S", null, null, null);
        String url = Uri.fromFile(stream).toString();
        // Gives the URL a 500 ms preparation delay, so the loading dialog is up until advance(500)
        // finishes preparing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(LENGTH, 500));
        StreamingVideoMediaPlayer svmp = openUrl(url);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(svmp.loading && loading instanceof ProgressDialog && loading.isShowing());
        advance(500);
        waitFor("playing", 10000, () -> svmp.playing && svmp.mediaPlayer.isPlaying());
        assertFalse(loading.isShowing());
        waitFor("elapsed time", 10000, () -> svmp.seekBar.getProgress() >= 1000
                && !svmp.elapsedTimeText.getText().toString().equals("00:00"));

        // Pause and resume act at once here, with no wait needed between click and check.
        svmp.playPauseButton.performClick();
        assertFalse(svmp.mediaPlayer.isPlaying());
        svmp.playPauseButton.performClick();
        assertTrue(svmp.mediaPlayer.isPlaying());
        SeekBar bar = svmp.seekBar;
        // Sets progress to 10000 and then reports the end of a drag, which the player turns into a
        // seek.
        bar.setProgress(LENGTH / 2);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(svmp.mediaPlayer.getCurrentPosition() >= LENGTH / 2);

        // Runs the remaining 10 s, which reaches the end of the stream; m_iIsPlayed then reads -1.
        advance(LENGTH / 2);
        assertEquals(-1, StreamingVideoMediaPlayer.trackInfo.m_iIsPlayed);
        waitFor("updater ended", 5000, () -> svmp.stopped && svmp.seekBar.getProgress() == 0);
    }

    @Test
    public void unplayableUrlShowsDialogWhoseOkStops() throws Exception {
        String url = Uri.fromFile(new File(mediaDir(), "missing.wav")).toString();
        // setDataSource throws this IOException for the URL, so preparation fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("no such file"));
        StreamingVideoMediaPlayer svmp = openUrl(url);
        waitFor("loading ended", 5000, () -> !svmp.loading && !ShadowDialog.getLatestDialog().isShowing());
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The latest dialog, checked above as closed, is not the error dialog, so the error is
        // taken from the one shown just before it.
        AlertDialog error = (AlertDialog) shown.get(shown.size() - 2);
        assertTrue(error.isShowing() && shadowOf(error).getMessage().toString().startsWith("Cannot play " + url));
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, StreamingVideoMediaPlayer.trackInfo.m_iIsPlayed);
        assertFalse(svmp.playing);
    }

    @Test
    public void openUrlRefusesEmptyTextAndTheEngineDecoderMode() {
        // Text of a single blank counts as empty: no screen starts and a toast asks for text.
        assertNull(shadowOf(typeUrl(" ")).getNextStartedActivity());
        assertEquals("Please enter valid text.", ShadowToast.getTextOfLatestToast());
        // Unlike openUrl, this does not set prefKeyCodecOption to false, so the dialog refuses the
        // URL with a toast asking for system mode.
        assertNull(shadowOf(typeUrl("http://localhost/s.wav")).getNextStartedActivity());
        assertEquals("Please select decoding mode to system mode from preferences", ShadowToast.getTextOfLatestToast());
    }
}
