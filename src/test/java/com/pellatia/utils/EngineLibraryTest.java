/*
 * Tests the engine's media library through CCommandFramework. startApp() starts AudioService,
 * initialises the framework, rescans the media folder and runs the deleted-track check, the same
 * order as the app's start. restartApp() destroys the service first, so a restart shows what the
 * library kept. list() and info() read lists and track info and assert the engine's return codes.
 * The tracks come from WAV files that threeTracks writes under mediaDir.
 */
package com.pellatia.utils;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.pellatia.AppTestBase;
import com.pellatia.library.AudioService;
import com.pellatia.library.TrackListUI;
import com.pellatia.wp.R;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The engine's media library as the app's start-up, lists, favourites and bookmarks use it. */
public class EngineLibraryTest extends AppTestBase {
    /**
     * Set by each startApp, so after a restart it refers to the newly initialised framework.
     */
    private CCommandFramework cf;

    /** The app's start: the service as the launcher starts it, then the player's LoadTask steps. */
    private int startApp() {
        app.startService(new Intent(app, AudioService.class).putExtra("ValidStart", true));
        waitFor("service", 10000, AudioService::isServiceRunning);
        cf = AudioService.initFramework(app);
        AudioService.rescanLibrary(Robolectric.buildActivity(Activity.class).get());
        // The deletion test expects a nonzero result after a file was removed, and 0 when the
        // check runs again.
        return cf.Pellatia_Command_Checkdeletedtrack();
    }

    private int restartApp() {
        service.destroy();
        service = null;
        return startApp();
    }

    private List<Integer> list(int id, String name) {
        int n = cf.Pellatia_Command_GetTrackCount(id, name);
        // Keeps at least one element, so that an empty list still passes a non-empty array.
        int[] ids = new int[Math.max(n, 1)];
        // GetTrackList returns -1 for an empty list and 0 otherwise; it is given an equal-length
        // second array.
        assertEquals(n == 0 ? -1 : 0, cf.Pellatia_Command_GetTrackList(id, name, 0, n, ids, new int[ids.length]));
        List<Integer> l = new ArrayList<>();
        // Copies only the first n ids, dropping the spare element that an empty list leaves.
        for (int i = 0; i < n; i++) l.add(ids[i]);
        return l;
    }

    private CTrackInfo info(int id) {
        CTrackInfo ti = new CTrackInfo();
        assertEquals(0, cf.Pellatia_Command_GetTrackInfo(id, ti));
        return ti;
    }

    private void threeTracks() throws Exception {
        // Writes three tracks: a tagged "beta", a 2 s "Alpha" with only a title in a subfolder,
        // and an untagged file whose name gives "Zed Song". The expected order Alpha, beta, Zed
        // Song is not plain code-point order, in which "Zed" would come before "beta".
        wav(new File(mediaDir(), "m/b.wav"), 1, 8000, 440, "beta", "Art", "Alb", "Gen");
        wav(new File(mediaDir(), "m/sub/a.wav"), 2, 8000, 440, "Alpha", null, null, null);
        wav(new File(mediaDir(), "Zed Song.wav"), 1, 8000, 440, null, null, null, null);
    }

    @Test
    public void scannedWavFilesAreListedByTitle() throws Exception {
        threeTracks();
        // A non-audio file in the scanned folder, which must not be counted among the 3 songs.
        try (FileWriter w = new FileWriter(new File(mediaDir(), "m/notes.txt"))) {
            w.write("not audio");
        }
        startApp();
        TrackListUI ui = Robolectric.buildActivity(TrackListUI.class, new Intent(app, TrackListUI.class)
                .putExtra("PlayListId", 0).putExtra("PlayListName", "All Tracks")).setup().get();
        assertEquals("All Tracks (3 Songs)", ui.getTitle().toString());
        ListAdapter a = ui.getListView().getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) {
            View row = a.getView(i, null, ui.getListView());
            rows.add(((TextView) row.findViewById(R.id.iTitle)).getText() + " "
                    + ((TextView) row.findViewById(R.id.iMetadata)).getText());
        }
        // Each row's metadata column holds the track's duration as formatDuration writes it.
        assertEquals(Arrays.asList("Alpha " + CTrackInfo.formatDuration(2000), "beta " + CTrackInfo.formatDuration(1000),
                "Zed Song " + CTrackInfo.formatDuration(1000)), rows);
    }

    @Test
    public void tagsFallBackToTheFileNameAndEmptyStrings() throws Exception {
        threeTracks();
        startApp();
        List<Integer> ids = list(0, "All Tracks");
        // Ids come back in title order: 0 is Alpha, 1 is beta and 2 is Zed Song.
        CTrackInfo tagged = info(ids.get(1)), alpha = info(ids.get(0)), untagged = info(ids.get(2));
        assertEquals(Arrays.asList("beta", "Art", "Alb", "Gen", 1000),
                Arrays.asList(tagged.m_sTitle, tagged.m_sArtist, tagged.m_sAlbum, tagged.m_sGenre, tagged.m_iTotalTime));
        assertEquals(Arrays.asList("Alpha", "", "", ""),
                Arrays.asList(alpha.m_sTitle, alpha.m_sArtist, alpha.m_sAlbum, alpha.m_sGenre));
        assertEquals(Arrays.asList("Zed Song", "", "", ""),
                Arrays.asList(untagged.m_sTitle, untagged.m_sArtist, untagged.m_sAlbum, untagged.m_sGenre));
        // The field-number overload returns the title for field 3 and the absolute path for field
        // 10.
        assertEquals("Zed Song", cf.Pellatia_Command_GetTrackInfo(ids.get(2), 3, (String) null));
        assertEquals(new File(mediaDir(), "Zed Song.wav").getAbsolutePath(), cf.Pellatia_Command_GetTrackInfo(ids.get(2), 10, ""));
    }

    @Test
    public void aDeletedFileLeavesTheListsFavouritesAndBookmarks() throws Exception {
        threeTracks();
        startApp();
        List<Integer> ids = list(0, "All Tracks");
        int alpha = ids.get(0), beta = ids.get(1), zed = ids.get(2);
        // The list order zed, alpha, beta is given on purpose, so the check after the restart can
        // show that the order survives.
        int[] fav = { zed, alpha, beta };
        // Mode 0 creates list 13 named "Mix" and returns how many tracks it added: 3.
        assertEquals(3, cf.Pellatia_Command_CreateCustomPlayList(13, "Mix", fav, 3, 0));
        // 0 means the bookmark at 500 ms was added.
        assertEquals(0, cf.Pellatia_Command_AddAudioBookmark(alpha, 500));
        assertTrue(new File(mediaDir(), "m/sub/a.wav").delete());
        // The restart's deletion check reports nonzero because a.wav is gone.
        assertNotEquals(0, restartApp());
        assertEquals(Arrays.asList(beta, zed), list(0, "All Tracks"));
        // Mix keeps its own order with alpha removed.
        assertEquals(Arrays.asList(zed, beta), list(13, "Mix"));
        int[] n = new int[1];
        cf.Pellatia_Command_GetAudioBookmarks(alpha, n);
        assertEquals(0, n[0]);
        // The removed id gives -1 and no longer has any info.
        assertEquals(-1, cf.Pellatia_Command_GetTrackInfo(alpha, new CTrackInfo()));
        // A second check finds nothing more to remove.
        assertEquals(0, cf.Pellatia_Command_Checkdeletedtrack());
    }

    @Test
    public void favouritesAndBookmarksKeepTheirOrderAndSurviveARestart() throws Exception {
        threeTracks();
        startApp();
        List<Integer> ids = list(0, "All Tracks");
        int alpha = ids.get(0), beta = ids.get(1), zed = ids.get(2);
        assertEquals(2, cf.Pellatia_Command_CreateCustomPlayList(13, "Mix", new int[] { zed, alpha }, 2, 0));
        // appending (mode 1, as FavoriteMenu adds to an existing name) skips a track already in the list
        assertEquals(1, cf.Pellatia_Command_CreateCustomPlayList(13, "Mix", new int[] { alpha, beta }, 2, 1));
        // Return codes here: 0 for a new bookmark, 1 for a repeat of the same time on the same
        // track, and 2 for an id that no scanned track has.
        assertEquals(0, cf.Pellatia_Command_AddAudioBookmark(beta, 61000));
        assertEquals(1, cf.Pellatia_Command_AddAudioBookmark(beta, 61000));
        assertEquals(0, cf.Pellatia_Command_AddAudioBookmark(beta, 1500));
        assertEquals(2, cf.Pellatia_Command_AddAudioBookmark(zed + 100, 10));
        restartApp();
        assertEquals(ids, list(0, "All Tracks"));
        assertEquals(Arrays.asList(zed, alpha, beta), list(13, "Mix"));
        // For list 13 the call returns the favourite names, here only "Mix".
        assertEquals(Arrays.asList("Mix"), Arrays.asList(cf.Pellatia_Command_GetFavoriteCount(13, new int[1], null)));
        int[] n = new int[1];
        String[] marks = cf.Pellatia_Command_GetAudioBookmarks(beta, n);
        assertEquals(2, n[0]);
        // Bookmarks come back sorted by time: 1500 comes first even though it was added after
        // 61000. parseIdPrefix reads the time at the front of each entry.
        assertEquals(1500, CTrackInfo.parseIdPrefix(marks[0]));
        assertEquals(61000, CTrackInfo.parseIdPrefix(marks[1]));
        cf.Pellatia_Command_RemoveAudioBookmark(beta, marks[0]);
        // Removing the entry for 1500 ms leaves only one bookmark.
        assertEquals(1, cf.Pellatia_Command_GetAudioBookmarks(beta, n).length);
    }

    @Test
    public void licenceAnswersKeepTheChecksInForce() throws Exception {
        startApp();
        assertNotEquals(0, CTrackInfo.initNativeLibrary(app));
        assertFalse(CCommandFramework.isBetaVersion);
        assertEquals(3, cf.PSec_InitTry(app, app.getContentResolver(), app.getApplicationInfo().publicSourceDir, new int[1]));
        assertEquals(1, cf.PSec_Init(app, app.getContentResolver(), "/data/"));
    }
}
