package com.pellatia.playerui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pellatia.AppTestBase;
import com.pellatia.library.AudioService;
import com.pellatia.library.PreferencesUI;
import com.pellatia.utils.CCommandFramework;
import com.pellatia.utils.CTrackInfo;
import com.pellatia.wp.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** OpenWith, the Wav player: each job from a VIEW intent as Android delivers it, and its gate. */
public class OpenWithTest extends AppTestBase {
    private ActivityController<OpenWith> controller;
    private final Tap tap = new Tap();

    @Before
    public void freshDevice() {
        // External storage reads as mounted in every test, so media files can be written and read.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // As in a fresh process: AudioService's static framework may survive an earlier test
        // that ended the engine, and then it skips Init, which restarts the engine's event queue.
        new CCommandFramework().Pellatia_Command_Init();
    }

    @After
    public void closeOpenWith() {
        // The listener list is static and would otherwise keep measuring in later tests.
        ShadowAudioTrack.removeAudioDataListener(tap);
        // A test may already have destroyed the activity; destroying it twice fails.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // The service handles what onPause sent it before the base destroys it.
        shadowOf(Looper.getMainLooper()).idle();
        // licenseOk is static, so a passed gate would leak into the next test.
        OpenWith.licenseOk = false;
    }

    private static Intent view(Uri uri) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "audio/*");
    }

    private OpenWith start(Intent intent) {
        controller = Robolectric.buildActivity(OpenWith.class, intent).setup();
        return controller.get();
    }

    private void startService() {
        app.startService(new Intent(app, AudioService.class).putExtra("ValidStart", true));
        waitFor("service", 10000, AudioService::isServiceRunning);
    }

    /** Plays Android's part when the app stops AudioService: the service ends. */
    private void endStoppedService() {
        waitFor("stop request", 20000, () -> shadowOf(app).getNextStoppedService() != null);
        // Robolectric records the stop but does not end the service itself.
        service.destroy();
        service = null;
    }

    /** Waits without running the main looper, so the licence stand-in's queued answer stays queued. */
    private static void poll(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Opens the intent behind the gate, as a passed check leaves it: the service runs already,
     * licenseOk is set and the LVL check is answered allow() (the stand-in's refusal is dropped).
     */
    private OpenWith openBehindGate(Intent intent) throws InterruptedException {
        startService();
        OpenWith ow = start(intent);
        // Set after start, so the gate's own checks have already run with the flag false.
        OpenWith.licenseOk = true;
        poll("licence check", () -> ow.licenseCheckerCallback != null);
        ow.licenseCheckerCallback.allow();
        // lastPlayMode leaving both 2 and 0 marks the end of the scan that follows allow().
        poll("scan", () -> ow.lastPlayMode != 2 && ow.lastPlayMode != 0);
        ow.licenseChecker.onDestroy();
        return ow;
    }

    private OpenWith openPlaying(Intent intent) throws InterruptedException {
        OpenWith ow = openBehindGate(intent);
        waitFor("playing", 20000, () -> ow.wasResumed && engineTrack(ow).m_iIsPlayed == 1);
        return ow;
    }

    private OpenWith openPlaying(File f) throws InterruptedException {
        return openPlaying(view(Uri.fromFile(f)));
    }

    /** The engine's own view of the track OpenWith shows. */
    private static CTrackInfo engineTrack(OpenWith ow) {
        CTrackInfo t = new CTrackInfo();
        // A value the engine never sets; without it an unfilled struct would read 0, which the
        // tests take as paused.
        t.m_iIsPlayed = -9;
        ow.commandFramework.Pellatia_Command_GetTrackInfo(ow.trackInfo.m_iTrackId, t);
        return t;
    }

    private static String text(OpenWith ow, int id) {
        return ((TextView) ow.findViewById(id)).getText().toString();
    }

    /** Clicks a dialog button; the dialog calls its listener from the main looper. */
    private static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    private static int icon(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /** A 10 s 440 Hz tone at 1/16 of the base's level (peak 750), so 16x still does not clip. */
    private static File quietTone() throws IOException {
        File f = wav(new File(mediaDir(), "tone.wav"), 10.0, 8000, 440, "Tone", null, null, null);
        byte[] b = Files.readAllBytes(f.toPath());
        // Only the last 160000 bytes are scaled: 10 s x 8000 samples x 2 bytes. This takes them as
        // mono 16-bit sample data at the file's end, and the header before them stays unchanged.
        for (int i = b.length - 2 * 80000; i < b.length; i += 2) {
            // The short cast rebuilds the signed little-endian sample; the sign-extended high byte
            // is cut back to 16 bits. Division truncates toward zero, so a peak of 12000 becomes
            // 750.
            int v = (short) ((b[i] & 0xff) | (b[i + 1] << 8)) / 16;
            b[i] = (byte) v;
            b[i + 1] = (byte) (v >> 8);
        }
        Files.write(f.toPath(), b);
        return f;
    }

    /** What the engine writes to the AudioTrack: peak level and tone frequency (left channel). */
    static final class Tap implements ShadowAudioTrack.OnAudioDataWrittenListener {
        volatile int writes, peak, crossings, frames;
        private int lastSign;

        @Override
        public synchronized void onAudioDataWritten(AudioTrack track, byte[] audio, AudioFormat format) {
            // Each frame is 4 bytes, 16-bit stereo; only the first 2 bytes, the left channel, are
            // read.
            for (int i = 0; i + 3 < audio.length; i += 4) {
                int v = (short) ((audio[i] & 0xff) | (audio[i + 1] << 8));
                peak = Math.max(peak, Math.abs(v));
                int sign = Integer.signum(v);
                // lastSign survives between writes, so a sign change that falls on a buffer
                // boundary is still counted; zero samples never count as a change.
                if (sign != 0 && sign != lastSign) {
                    crossings++;
                    lastSign = sign;
                }
                frames++;
            }
            writes++;
        }

        synchronized void reset() {
            // writes is left running because measure() takes it as its baseline.
            peak = crossings = frames = 0;
        }

        double hz() {
            // Each cycle crosses zero twice, and frames are taken at 48000 per second. Example:
            // 0.5 s of a 440 Hz tone gives 24000 frames and 440 crossings, and 440 / 2 / 0.5 = 440
            // Hz.
            return crossings / 2.0 / (frames / 48000.0);
        }
    }

    /** Lets a change reach the output, then measures half a second of it. */
    private void measure() {
        int w = tap.writes;
        // Buffers queued before the change still carry the old level or speed; three further
        // writes push them out before measuring.
        waitFor("output", 20000, () -> tap.writes >= w + 3);
        tap.reset();
        // 24000 frames at 48000 Hz is half a second.
        waitFor("output", 20000, () -> tap.frames >= 24000);
    }

    // Job 1: a file: URI opens the player with the file's name and length, also when the library
    // holds other tracks; play/pause, media keys, seek bar and elapsed time reach the engine.
    @Test
    public void opensWavFileAndPlaysPausesSeeks() throws Exception {
        wav(new File(mediaDir(), "music/aaa.wav"), 2.0, 8000, 440, "Aaa", "Art", "Alb", "Gen");
        File f = wav(new File(mediaDir(), "inbox/zed song.wav"), 6.0, 8000, 440, "Zed", null, null, null);
        startService();
        // Fills the library with aaa.wav first, so the opened file is not the only track.
        AudioService.initFramework(app).Pellatia_Command_ScanDrive();
        OpenWith ow = openPlaying(f);
        assertEquals("zed song.wav", text(ow, R.id.track_name));
        assertEquals("Zed", ow.trackInfo.m_sTitle);
        assertEquals("00:06", text(ow, R.id.totaltime));
        waitFor("elapsed", 10000, () -> !text(ow, R.id.elapsedtime).equals("00:00"));

        ow.findViewById(R.id.track_play).performClick();
        assertEquals(0, engineTrack(ow).m_iIsPlayed);
        // 85 is KEYCODE_MEDIA_PLAY_PAUSE and 79 is KEYCODE_HEADSETHOOK; each toggles play and
        // pause.
        ow.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 85));
        assertEquals(1, engineTrack(ow).m_iIsPlayed);
        ow.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 79));
        assertEquals(0, engineTrack(ow).m_iIsPlayed);

        SeekBar bar = ow.findViewById(R.id.puib_sb_progress);
        // Touches 75% of the track between the paddings. Of the 6 s file that is 4500 ms, shown as
        // "00:04".
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.75f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        assertEquals(4500, bar.getProgress(), 300);
        // The engine's elapsed time must follow the bar to within 2 ms.
        assertEquals(bar.getProgress(), engineTrack(ow).m_iElapsedTime, 2);
        assertEquals("00:04", text(ow, R.id.elapsedtime));
    }

    // Job 1: a content: URI is copied to a local file first, which then plays.
    @Test
    public void opensContentUriThroughLocalCopy() throws Exception {
        File f = wav(new File(app.getCacheDir(), "mail.wav"), 3.0, 8000, 440, "Mail", null, null, null);
        Uri uri = Uri.parse("content://mail.attachments/42");
        // Stands in for the provider's stream, so the copy can be compared byte for byte with
        // mail.wav.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(f);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        OpenWith ow = openPlaying(view(uri));
        // A content: URI gives no file name, so the copy has a fixed name in the app folder.
        File copy = new File(mediaDir(), "PellatiaWavePlayer/voice_attachment");
        assertEquals(copy.getAbsolutePath(), OpenWith.currentTrackPath);
        assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(copy.toPath()));
        assertEquals("voice_attachment", text(ow, R.id.track_name));
        assertEquals("00:03", text(ow, R.id.totaltime));
    }

    // Job 1: a content: URI whose item is gone shows the storage path error.
    @Test
    public void contentUriThatCannotBeOpenedShowsThePathError() {
        Robolectric.buildContentProvider(GoneAttachments.class).create("mail.attachments");
        OpenWith ow = start(view(Uri.parse("content://mail.attachments/43")));
        assertEquals("Internal Storage Path dose not exist", message(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(ow.isFinishing());
    }

    /** A mail app's provider whose attachments were deleted: it opens no files. */
    public static class GoneAttachments extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return "audio/wav"; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    // Job 1: a .wav the engine cannot read stops the service and shows the format error.
    @Test
    public void unreadableWavShowsFormatError() throws Exception {
        File f = new File(mediaDir(), "broken.wav");
        Files.write(f.toPath(), "not a wave file".getBytes());
        OpenWith ow = openBehindGate(view(Uri.fromFile(f)));
        endStoppedService();
        waitFor("format error", 20000, () -> dialog() != null && message(dialog()).equals("File Format Not Supported"));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(ow.isFinishing());
    }

    // Job 2: each press steps the gain 1x, 2x, 4x, 8x, 16x and back to 1x: icon and output level.
    @Test
    public void amplifyStepsGain() throws Exception {
        OpenWith ow = openPlaying(quietTone());
        ShadowAudioTrack.addAudioDataListener(tap);
        ImageView amp = ow.findViewById(R.id.track_amplify);
        // The list starts at 2x because the first press leaves 1x; after 16x it wraps to 1x.
        int[] icons = { R.drawable.amplify_2x, R.drawable.amplify_4x, R.drawable.amplify_8x,
                R.drawable.amplify_16x, R.drawable.amplify_1x };
        int[] gains = { 2, 4, 8, 16, 1 };
        assertEquals(R.drawable.amplify_1x, icon(amp));
        measure();
        assertEquals(750, tap.peak, 40);
        for (int i = 0; i < gains.length; i++) {
            amp.performClick();
            assertEquals(icons[i], icon(amp));
            measure();
            // 16 x 750 = 12000 stays below 32767, so the peak grows in step with the gain; the
            // tolerance grows with it.
            assertEquals(750 * gains[i], tap.peak, 40 * gains[i]);
        }
    }

    // Job 3: the speed menu sets the playback speed: the 440 Hz tone plays at 220 Hz, then 880 Hz.
    @Test
    public void speedMenuSetsPlaybackSpeed() throws Exception {
        OpenWith ow = openPlaying(quietTone());
        ShadowAudioTrack.addAudioDataListener(tap);
        ImageView speed = ow.findViewById(R.id.track_vsp);
        speed.performClick();
        // Item 0 is 0.5x speed: 440 Hz x 0.5 = 220 Hz.
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(R.drawable.speed_05, icon(speed));
        measure();
        assertEquals(220, tap.hz(), 15);
        speed.performClick();
        // Item 6 is 2x speed: 440 Hz x 2 = 880 Hz. The tolerance is wider because the count of
        // crossings doubles.
        shadowOf(dialog()).clickOnItem(6);
        assertEquals(R.drawable.speed_2, icon(speed));
        measure();
        assertEquals(880, tap.hz(), 40);
    }

    // Job 4: the file is copied to the app folder; a second save finds it there.
    @Test
    public void saveCopiesFileOnce() throws Exception {
        File f = wav(new File(mediaDir(), "in/keep.wav"), 2.0, 8000, 440, "Keep", null, null, null);
        OpenWith ow = openPlaying(f);
        File copy = new File(mediaDir(), "PellatiaWavePlayer/keep.wav");
        ow.findViewById(R.id.track_save).performClick();
        waitFor("saved", 10000, () -> ShadowToast.shownToastCount() > 0);
        // Toasts accumulate, so each save waits for the count to rise and then reads the latest
        // one.
        assertEquals("File saved at:" + copy.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(copy.toPath()));
        ow.findViewById(R.id.track_save).performClick();
        waitFor("second save", 10000, () -> ShadowToast.shownToastCount() > 1);
        assertEquals("File already available at:" + copy.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
    }

    // Job 6: the settings button opens PreferencesUI.
    @Test
    public void settingsButtonOpensPreferences() throws Exception {
        OpenWith ow = openPlaying(wav(new File(mediaDir(), "a.wav"), 2.0, 8000, 440, "A", null, null, null));
        ow.findViewById(R.id.ui_prefernce).performClick();
        Intent next = shadowOf(ow).getNextStartedActivity();
        assertEquals(PreferencesUI.class.getName(), next.getComponent().getClassName());
    }

    // Job 5, the gate: the launcher with no file and no service only explains how to open a file.
    @Test
    public void launcherWithoutFileShowsDirectOpenDialog() {
        OpenWith ow = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(app.getString(R.string.strDirectOpenMessage), message(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(ow.isFinishing());
    }

    // The gate: a file with no running service asks PSec_InitTry; trial over -> Buy opens the market.
    @Test
    public void trialOverShowsExpiredDialogAndBuyOpensMarket() throws Exception {
        File f = wav(new File(mediaDir(), "a.wav"), 2.0, 8000, 440, "A", null, null, null);
        OpenWith ow = start(view(Uri.fromFile(f)));
        AlertDialog d = dialog();
        assertEquals(app.getString(R.string.strTrialExpiredMessage), message(d));
        assertEquals("Quit", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The player layout is never set while the gate stands.
        assertNull(ow.findViewById(R.id.track_play));
        click(d, DialogInterface.BUTTON_POSITIVE);
        Intent market = shadowOf(ow).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.pellatia.wpUnlockerNew", market.getDataString());
        assertTrue(ow.isFinishing());
    }

    // The gate: behind a running service the LVL check runs; its refusal shows "License check failed".
    @Test
    public void licenceRefusedShowsLicenceDialog() throws Exception {
        File f = wav(new File(mediaDir(), "a.wav"), 2.0, 8000, 440, "A", null, null, null);
        startService();
        OpenWith ow = start(view(Uri.fromFile(f)));
        OpenWith.licenseOk = true;
        // The refused check stops the service; it must end before the dialog appears.
        endStoppedService();
        waitFor("licence dialog", 20000, () -> dialog() != null && "License check failed".equals(
                String.valueOf(shadowOf(dialog()).getTitle())));
        assertEquals(-1, ow.lastPlayMode);
        // After a refusal the activity stays unbound and plays nothing.
        assertFalse(ow.serviceBound);
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(ow.isFinishing());
    }

    // The gate's first check: an extension not in OpenWith's list is refused before anything starts.
    @Test
    public void unsupportedExtensionIsRefused() throws Exception {
        File f = new File(mediaDir(), "notes.txt");
        Files.write(f.toPath(), "text".getBytes());
        OpenWith ow = start(view(Uri.fromFile(f)));
        assertEquals("File Format not supported", message(dialog()));
        // The extension check comes before the service is started.
        assertFalse(AudioService.isServiceRunning());
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(ow.isFinishing());
    }
}
