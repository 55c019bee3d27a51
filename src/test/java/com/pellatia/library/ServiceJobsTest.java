/*
 * Robolectric tests that drive AudioService's background work through the app's real entry points:
 * the OpenWith and PlayerUI players, PreferencesUI, the home-screen widget, and broadcasts for
 * calls, media buttons and shutdown. The tests check the engine's view through
 * AudioService.commandFramework, and the user's view through notification 1, toasts, dialogs and
 * the default shared preferences. Each test writes its media with wav() and opens a player with
 * open() or openPlaying(), which keep the newest OpenWith controller in `player`. leave() then
 * sends that player to the background. Statics that outlive a test are reset in setUpDevice.
 * closePlayer destroys whatever player is still alive, so tests may end without closing their own.
 */
package com.pellatia.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pellatia.AppTestBase;
import com.pellatia.playerui.OpenWith;
import com.pellatia.playerui.PlayerUI;
import com.pellatia.utils.CCommandFramework;
import com.pellatia.utils.CTrackInfo;
import com.pellatia.utils.FavoriteMenu;
import com.pellatia.utils.MenuItem2;
import com.pellatia.utils.PlaybackSettings;
import com.pellatia.utils.RemoteControlReceiver;
import com.pellatia.wp.R;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** AudioService's background jobs (jobs.md 6-12), each from its real start. */
public class ServiceJobsTest extends AppTestBase {
    /**
     * Holds the OpenWith controller that open() built last; leave() acts on it and closePlayer()
     * tears it down, so a test that opens a second player leaves only that newer one to be closed
     * here.
     */
    private ActivityController<OpenWith> player;

    /**
     * Runs before every test and returns the statics that OpenWith and AudioService read to a
     * first-launch state. Tests that need another start change preferences or these fields after
     * this has run.
     */
    @Before
    public void setUpDevice() throws Exception {
        // Storage must read as mounted before any activity or service starts, and none starts
        // before this method ends.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A fresh process: statics an earlier test (or its ending service) may have left.
        AudioService.commandFramework = null;
        // The engine outlives a test: it is pointed at this one's files, as LibraryTest does.
        new CCommandFramework().Pellatia_Command_SetDatabasePath(new File(app.getApplicationInfo().dataDir, "files").getPath());
        // licenseOk is a private static, so it is written through reflection; open() resets it to
        // false before each player and passLicence() sets it to true.
        field(OpenWith.class, "licenseOk").set(null, false);
        OpenWith.headsetWarningShown = false;
        OpenWith.resumeRequested = false;
        // Set to true each time, so no test starts with the value a previous test left.
        AudioService.enabledFlag = true;
    }

    /**
     * Runs pause, stop and destroy in Android's order on a player still alive after the test, and
     * skips one already destroyed by leave(). The wired-headset flag is always left off, because
     * one test plugs it in.
     */
    @After
    public void closePlayer() throws Exception {
        if (player != null && !player.get().isDestroyed()) {
            player.pause().stop().destroy();
        }
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(false);
    }

    // ---- jobs ----

    @Test
    public void leavingPlayingPlayerKeepsPlayingWithNotificationThatLeadsBack() throws Exception {
        // Alpha carries the tag title "Alpha", which is what the notification text and
        // trackInfo.m_sTitle are compared with below.
        File f = wav(new File(mediaDir(), "Music/Alpha.wav"), 30, 8000, 440, "Alpha", "Art", null, null);
        OpenWith ow = openPlaying(f);
        // The track id is kept so the engine can be asked about the track after the activity has
        // gone.
        int track = ow.trackInfo.m_iTrackId;

        // Background playback is at its default here, so leaving must keep the service playing and
        // post notification 1.
        leave();
        Notification n = notification();
        assertEquals(app.getString(R.string.app_name) + " Playing(Service)", shadowOf(n).getContentTitle().toString());
        assertEquals("Alpha", shadowOf(n).getContentText().toString());
        assertEquals(R.drawable.play, n.icon);
        assertTrue(AudioService.isServiceRunning());
        // A reading taken now and another after run(1500) must differ, which shows the engine
        // advanced with no activity in front.
        int at = elapsed(track);
        run(1500);
        assertTrue("plays on in the background", elapsed(track) > at);

        // The tap opens the player on the same, still playing, track.
        Intent back = shadowOf(n.contentIntent).getSavedIntent();
        // The saved intent of the notification's PendingIntent must aim at OpenWith, so a tap
        // returns to the same kind of player.
        assertEquals(OpenWith.class.getName(), back.getComponent().getClassName());
        // The service is already running, so open() reuses it instead of starting another.
        OpenWith again = open(back);
        waitFor("player back", 20000, () -> again.trackInfo.m_iIsPlayed == 1 && again.trackInfo.m_iTrackId == track);
        assertEquals("Alpha", again.trackInfo.m_sTitle);
        assertEquals("Alpha.wav", ((TextView) again.findViewById(R.id.track_name)).getText().toString());
        // Elapsed time still above the mark taken before leaving shows the track was not started
        // again from zero.
        assertTrue("not restarted", elapsed(track) > at);
    }

    @Test
    public void libraryPlayerLeftWithHomePlaysOnAndItsNotificationOpensThePlayingTrack() throws Exception {
        wav(new File(mediaDir(), "Music/Alpha.wav"), 30, 8000, 440, "Alpha", "Art", null, null);
        ActivityController<PlayerUI> ui = playAlphaInLibraryPlayer();
        // trackInfo is private to PlayerUI and is read by reflection. The same object is asserted
        // on after the return, so changes PlayerUI makes to it are seen.
        CTrackInfo shown = (CTrackInfo) get(ui.get(), "trackInfo");
        int track = shown.m_iTrackId;
        // At least 1500 ms played gives a nonzero position that the later 'not restarted' check
        // can compare with.
        waitFor("1.5 s played", 10000, () -> elapsed(track) >= 1500);

        // Only pause and stop, with no destroy, as Home leaves an activity, so the same controller
        // can be brought back by newIntent below.
        ui.pause().stop().saveInstanceState(new Bundle());
        run(300);
        assertEquals(app.getString(R.string.app_name) + " Playing(Service)", shadowOf(notification()).getContentTitle().toString());
        int at = elapsed(track);
        // The tap brings the library's player back to the front (CLEAR_TOP | SINGLE_TOP), as Android does.
        Intent back = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(PlayerUI.class.getName(), back.getComponent().getClassName());
        // Reusing the same controller means the assertions check the instance that was stopped,
        // not a fresh one.
        ui.newIntent(back).restart().start().resume();
        run(300);
        assertEquals(1, shown.m_iIsPlayed);
        assertEquals(track, shown.m_iTrackId);
        assertTrue("not restarted", elapsed(track) > at);
        // This controller is not `player`, so closePlayer() does not see it and the test destroys
        // it itself.
        ui.pause().stop().destroy();
    }

    @Test
    public void libraryPlayerLeftAtATrackEndShowsTheNextTrackAndItsNotificationOpensIt() throws Exception {
        // Alpha is written with 3 where Beta has 30, and the test waits for the switch to Beta
        // after Alpha's end.
        wav(new File(mediaDir(), "Music/Alpha.wav"), 3, 8000, 440, "Alpha", "Art", null, null);
        wav(new File(mediaDir(), "Music/Beta.wav"), 30, 8000, 660, "Beta", "Art", null, null);
        ActivityController<PlayerUI> ui = playAlphaInLibraryPlayer();
        ui.pause().stop().saveInstanceState(new Bundle());
        // Polls for up to 20 s until the service has moved on and reposted notification 1 with
        // Beta's title.
        waitFor("Beta in the notification", 20000, () -> notifications().getNotification(1) != null
                && "Beta".equals(String.valueOf(shadowOf(notification()).getContentText())));
        Intent back = shadowOf(notification().contentIntent).getSavedIntent();
        // The tap intent carries the same lptTrackId the service saved in preferences, and that id
        // resolves to Beta in the engine. A tap therefore opens the track now playing, not the one
        // the player was left on.
        assertEquals(prefs().getInt("lptTrackId", -1), back.getIntExtra("lptTrackId", -1));
        assertEquals("Beta", engine(back.getIntExtra("lptTrackId", -1)).m_sTitle);
        ui.pause().stop().destroy();
    }

    @Test
    public void launcherWhilePlayingInTheBackgroundOnlyExplainsAndPlaysOn() throws Exception {
        File f = wav(new File(mediaDir(), "Music/Alpha.wav"), 30, 8000, 440, "Alpha", null, null, null);
        int track = openPlaying(f).trackInfo.m_iTrackId;
        leave();
        // A launcher intent carries no file. The player must only show strDirectOpenMessage while
        // the engine keeps playing, and the positive button just finishes this activity. It is
        // built outside open(), so `player` still holds the first player.
        OpenWith again = Robolectric.buildActivity(OpenWith.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        assertEquals(app.getString(R.string.strDirectOpenMessage),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        run(300);
        assertEquals(1, engine(track).m_iIsPlayed);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(100);
        assertTrue(again.isFinishing());
    }

    @Test
    public void playerReconnectedToItsServiceShowsNoError() throws Exception {
        File f = wav(new File(mediaDir(), "Music/Alpha.wav"), 30, 8000, 440, "Alpha", null, null, null);
        OpenWith ow = openPlaying(f);
        // The service came back: it knows no client, and the player registers again.
        ServiceConnection connection = (ServiceConnection) get(ow, "serviceConnection");
        ComponentName name = new ComponentName(app, AudioService.class);
        connection.onServiceDisconnected(name);
        // Emptying clients before reconnecting makes the service know no client, as a restarted
        // one would, so the player has to register itself again through onServiceConnected.
        service.get().clients.clear();
        connection.onServiceConnected(name, service.get().onBind(new Intent(app, AudioService.class)));
        run(500);
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        // Either no dialog was ever shown or the latest one is dismissed; any error dialog still
        // showing fails here.
        assertTrue(last == null || !last.isShowing());
        assertFalse(ow.isFinishing());
        assertEquals(1, engine(ow.trackInfo.m_iTrackId).m_iIsPlayed);
    }

    @Test
    public void pausedPlayerLeftSavesTheTracksPlaceInItsList() throws Exception {
        openPlaying(wav(new File(mediaDir(), "Music/Alpha.wav"), 30, 8000, 440, "Alpha", null, null, null));
        leave();
        // A second file joins All Tracks after Alpha.
        OpenWith ow = openPlaying(wav(new File(mediaDir(), "Music/Beta.wav"), 30, 8000, 660, "Beta", null, null, null));
        assertEquals("Beta", ow.trackInfo.m_sTitle);
        // The track is playing, so this press toggles it to paused.
        ow.findViewById(R.id.track_play).performClick();
        waitFor("paused", 10000, () -> engine(ow.trackInfo.m_iTrackId).m_iIsPlayed == 0);
        leave();
        // IndexNo 1 is Beta's place in All Tracks, where Alpha sits at 0.
        assertEquals(1, prefs().getInt("IndexNo", -1));
        assertEquals(ow.trackInfo.m_iTrackId, prefs().getInt("lptTrackId", -1));
    }

    @Test
    public void leavingWithBackgroundPlaybackOffStopsTheService() throws Exception {
        File f = wav(new File(mediaDir(), "Music/Alpha.wav"), 30, 8000, 440, "Alpha", null, null, null);
        // commit() writes synchronously, so the off value is stored before the player and service
        // read it.
        prefs().edit().putBoolean("prefKeyBackground", false).commit();
        openPlaying(f);
        leave();
        // getNextStoppedService returns the intent passed to stopService, proving that leaving
        // asked AudioService to stop; no notification 1 is posted.
        Intent stop = shadowOf(app).getNextStoppedService();
        assertEquals(AudioService.class.getName(), stop.getComponent().getClassName());
        assertNull(notifications().getNotification(1));
    }

    @Test
    public void backgroundPlaybackEndsWithTheTrackAndClearsTheNotification() throws Exception {
        // Short is written with 8 where most tests use 30, so its end comes within the 20 s wait
        // below.
        File f = wav(new File(mediaDir(), "Music/Short.wav"), 8, 8000, 440, "Short", null, null, null);
        openPlaying(f);
        leave();
        assertNotNull(notifications().getNotification(1));
        // Both must hold: the service has cleared IsPlaybackOn and cancelled notification 1 once
        // the track ended.
        waitFor("end of track", 20000, () -> !prefs().getBoolean("IsPlaybackOn", true)
                && notifications().getNotification(1) == null);
        // The end of the track removes the notification but leaves the service itself running.
        assertTrue(AudioService.isServiceRunning());
    }

    @Test
    public void phoneCallPausesAndThePlayerPressesPlayAgainAfterIt() throws Exception {
        wav(new File(mediaDir(), "Music/Alpha.wav"), 30, 8000, 440, "Alpha", null, null, null);
        ActivityController<PlayerUI> ui = playAlphaInLibraryPlayer();
        CTrackInfo shown = (CTrackInfo) get(ui.get(), "trackInfo");
        int track = shown.m_iTrackId;

        // Ringing must pause the engine at once; call() already waited 200 ms for the listeners.
        call(TelephonyManager.CALL_STATE_RINGING, ui.get());
        assertEquals("the service pauses", 0, engine(track).m_iIsPlayed);
        // The call screen covers the player.
        ui.pause().stop().saveInstanceState(new Bundle());
        // Off hook then idle while the player is covered must not resume: the service alone never
        // restarts playback after a call.
        call(TelephonyManager.CALL_STATE_OFFHOOK, ui.get());
        call(TelephonyManager.CALL_STATE_IDLE, ui.get());
        run(500);
        assertEquals(0, engine(track).m_iIsPlayed);
        // Back to the player after the call: it presses play again.
        ui.restart().resume();
        waitFor("playing again", 10000, () -> engine(track).m_iIsPlayed == 1 && shown.m_iIsPlayed == 1);
        // An outgoing call (off hook straight from idle) pauses as well.
        call(TelephonyManager.CALL_STATE_OFFHOOK, ui.get());
        assertEquals(0, engine(track).m_iIsPlayed);
        ui.pause().stop().destroy();
    }

    @Test
    public void headsetOnlyPlayerWarnsAndYesPlaysOn() throws Exception {
        File f = wav(new File(mediaDir(), "Music/Alpha.wav"), 30, 8000, 440, "Alpha", null, null, null);
        // With prefSpeakerOn false and no headset plugged in, the player has to warn before
        // playing.
        prefs().edit().putBoolean("prefSpeakerOn", false).commit();
        // open() rather than openPlaying(), because playback must wait for the answer; the engine
        // is checked as not playing before it.
        OpenWith ow = open(view(f));
        AlertDialog warning = waitForWarning();
        assertEquals(0, engine(ow.trackInfo.m_iTrackId).m_iIsPlayed);
        // The positive button is the "continue playback" answer and must start both the engine and
        // the player's state.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(300);
        assertEquals(1, engine(ow.trackInfo.m_iTrackId).m_iIsPlayed);
        assertEquals(1, ow.trackInfo.m_iIsPlayed);
    }

    @Test
    public void speakerTurnedOffWhileThePlayerWasCoveredWarnsOnItsReturn() throws Exception {
        File f = wav(new File(mediaDir(), "Music/Alpha.wav"), 30, 8000, 440, "Alpha", null, null, null);
        OpenWith ow = openPlaying(f);
        // Pause alone, with no stop, stands for a covered player; the preference changes while it
        // is covered.
        player.pause();
        prefs().edit().putBoolean("prefSpeakerOn", false).commit();
        // Resuming is enough to bring up the warning once the preference has changed, and the
        // positive answer keeps the player open and playing.
        player.resume();
        waitForWarning().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(300);
        assertFalse(ow.isFinishing());
        assertEquals(1, engine(ow.trackInfo.m_iTrackId).m_iIsPlayed);
    }

    @Test
    public void headsetUnpluggedInBackgroundPausesWithNoticeAndNoStops() throws Exception {
        File f = wav(new File(mediaDir(), "Music/Alpha.wav"), 30, 8000, 440, "Alpha", null, null, null);
        prefs().edit().putBoolean("prefSpeakerOn", false).commit();
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The headset is plugged in before opening, so no warning comes at the start and playback
        // begins with the speaker off.
        am.setWiredHeadsetOn(true);
        int track = openPlaying(f).trackInfo.m_iTrackId;
        leave();
        // Unplugging while in the background must pause, switch the notification to its pause form
        // and toast, with no stop of the service.
        am.setWiredHeadsetOn(false);
        waitFor("paused", 10000, () -> engine(track).m_iIsPlayed == 0);
        Notification n = notification();
        assertEquals(app.getString(R.string.app_name) + " Pause(Service)", shadowOf(n).getContentTitle().toString());
        assertEquals("Alpha HeadSet is not connected ", shadowOf(n).getContentText().toString());
        assertEquals(R.drawable.pause, n.icon);
        assertEquals("Wired and Bluetooth Headset is not connected. playback paused.", ShadowToast.getTextOfLatestToast());

        // The notification now leads to a player that warns again. Its negative answer finishes
        // the player and sets the engine's m_iIsPlayed to -1, apart from the paused 0, with
        // IsPlaybackOn cleared.
        OpenWith back = open(shadowOf(n.contentIntent).getSavedIntent());
        AlertDialog warning = waitForWarning();
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run(300);
        assertTrue(back.isFinishing());
        assertEquals(-1, engine(track).m_iIsPlayed);
        assertFalse(prefs().getBoolean("IsPlaybackOn", true));
    }

    @Test
    public void shutdownSavesTrackAndPositionAndStopsTheService() throws Exception {
        File f = wav(new File(mediaDir(), "Music/Alpha.wav"), 30, 8000, 440, "Alpha", null, null, null);
        int track = openPlaying(f).trackInfo.m_iTrackId;
        leave();
        // 2500 ms of background play makes a saved resume time of at least 2000 ms meaningful.
        run(2500);
        shutdown();
        SharedPreferences p = prefs();
        assertFalse(p.getBoolean("IsPlaybackOn", true));
        assertTrue(p.getBoolean("LastPlayedTrackInfoPresent", false));
        assertEquals(track, p.getInt("lptTrackId", -1));
        // The last list is recorded as All Tracks with id 0, and Alpha as index 0 in it.
        assertEquals(0, p.getInt("PlayListId", -1));
        assertEquals("All Tracks", p.getString("PlayListName", null));
        assertEquals(0, p.getInt("IndexNo", -1));
        assertTrue(p.getInt("lptResumeTime", 0) >= 2000);
        assertNull(notifications().getNotification(1));
        // After shutdown() has destroyed the service, nothing is left running and no notification
        // stays.
        assertFalse(AudioService.isServiceRunning());
    }

    @Test
    public void mediaButtonTogglesBackgroundPlayback() throws Exception {
        File f = wav(new File(mediaDir(), "Music/Alpha.wav"), 30, 8000, 440, "Alpha", null, null, null);
        int track = openPlaying(f).trackInfo.m_iTrackId;
        leave();
        run(2500);
        // The first press toggles the playing track to paused, clears IsPlaybackOn and cancels
        // notification 1.
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(0, engine(track).m_iIsPlayed);
        assertFalse(prefs().getBoolean("IsPlaybackOn", true));
        assertNull(notifications().getNotification(1));
        int at = elapsed(track);
        int saved = prefs().getInt("lptResumeTime", -1);
        // The saved resume time must lie within 1500 ms below the engine's elapsed time. For
        // example, elapsed 2600 accepts saved values from 1101 to 2600.
        assertTrue("resume time saved: " + saved + " of " + at, saved > at - 1500 && saved <= at);

        // HEADSETHOOK toggles too, so this press resumes and reposts notification 1.
        mediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals(1, engine(track).m_iIsPlayed);
        assertTrue(prefs().getBoolean("IsPlaybackOn", false));
        assertEquals("Alpha", shadowOf(notification()).getContentText().toString());
        run(1200);
        // After 1200 ms the position lies between the pause point and 3000 ms past it, showing a
        // resume from where it paused rather than from zero.
        assertTrue("resumed where paused", elapsed(track) > at && elapsed(track) < at + 3000);
    }

    @Test
    public void widgetShowsLastTrackAndItsPlayButtonStartsTheServiceThenResumes() throws Exception {
        File f = wav(new File(mediaDir(), "Music/Alpha.wav"), 30, 8000, 440, "Alpha", null, null, null);
        int track = openPlaying(f).trackInfo.m_iTrackId;
        leave();
        run(2500);
        // Shutting down first leaves only preferences behind, which is what the widget has to read
        // its track from.
        shutdown();
        int resume = prefs().getInt("lptResumeTime", 0);

        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // createWidget runs the provider's update for a new widget, so the view already shows the
        // last track.
        int id = shadowOf(widgets).createWidget(PellatiaAudioWidgetProvider.class, R.layout.widget_main);
        View w = shadowOf(widgets).getViewFor(id);
        assertEquals("Alpha", ((TextView) w.findViewById(R.id.widget_title)).getText().toString());
        assertEquals(R.drawable.widget_aa, icon(w, R.id.widget_aa));
        assertEquals(R.drawable.widget_play, icon(w, R.id.widget_play));

        // Its art opens the player on the last track.
        w.findViewById(R.id.widget_aa).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerUI.class.getName(), open.getComponent().getClassName());
        assertEquals(0, open.getIntExtra("PlayListId", -1));
        assertEquals("All Tracks", open.getStringExtra("PlayListName"));
        // The art click opens PlayerUI with CallFromNotification -1, unlike the 0 of a library
        // pick and the 1 from settings.
        assertEquals(-1, open.getIntExtra("CallFromNotification", 0));

        // Play: the first press only starts the service, the second plays on where it stopped.
        w.findViewById(R.id.widget_play).performClick();
        waitFor("service", 10000, AudioService::isServiceRunning);
        assertEquals("Sample Music App is initialized, Press Play again to start playback.", ShadowToast.getTextOfLatestToast());
        assertNull(notifications().getNotification(1));
        w.findViewById(R.id.widget_play).performClick();
        waitFor("playing", 10000, () -> engine(track).m_iIsPlayed == 1);
        assertTrue(prefs().getBoolean("IsPlaybackOn", false));
        assertEquals("Alpha", shadowOf(notification()).getContentText().toString());
        // The engine must be at or past the saved time, e.g. a saved 2500 ms needs elapsed of at
        // least 2500.
        assertTrue("at the saved position", resume >= 2000 && elapsed(track) >= resume);
        assertEquals(R.drawable.widget_pause, icon(w, R.id.widget_play));
        // A third press pauses, and the play button's icon goes back from widget_pause to
        // widget_play.
        w.findViewById(R.id.widget_play).performClick();
        waitFor("paused", 10000, () -> engine(track).m_iIsPlayed == 0);
        assertEquals(R.drawable.widget_play, icon(w, R.id.widget_play));
        // Each toggle sends the whole widget, so one rebuilt from it keeps the track's title.
        shadowOf(widgets).reconstructWidgetViewAsIfPhoneWasRotated(id);
        assertEquals("Alpha", ((TextView) shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_title)).getText().toString());
    }

    @Test
    public void widgetOnAnEmptyLibrarySaysPlaylistEmptyAndOpensThePlayer() throws Exception {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int id = shadowOf(widgets).createWidget(PellatiaAudioWidgetProvider.class, R.layout.widget_main);
        View w = shadowOf(widgets).getViewFor(id);
        assertEquals("Playlist Empty", ((TextView) w.findViewById(R.id.widget_title)).getText().toString());
        // With no tracks the play button opens PlayerUI instead of starting playback.
        w.findViewById(R.id.widget_play).performClick();
        assertEquals(PlayerUI.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsFromThePlayerAndBackToItWhilePlaying() throws Exception {
        File f = wav(new File(mediaDir(), "Music/Alpha.wav"), 30, 8000, 440, "Alpha", null, null, null);
        OpenWith ow = openPlaying(f);
        // ui_prefernce is the player's settings button; its intent is captured and used to build
        // PreferencesUI below.
        ow.findViewById(R.id.ui_prefernce).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        // Settings cover the player, so it is left first, as Android would stop it.
        leave();
        PreferencesUI ui = Robolectric.buildActivity(PreferencesUI.class, settings).setup().get();
        // Every listed key must exist, so a missing or renamed preference fails with that key as
        // the message.
        for (String key : new String[] { "prefKeyCodecOption", "prefKeyBackground", "prefKeyResume",
                "prefKeyGaplessPlayback", "prefKeyCrossfadingSecond", "prefKeyShowSA", "prefSpeakerOn",
                "prefKeyOrientation", "prefKeyTheme", "prefKeyTab1", "prefKeyTab2", "prefKeyTab3", "prefKeyTab4" }) {
            assertNotNull(key, ui.findPreference(key));
        }
        // Gapless playback leaves no crossfade to set.
        CheckBoxPreference gapless = (CheckBoxPreference) ui.findPreference("prefKeyGaplessPlayback");
        Preference crossfade = ui.findPreference("prefKeyCrossfadingSecond");
        // click() goes through the list row, so the handlers run as for a real tap; gapless on
        // must disable crossfade, and off must enable it again.
        click(ui, gapless);
        assertTrue(gapless.isChecked());
        assertFalse(crossfade.isEnabled());
        click(ui, gapless);
        assertTrue(crossfade.isEnabled());

        // Back from settings must start OpenWith on the same file with CallFromNotification 1 and
        // finish the settings activity.
        ui.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(OpenWith.class.getName(), back.getComponent().getClassName());
        assertEquals(f.getPath(), back.getStringExtra("CurrentTrackPath"));
        assertEquals(1, back.getIntExtra("CallFromNotification", 0));
        assertTrue(ui.isFinishing());
    }

    @Test
    public void settingsLinks() throws Exception {
        File f = wav(new File(mediaDir(), "Music/Alpha.wav"), 30, 8000, 440, "Alpha", "Art", null, null);
        // The track-details entry reads the current track from FavoriteMenu, so it is set to
        // Alpha's id.
        FavoriteMenu.setCurrentTrackId(openPlaying(f).trackInfo.m_iTrackId);
        PreferencesUI ui = Robolectric.buildActivity(PreferencesUI.class).setup().get();
        click(ui, ui.findPreference("prefKeyVoiceInfo"));
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.menuTrackDetails), ((TextView) shadowOf(details).getCustomTitleView()).getText().toString());
        // The first row of the details list holds Alpha's title.
        assertEquals("Title:  Alpha", ((MenuItem2) details.getListView().getAdapter().getItem(0)).text.toString());
        click(ui, ui.findPreference("prefKeywhatsNew"));
        // Both links must start a market URI, one for the app's package and one for the publisher
        // search.
        assertEquals("market://details?id=" + app.getString(R.string.strEMPPkgName),
                shadowOf(app).getNextStartedActivity().getDataString());
        click(ui, ui.findPreference("prefMoreApp"));
        assertEquals("market://search?q=pub:Sample%20Studio", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void crossfadeSecondsSetInSettingsReachTheEngineAtServiceStart() throws Exception {
        // A one-element array lets the anonymous subclass record the PlaybackSettings it receives.
        PlaybackSettings[] sent = new PlaybackSettings[1];
        CCommandFramework cf = new CCommandFramework() {
            @Override
            public int Pellatia_Command_CrossFadeInfo(PlaybackSettings ps) {
                sent[0] = ps;
                return super.Pellatia_Command_CrossFadeInfo(ps);
            }
        };
        // Initialised, then placed in the static that setUpDevice nulled, before the service
        // starts.
        cf.Pellatia_Command_Init();
        AudioService.commandFramework = cf;
        PreferencesUI ui = Robolectric.buildActivity(PreferencesUI.class).setup().get();
        EditTextPreference crossfade = (EditTextPreference) ui.findPreference("prefKeyCrossfadingSecond");
        click(ui, crossfade);
        // "5" is typed and confirmed, so the preference stores 5 seconds of crossfade.
        crossfade.getEditText().setText("5");
        ((AlertDialog) crossfade.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click's handlers finish before the service is started.
        shadowOf(Looper.getMainLooper()).idle();
        app.startService(new Intent(app, AudioService.class).putExtra("ValidStart", true));
        waitFor("service", 10000, AudioService::isServiceRunning);
        // The engine must receive 5 seconds of crossfade, with gaplessPlayback 0 as gapless was
        // never switched on.
        assertEquals(5, sent[0].CrossFadeSecond);
        assertEquals(0, sent[0].gaplessPlayback);
    }

    // ---- ground ----

    private static int icon(View widget, int id) {
        // getCreatedFromResId returns the resource id the drawable was made from, so it compares
        // directly with R.drawable values.
        return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Asks the engine for a fresh copy of the track's state, independent of any player's
     * trackInfo.
     */
    private static CTrackInfo engine(int track) {
        CTrackInfo t = new CTrackInfo();
        // Preset to -9 so that a value the engine never filled in matches none of the 1, 0 or -1
        // the tests expect.
        t.m_iIsPlayed = -9;
        AudioService.commandFramework.Pellatia_Command_GetTrackInfo(track, t);
        return t;
    }

    /** The call state reaches every listener, as the telephony service tells them all. */
    private void call(int state, Object player) {
        // The service's manager and the player's private telephonyManager are both set, then 200
        // ms pass for their listeners to act.
        shadowOf((TelephonyManager) service.get().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
        shadowOf((TelephonyManager) get(player, "telephonyManager")).setCallState(state);
        run(200);
    }

    /**
     * Polls for up to 15 s for a showing dialog titled WARNING, then asserts its headset message
     * and returns it for the caller to answer.
     */
    private AlertDialog waitForWarning() {
        waitFor("headset warning", 15000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "WARNING".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Wired and Bluetooth Headset is not connected. Do you want to continue playback",
                shadowOf(d).getMessage().toString());
        return d;
    }

    /** The system powers off: ACTION_SHUTDOWN, then Android destroys the stopped service. */
    private void shutdown() {
        // Android hands a receiver registered by the service the service itself as its context
        // (Robolectric would pass the service's base context).
        Intent off = new Intent(Intent.ACTION_SHUTDOWN);
        // Only receivers whose filter has ACTION_SHUTDOWN are called, with the service as context.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction(off.getAction())) {
                w.getBroadcastReceiver().onReceive(service.get(), off);
            }
        }
        // The receiver must have made the service stop itself; destroy then plays Android's part,
        // and the controller is dropped with it.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        service = null;
    }

    /** A headset button press, as Android hands it to the registered media-button receiver. */
    private void mediaButton(int code) {
        // A real press arrives as a down and an up event, each as its own broadcast to
        // RemoteControlReceiver.
        for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .setComponent(new ComponentName(app, RemoteControlReceiver.class))
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
        }
        // 300 ms are allowed for the receiver and service to act before the caller asserts.
        run(300);
    }

    /** Taps a preference's row in the settings list. */
    private static void click(PreferencesUI ui, Preference pref) {
        // The row is found by identity with the Preference, then performItemClick runs on its view
        // and the main looper idles; if no row matches, the test fails with the key.
        ListView list = ui.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == pref) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no row for " + pref.getKey());
    }

    /** Starts PlayerUI as All Tracks' pick of Alpha does, passes its licence check, waits until it plays. */
    private ActivityController<PlayerUI> playAlphaInLibraryPlayer() throws Exception {
        // These extras copy the ones the All Tracks list sends for its first entry, Alpha at index
        // 0.
        Intent pick = new Intent(app, PlayerUI.class).putExtra("PlayListId", 0).putExtra("PlayListName", "All Tracks")
                .putExtra("IndexNo", 0).putExtra("TrackTitle", "Alpha").putExtra("CallFromNotification", 0);
        ActivityController<PlayerUI> ui = Robolectric.buildActivity(PlayerUI.class, pick).setup();
        passLibraryLicence(ui.get());
        CTrackInfo shown = (CTrackInfo) get(ui.get(), "trackInfo");
        // Waits for both playback and the player's restored flag, so callers start from a player
        // that has finished starting.
        waitFor("playing", 30000, () -> shown.m_iIsPlayed == 1 && (Boolean) get(ui.get(), "restored"));
        return ui;
    }

    /** Passes PlayerUI's licence check as a passed check leaves it (the queued refusal is dropped). */
    private void passLibraryLicence(PlayerUI ui) throws Exception {
        // One 30 s deadline covers both waits below.
        long end = System.currentTimeMillis() + 30000;
        // Service work is pumped on each pass, because the callback field stays null until the
        // check has started.
        while (get(ui, "licenseCallback") == null) {
            assertTrue("licence check", System.currentTimeMillis() < end);
            pumpServices();
            Thread.sleep(5);
        }
        ((com.android.vending.licensing.LicenseCheckerCallback) get(ui, "licenseCallback")).allow();
        // Waits until pendingCount is neither 0 nor 2 before ending the checker.
        while ((Integer) get(ui, "pendingCount") == 0 || (Integer) get(ui, "pendingCount") == 2) {
            assertTrue("licence answer", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        ((com.android.vending.licensing.LicenseChecker) get(ui, "licenseChecker")).onDestroy();
    }

    private static Intent view(File f) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "audio/*");
    }

    /** Opens the player behind its gate: the service runs already, the licence check is passed. */
    private OpenWith open(Intent intent) throws Exception {
        // The service is started only when it is not running, so a second open() reuses the first
        // one's service.
        if (!AudioService.isServiceRunning()) {
            app.startService(new Intent(app, AudioService.class).putExtra("ValidStart", true));
            waitFor("service", 10000, AudioService::isServiceRunning);
        }
        // Reset to false before each build, so passLicence is what sets it to true for this
        // player.
        field(OpenWith.class, "licenseOk").set(null, false);
        // setup() runs create, start and resume before the licence check is passed.
        player = Robolectric.buildActivity(OpenWith.class, intent).setup();
        passLicence(player.get());
        return player.get();
    }

    private OpenWith openPlaying(File f) throws Exception {
        OpenWith ow = open(view(f));
        // Playing alone is not enough: serviceBound must be true too, and 300 ms more let the
        // service settle.
        waitFor("playing", 20000, () -> ow.trackInfo != null && ow.trackInfo.m_iIsPlayed == 1
                && (Boolean) get(ow, "serviceBound"));
        run(300);
        return ow;
    }

    /** The user leaves the player (Home): Android pauses and stops it and saves its state. */
    private void leave() {
        // A finishing player is destroyed as well, as Android would; one that stays alive is
        // closed later by closePlayer.
        player.pause().stop().saveInstanceState(new Bundle());
        if (player.get().isFinishing()) {
            player.destroy();
        }
        run(300);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private Notification notification() {
        // The service posts its notification with id 1, and a missing one fails the test here.
        Notification n = notifications().getNotification(1);
        assertNotNull("notification 1", n);
        return n;
    }

    /** The engine's elapsed time on the track (ms). */
    private static int elapsed(int track) {
        // Reads the engine's m_iElapsedTime for the track, independent of any player.
        CTrackInfo t = new CTrackInfo();
        AudioService.commandFramework.Pellatia_Command_GetTrackInfo(track, t);
        return t.m_iElapsedTime;
    }

    /** Passes OpenWith's licence check as a passed check leaves it (the queued refusal is dropped). */
    static void passLicence(Object player) throws Exception {
        // licenseOk is set to true first, and a 20 s deadline then covers both waits.
        field(OpenWith.class, "licenseOk").set(null, true);
        long end = System.currentTimeMillis() + 20000;
        while (get(player, "licenseCheckerCallback") == null) {
            assertTrue("licence check", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        ((com.android.vending.licensing.LicenseCheckerCallback) get(player, "licenseCheckerCallback")).allow();
        // Waits until lastPlayMode is neither 0 nor 2 before ending the checker.
        while ((Integer) get(player, "lastPlayMode") == 0 || (Integer) get(player, "lastPlayMode") == 2) {
            assertTrue("licence answer", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        ((com.android.vending.licensing.LicenseChecker) get(player, "licenseChecker")).onDestroy();
    }

    /**
     * getDeclaredField finds only fields declared on c itself, not inherited ones; setAccessible
     * opens private ones.
     */
    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * The field is looked up on o's runtime class, and checked exceptions are wrapped so the
     * waitFor lambdas can call this.
     */
    static Object get(Object o, String name) {
        try {
            return field(o.getClass(), name).get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
