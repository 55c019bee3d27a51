/*
 * Tests playback in the engine through AudioService. startPlayer() starts the service and the
 * engine threads and registers a Messenger client whose handler records each relayed event as
 * {msg, value}. It then makes All Tracks the active list. next() works through events with the
 * seen cursor, so a test can wait for a start event (3) and then the following end event (2) in
 * order. elapsed() picks the elapsed-time events (1) out of a range. Other tests check the PCM
 * written to ShadowAudioTrack, the spectrum view and the equaliser graph, which needs no service.
 */
package com.pellatia.utils;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.pellatia.AppTestBase;
import com.pellatia.library.AudioService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioTrack;

/** Playback in the engine, driven through AudioService as the player drives it. */
public class EnginePlaybackTest extends AppTestBase {
    /**
     * Indexed by an event's msg value: the bundle key that holds its value. Events whose msg is
     * past the end of this array are not recorded.
     */
    private static final String[] KEYS = { "ErrorCode", "elapseTime", "nextTrackId", "lptTrackId" };
    private CCommandFramework cf;
    /** {msg, value} of each engine event the service relays to its bound client */
    private final List<int[]> events = new ArrayList<>();
    /**
     * Index of the next event next() will examine; next() has already consumed everything before
     * it.
     */
    private int seen;
    /**
     * Set when the service answers the hello with what 4.
     */
    private boolean registered;

    /** Starts the service and the engine as PlayerUI's LoadTask does, binds a client, makes list 0 active. */
    private int[] startPlayer() throws Exception {
        app.startService(new Intent(app, AudioService.class).putExtra("ValidStart", true));
        waitFor("service", 10000, AudioService::isServiceRunning);
        cf = AudioService.initFramework(app);
        AudioService.rescanLibrary(Robolectric.buildActivity(Activity.class).get());
        cf.Pellatia_Command_Checkdeletedtrack();
        AudioService.startNativeThreads();
        // A what 1 message that carries replyTo registers this handler as the service's client.
        Message hello = Message.obtain(null, 1);
        hello.replyTo = new Messenger(new Handler(Looper.getMainLooper(), m -> {
            int msg = m.getData().getInt("msg");
            // Only what 0 messages carry engine events; each one is stored with the value read
            // under its msg's key.
            if (m.what == 4) registered = true;
            else if (m.what == 0 && msg < KEYS.length) events.add(new int[] { msg, m.getData().getInt(KEYS[msg]) });
            return true;
        }));
        AudioService.getMessenger().send(hello);
        waitFor("client registered", 5000, () -> registered);
        cf.Pellatia_Command_SetDecodingMode(100);
        int[] ids = new int[cf.Pellatia_Command_GetTrackCount(0, "All Tracks")];
        cf.Pellatia_Command_GetTrackList(0, "All Tracks", 0, ids.length, ids, new int[ids.length]);
        // Returns 0 when All Tracks becomes active, starting from index 0.
        assertEquals(0, cf.Pellatia_Command_SetActivePlayList(0, "All Tracks", 0));
        return ids;
    }

    /** Waits for the next relayed event of this kind and returns its value. */
    private int next(int msg) {
        // Skips events of other kinds, leaving seen on the first match, and waits for up to 8 s.
        waitFor("event " + msg, 8000, () -> {
            while (seen < events.size() && events.get(seen)[0] != msg) seen++;
            return seen < events.size();
        });
        // Moves past the match, so the same event is never returned twice.
        return events.get(seen++)[1];
    }

    private List<Integer> elapsed(int from, int to) {
        List<Integer> l = new ArrayList<>();
        for (int[] e : events.subList(from, to)) if (e[0] == 1) l.add(e[1]);
        return l;
    }

    private CTrackInfo info(int id) {
        CTrackInfo ti = new CTrackInfo();
        cf.Pellatia_Command_GetTrackInfo(id, ti);
        return ti;
    }

    @Test
    public void aTrackPlaysToTheAudioTrackAndTheListStepsOnToItsEnd() throws Exception {
        wav(new File(mediaDir(), "a.wav"), 3, 8000, 440, "A", null, null, null);
        wav(new File(mediaDir(), "b.wav"), 1, 8000, 440, "B", null, null, null);
        long[] written = new long[4];   // bytes, peak sample, rate, channels
        ShadowAudioTrack.OnAudioDataWrittenListener pcm = (track, data, format) -> {
            synchronized (written) {
                written[0] += data.length;
                written[2] = format.getSampleRate();
                written[3] = format.getChannelCount();
                // Reads little-endian 16-bit samples: the low byte is masked and the high byte
                // shifted in. For example, bytes 0xE0, 0x2E give 12000, and the cast to short
                // keeps negative samples negative before abs.
                for (int i = 0; i + 1 < data.length; i += 2) {
                    written[1] = Math.max(written[1], Math.abs((short) ((data[i] & 255) | data[i + 1] << 8)));
                }
            }
        };
        ShadowAudioTrack.addAudioDataListener(pcm);
        try {
            int[] ids = startPlayer();
            // Integer.MIN_VALUE sets only the sign bit, which the end-of-list events below OR onto
            // the track id.
            int a = ids[0], b = ids[1], stopped = Integer.MIN_VALUE;
            assertEquals(0, cf.Pellatia_Command_Play(a));
            // Event 3 carries the id of the track that started.
            assertEquals(a, next(3));
            // Marks where A's elapsed-time events begin, so elapsed() sees only those.
            int from = seen;
            // the end of A announces B; the Java side then steps on with ChangeTrack(1, 0) as PlayerUI does
            assertEquals(b, next(2));
            List<Integer> times = elapsed(from, seen);
            // At least two elapsed times, strictly rising at first, and none past A's 3000 ms.
            assertTrue(times.toString(), times.size() >= 2 && times.get(0) > 0 && times.get(1) > times.get(0)
                    && times.get(times.size() - 1) <= 3000);
            assertEquals(b, cf.Pellatia_Command_ChangeTrack(1, 0));
            assertEquals(b, next(3));
            // At the end of B, the last track, the next-track event carries b with the sign bit
            // set.
            assertEquals(b | stopped, next(2));
            // Stepping on at the end returns the same flagged id, and a start event with that
            // value follows.
            assertEquals(b | stopped, cf.Pellatia_Command_ChangeTrack(1, 0));
            assertEquals(b | stopped, next(3));
            assertEquals(-1, info(b).m_iIsPlayed);
            synchronized (written) {
                // 4 s of 48 kHz 16-bit stereo, give or take; the tone's amplitude 12000 survives the trip
                assertTrue(written[0] + " bytes", written[0] > 3 * 48000 * 4 && written[0] < 6 * 48000 * 4);
                assertTrue("peak " + written[1], written[1] > 11500 && written[1] < 12100);
                assertEquals("48000 Hz x 2", written[2] + " Hz x " + written[3]);
            }
        } finally {
            // The listener is removed in finally so it is not left registered after this test.
            ShadowAudioTrack.removeAudioDataListener(pcm);
        }
    }

    @Test
    public void pauseHoldsThePositionAndPlayFromMovesIt() throws Exception {
        wav(new File(mediaDir(), "a.wav"), 4, 8000, 440, "A", null, null, null);
        int a = startPlayer()[0];
        cf.Pellatia_Command_Play(a);
        // Waits for the start and the first elapsed-time event, so the held position is past the
        // start.
        next(3);
        next(1);
        cf.Pellatia_Command_Pause();
        // from = events.size() limits the check below to events that arrive after the pause.
        int held = info(a).m_iElapsedTime, from = events.size();
        assertEquals(0, info(a).m_iIsPlayed);
        run(1500);
        assertEquals(held, info(a).m_iElapsedTime);
        // No elapsed-time event after the pause goes past the held position.
        for (int t : elapsed(from, events.size())) assertTrue(t <= held);
        // PlayFrom moves the position to 3000 ms without starting playback: m_iIsPlayed stays 0.
        cf.Pellatia_Command_PlayFrom(3000);
        assertEquals(3000, info(a).m_iElapsedTime);
        assertEquals(0, info(a).m_iIsPlayed);
        cf.Pellatia_Command_Play(a);
        assertEquals(1, info(a).m_iIsPlayed);
        from = seen;
        // A is the only track, so its end carries the sign bit; every elapsed time after the
        // restart is at least 3000.
        assertEquals(a | Integer.MIN_VALUE, next(2));
        for (int t : elapsed(from, seen)) assertTrue(t >= 3000);
    }

    private static int peakBand(int[] levels) {
        int best = 0;
        // Index of the loudest band; on a tie the lower index wins.
        for (int i = 1; i < levels.length; i++) if (levels[i] > levels[best]) best = i;
        return best;
    }

    /** The engine's 25 bands are centred log-spaced from 40 Hz to 16 kHz. */
    private static int band(double hz) {
        // 24 steps span the ratio 400 (16000 / 40). For example, 300 Hz gives 24 * ln 7.5 / ln 400
        // ≈ 8.07, so band 8, and 2000 Hz gives 24 * ln 50 / ln 400 ≈ 15.67, so band 16.
        return (int) Math.round(24 * Math.log(hz / 40) / Math.log(400));
    }

    @Test
    public void theSpectrumOfAToneRisesInTheBandOfItsFrequency() throws Exception {
        wav(new File(mediaDir(), "a.wav"), 3, 8000, 300, "A", null, null, null);
        wav(new File(mediaDir(), "b.wav"), 3, 8000, 2000, "B", null, null, null);
        int[] ids = startPlayer();
        SpectrumView view = new SpectrumView(app);
        int[] out = new int[25];
        // Returns 1 while nothing plays, and again once analysis is switched off below.
        assertEquals(1, cf.Pellatia_Command_GetSpectrumData(out, new int[1]));   // nothing plays
        cf.Pellatia_Command_SetSA(1);
        view.setShowSpectrum(true);
        try {
            cf.Pellatia_Command_Play(ids[0]);
            // The tone's band must be both the loudest and above 30.
            waitFor("300 Hz band", 5000, () -> peakBand(view.barLevels) == band(300) && view.barLevels[band(300)] > 30);
            // Steps on to the 2 kHz track.
            cf.Pellatia_Command_ChangeTrack(1, 1);
            waitFor("2 kHz band", 5000, () -> peakBand(view.barLevels) == band(2000) && view.barLevels[band(2000)] > 30);
            assertTrue(band(300) < band(2000));
            cf.Pellatia_Command_SetSA(0);
            assertEquals(1, cf.Pellatia_Command_GetSpectrumData(out, new int[1]));
        } finally {
            view.setShowSpectrum(false);
            // Waits for the view's task to end after showing is switched off.
            waitFor("spectrum task ends", 5000, () -> !view.taskRunning);
        }
    }

    @Test
    public void theEqualiserGraphIsFlatUntilABandRises() {
        GraphView graph = new GraphView(app);
        // Nine band gains, all 0 dB.
        byte[] bands = new byte[9];
        graph.startAnalysis(bands, 4);
        waitFor("graph", 5000, () -> !graph.busy);
        // With every gain at 0, every magnitude is 0.
        for (int m : graph.magnitudes) assertEquals(0, m);
        bands[4] = 6;   // +6 dB at 800 Hz, the middle grid line
        graph.startAnalysis(bands, 4);
        waitFor("graph", 5000, () -> !graph.busy);
        int peak = 0;
        for (int i = 0; i < 1024; i++) if (graph.magnitudes[i] > graph.magnitudes[peak]) peak = i;
        // The peak of the 1024 points must lie within 8 of the middle point, 512.
        assertTrue("peak at " + peak, Math.abs(peak - 512) <= 8);
        // The scale here is 16 per dB, so +6 dB gives about 96, with 4 of slack.
        assertEquals(6 * 16, graph.magnitudes[peak], 4);
        // Both ends of the curve stay within 8 of flat.
        assertTrue(Math.abs(graph.magnitudes[0]) < 8 && Math.abs(graph.magnitudes[1023]) < 8);
        graph.startAnalysis(bands, 0);   // equaliser off
        waitFor("graph", 5000, () -> !graph.busy);
        for (int m : graph.magnitudes) assertEquals(0, m);
    }
}
