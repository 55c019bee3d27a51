package com.pellatia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.pellatia.library.AudioService;
import com.pellatia.utils.CCommandFramework;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Shared ground of the app tests: plays Android's part for AudioService (creates it when the app
 * starts it and hands its own binder to bindService), runs the main looper while background tasks
 * work, writes WAV files into the media folder, and ends the native engine after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected ServiceController<AudioService> service;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void endEngine() {
        // Runs after every test, including tests that never created the service.
        if (service != null) {
            service.destroy();
        }
        CCommandFramework cf = new CCommandFramework();
        // Poll updates are ended before the engine itself.
        cf.Pellatia_Command_TerminatePollUpdates();
        cf.Pellatia_Command_Terminate();
    }

    /** Creates AudioService for each start the app asked for, as Android would. */
    protected void pumpServices() {
        Intent intent;
        // Each call removes one intent, so the loop drains every start queued since the last pump.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Starts of other services are dropped.
            if (!AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            // Only one service exists per test. Later intents go to that same instance.
            if (service == null) {
                service = Robolectric.buildService(AudioService.class, intent).create();
                // Lets the app's bindService connect to this instance's binder.
                shadowOf(app).setComponentNameAndServiceForBindService(
                        new ComponentName(app, AudioService.class), service.get().onBind(intent));
            }
            // Robolectric lists bindService's intents (the app's carry its messenger) with the
            // started ones; Android starts nothing for a bind.
            if (!intent.hasExtra("MessengerObj")) {
                service.get().onStartCommand(intent, 0, 1);
            }
        }
    }

    /**
     * Runs the main looper and the services until the condition holds; the looper's clock moves
     * on with the real one, so delayed messages and frames come due.
     */
    protected void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        // The deadline is wall-clock time, because the looper's clock is moved by hand.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            pumpServices();
            // Each pass moves the looper 10 ms on. The sleep below gives background threads real
            // time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The condition is checked only after a pump, so posted work always runs at least
            // once.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the main looper and the services for a while. */
    protected void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The extra second keeps the timeout from firing before the time condition can hold.
        waitFor("time", ms + 1000, () -> System.currentTimeMillis() >= end);
    }

    protected static File mediaDir() {
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        return dir;
    }

    /**
     * Writes a 16-bit mono WAV of a sine tone with a LIST/INFO chunk; null tags are left out.
     */
    public static File wav(File file, double seconds, int rate, double toneHz, String title,
            String artist, String album, String genre) throws IOException {
        // The sample count is truncated: 3 s at 8000 Hz gives 24000 samples.
        int samples = (int) (seconds * rate);
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        info.write("INFO".getBytes(StandardCharsets.US_ASCII));
        String[][] tags = { { "INAM", title }, { "IART", artist }, { "IPRD", album }, { "IGNR", genre } };
        for (String[] tag : tags) {
            if (tag[1] != null) {
                // Tag text carries its NUL terminator in the size. An odd-sized chunk gets one
                // uncounted pad byte, so chunks stay even: "Art" is 4 bytes with no pad.
                byte[] text = (tag[1] + "\0").getBytes(StandardCharsets.UTF_8);
                info.write(tag[0].getBytes(StandardCharsets.US_ASCII));
                le(info, text.length, 4);
                info.write(text);
                if (text.length % 2 == 1) {
                    info.write(0);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        // The RIFF size counts everything after this field: "WAVE" 4, fmt chunk 24, LIST header 8,
        // the info bytes, data header 8, then 2 bytes per sample.
        le(out, 4 + 24 + 8 + info.size() + 8 + samples * 2, 4);
        out.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        le(out, 16, 4);
        // PCM, 1 channel, byte rate rate * 2 and block align 2, all from 16-bit mono.
        le(out, 1, 2);
        le(out, 1, 2);
        le(out, rate, 4);
        le(out, rate * 2, 4);
        le(out, 2, 2);
        le(out, 16, 2);
        out.write("LIST".getBytes(StandardCharsets.US_ASCII));
        le(out, info.size(), 4);
        info.writeTo(out);
        out.write("data".getBytes(StandardCharsets.US_ASCII));
        le(out, samples * 2, 4);
        for (int i = 0; i < samples; i++) {
            // Amplitude 12000 stays inside 16 bits. le keeps the low two bytes, so negative
            // samples come out in two's complement.
            le(out, (int) (12000 * Math.sin(2 * Math.PI * toneHz * i / rate)), 2);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream f = new FileOutputStream(file)) {
            out.writeTo(f);
        }
        return file;
    }

    /**
     * Little-endian: 16 over 4 bytes is written as 10 00 00 00 in hex.
     */
    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((value >> (8 * i)) & 0xff);
        }
    }
}
