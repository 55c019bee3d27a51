/*
 * Tests the library screens and the player from their real entry points under Robolectric.
 * Generated audio files go in the media folder, the tabbed library or PlayerUI is started, and
 * each later screen is built from the intent the previous one started. Results go back by hand
 * through returnTo, which gathers for-result starts into forResult and requires the answered
 * request among them before calling receiveResult. Before each test, freshStart empties the
 * storage folder and points the engine at the app's files folder. Scans, loaders and playback are
 * awaited by polling, and the player helper answers the licence check through fields read by
 * reflection.
 */
package com.pellatia.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.pellatia.AppTestBase;
import com.pellatia.playerui.PlayerUI;
import com.pellatia.utils.CCommandFramework;
import com.pellatia.utils.LastPlayedTrack;
import com.pellatia.utils.QuickActionPopup;
import com.pellatia.wp.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

/** The library program (TabbedLibraryUI) and its list screens, each job from its real start. */
public class LibraryTest extends AppTestBase {
    /**
     * Library activity last started by library(). tab() parents each Audio tab to it.
     */
    private TabbedLibraryUI lib;
    /**
     * For-result requests drained from a caller's shadow but not yet answered. A caller may start
     * several, and each returnTo removes only the one it answers.
     */
    private final List<Intent> forResult = new ArrayList<>();

    /**
     * Static so the storage path stays the same for every test in the process. freshStart only
     * empties it.
     */
    private static Path sdcard;

    /**
     * Each test is a fresh start on one device: the memory card keeps its path (FolderViewUI reads
     * it once per process; LibraryUI pins the engine's media path) but is emptied, the engine's
     * library file is this test's own (LibraryUI pins that folder too), no folder table is loaded.
     */
    @Before
    public void freshStart() throws IOException {
        // Created on the first test only.
        if (sdcard == null) {
            sdcard = Files.createTempDirectory("sdcard");
        }
        try (Stream<Path> files = Files.walk(sdcard)) {
            // Reverse order puts each file before the folders that hold it, so folders are empty
            // when deleted. The root itself is kept.
            files.sorted(Comparator.reverseOrder()).filter(f -> !f.equals(sdcard)).forEach(f -> f.toFile().delete());
        }
        ShadowEnvironment.setExternalStorageDirectory(sdcard);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each test's engine database lives in the app's own files folder.
        cf().Pellatia_Command_SetDatabasePath(new File(app.getApplicationInfo().dataDir, "files").getPath());
        FolderViewUI.resetFolders();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void firstStartScansTheMediaFolderAndTheNextStartDropsDeletedFiles() throws Exception {
        // Two files in separate subfolders with different artist, album and genre, so each
        // category and the folder list has exactly two rows.
        wav(new File(mediaDir(), "m/rock/a.wav"), 30, 8000, 440, "Alpha", "Ann", "AlbA", "Rock");
        File b = wav(new File(mediaDir(), "m/jazz/b.wav"), 30, 8000, 660, "Beta", "Bob", "AlbB", "Jazz");
        Audio audio = library();
        ShadowTabHost host = shadowOf(lib.getTabHost());
        // Each tab spec is found by tag, and its label and the activity its content intent names
        // are checked.
        assertEquals("Audio", shadowOf(host.getSpecByTag("TagAudio")).getIndicatorLabel());
        assertEquals(Audio.class.getName(), shadowOf(host.getSpecByTag("TagAudio")).getContentAsIntent().getComponent().getClassName());
        assertEquals("Favorites", shadowOf(host.getSpecByTag("TagFavorites")).getIndicatorLabel());
        assertEquals("com.pellatia.library.FavoriteUI",
                shadowOf(host.getSpecByTag("TagFavorites")).getContentAsIntent().getComponent().getClassName());

        // the first start has scanned the media folder: every category and the folders list the files
        assertEquals(Arrays.asList("Alpha", "Beta"), category(audio, 0));
        assertEquals(Arrays.asList("Ann (1 Album)", "Bob (1 Album)"), category(audio, 1));
        assertEquals(Arrays.asList("AlbA (1 Song)", "AlbB (1 Song)"), category(audio, 2));
        assertEquals(Arrays.asList("Jazz (1 Song)", "Rock (1 Song)"), category(audio, 3));
        // A folder row shows the folder name with its count, then its parent path below the media
        // folder.
        assertEquals(Arrays.asList("jazz(1 Song)\n/m", "rock(1 Song)\n/m"), texts(folders().getListView(), R.id.LibText));

        // a file deleted before the next start is gone from the lists then; a pick still plays
        assertTrue(b.delete());
        // Building the library again is the next start, and the folder list is read after it.
        audio = library();
        assertEquals(Arrays.asList("rock(1 Song)\n/m"), texts(folders().getListView(), R.id.LibText));
        // Grid position 0 opens the track list. A tap there finishes it with a result, returnTo
        // hands that to the tab, and the tab starts the player.
        click(audio.gridView, 0);
        Intent tracks = next();
        TrackListUI list = open(TrackListUI.class, tracks);
        assertEquals(Arrays.asList("Alpha"), texts(list.getListView(), R.id.iTitle));
        click(list.getListView(), 0);
        returnTo(audio, tracks, list);
        playing(player(next()).get(), "Alpha");
    }

    @Test
    public void playerStartScansAnEmptyLibraryAndDropsDeletedFiles() throws Exception {
        wav(new File(mediaDir(), "m/a.wav"), 30, 8000, 440, "Alpha", "Art", "Alb", "Gen");
        File b = wav(new File(mediaDir(), "m/b.wav"), 30, 8000, 660, "Beta", "Art", "Alb", "Gen");
        // the library player's start scans the empty library; its poller reports while the scan
        // (held at its media store query) runs
        HeldMediaStore.release = new CountDownLatch(1);
        // Registered under the authority "media", so the scan's media store query blocks until
        // release counts down and the progress dialog stays up long enough to be seen.
        Robolectric.buildContentProvider(HeldMediaStore.class).create("media");
        PlayerUI ui = player(new Intent(app, PlayerUI.class)).get();
        // Matched by pattern because the count shown changes while the scan runs.
        waitFor("scan progress", 60000, () -> shown("\\d+ Media Files are Added to Player Library"));
        HeldMediaStore.release.countDown();
        // The scan is done once the engine holds two records and no "Initializing" dialog is still
        // shown.
        waitFor("scan", 60000, () -> cf().Pellatia_Command_CheckNoRecords() == 2 && !shown("Initializing.*"));
        // Playing starts only after the scan finishes, and only then is Beta's file deleted.
        playing(ui, "Alpha");
        assertTrue(b.delete());
        player(new Intent(app, PlayerUI.class));
        waitFor("deleted file dropped at the next start", 60000, () -> cf().Pellatia_Command_CheckNoRecords() == 1);
    }

    @Test
    public void audioTabShowsEnabledCategoriesAndOpensThem() throws Exception {
        // The files are written in the reverse of the list's order, with durations of two and one
        // seconds, which appear as 00:01 and 00:02 in the rows.
        wav(new File(mediaDir(), "m/b.wav"), 2, 8000, 660, "Beta", "Bob", "Alb", "Gen");
        wav(new File(mediaDir(), "m/a.wav"), 1, 8000, 440, "Alpha", "Ann", "Alb", "Gen");
        // With prefKeyTab2 false the grid has three tiles, so position 1 opens the albums screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefKeyTab2", false).commit();
        Audio audio = library();
        assertEquals(Arrays.asList("All Tracks", "Albums", "Genres"), texts(audio.gridView, R.id.audio_text));
        click(audio.gridView, 1);
        Intent albums = next();
        assertEquals(AudioArtistUI.class.getName(), albums.getComponent().getClassName());
        assertEquals(2, albums.getIntExtra("PlayListId", -1));
        click(audio.gridView, 0);
        TrackListUI list = open(TrackListUI.class, next());
        assertEquals("All Tracks", list.getTitle().toString());
        assertEquals(Arrays.asList("Alpha", "Beta"), texts(list.getListView(), R.id.iTitle));
        assertEquals(Arrays.asList("00:01", "00:02"), texts(list.getListView(), R.id.iMetadata));
    }

    @Test
    public void artistsExpandToAlbumsAndGroupsOpenPlayOrQueue() throws Exception {
        artistLibrary();
        Audio audio = library();
        click(audio.gridView, 1);
        AudioArtistUI artists = open(AudioArtistUI.class, next());
        // AudioArtistUI sets its adapter in the background, and rows are read only once it exists.
        waitFor("artists", 30000, () -> artists.adapter != null);
        ExpandableListView view = artists.listView;
        assertEquals(Arrays.asList("Ann (2 Albums)", "Bob (1 Album)"), texts(view, R.id.artist_grouptext));
        // Tapping group 0 expands Ann, so her albums become rows 1 and 2. Row 1 opens AlbA, and
        // Bob moves to row 3.
        click(view, 0);
        assertEquals(Arrays.asList("AlbA (2 Songs)", "AlbB (1 Song)"), texts(view, R.id.artist_text));
        click(view, 1);
        Intent tracks = next();
        // The album's tracks are opened as list 15, titled with the tapped row's text.
        assertEquals(15, tracks.getIntExtra("PlayListId", -1));
        assertEquals("AlbA (2 Songs)", tracks.getStringExtra("TrackListTitle"));
        TrackListUI list = open(TrackListUI.class, tracks);
        assertEquals(Arrays.asList("One", "Two"), texts(list.getListView(), R.id.iTitle));
        assertEquals(Arrays.asList("Ann", "Ann"), texts(list.getListView(), R.id.iMetadata));

        // long-press on Bob: "Play All" returns the group as a built list (14 + 1) for the player
        longClick(view, 3);
        popupAction(artists.actionPopup, "Play All");
        assertEquals(999, shadowOf(artists).getResultCode());
        Intent play = shadowOf(artists).getResultIntent();
        assertEquals(15, play.getIntExtra("PlayListId", -1));
        assertEquals("Four", play.getStringExtra("TrackTitle"));
        // The engine holds the built list under the returned name, and it contains Bob's one
        // track.
        assertEquals(1, cf().Pellatia_Command_GetTrackCount(15, play.getStringExtra("PlayListName")));

        // genres: a tap opens the genre's tracks; "Add To Favorite" offers the favourite lists
        click(audio.gridView, 3);
        AudioArtistUI genres = open(AudioArtistUI.class, next());
        waitFor("genres", 30000, () -> genres.adapter != null);
        // Only Jazz and Rock exist, so row 1 is Rock with three tracks.
        assertEquals(Arrays.asList("Jazz (1 Song)", "Rock (3 Songs)"), texts(genres.listView, R.id.artist_grouptext));
        click(genres.listView, 1);
        TrackListUI rock = open(TrackListUI.class, next());
        // TrackListUI keeps the opened list id in a static field, read here after opening the
        // genre.
        assertEquals(17, TrackListUI.playlistId);
        assertEquals(Arrays.asList("Rock", "Rock", "Rock"), texts(rock.getListView(), R.id.iMetadata));
        longClick(genres.listView, 0);
        popupAction(genres.actionPopup, "Add To Favorite");
        // Texts are read with id 0, the first text view of each dialog row.
        assertTrue(texts(dialog().getListView(), 0).contains("New Favorite List"));
        assertFalse(genres.isFinishing());
    }

    @Test
    public void foldersListTracksAndPlayerMovesBetweenFolders() throws Exception {
        wav(new File(mediaDir(), "m/rock/a.wav"), 30, 8000, 440, "Alpha", "Ann", "Alb", "Gen");
        wav(new File(mediaDir(), "m/rock/b.wav"), 30, 8000, 550, "Beta", "Ann", "Alb", "Gen");
        wav(new File(mediaDir(), "m/jazz/c.wav"), 30, 8000, 660, "Gamma", "Bob", "Alb", "Gen");
        // The player is started first, and the folder screen is reached through its chooser.
        ActivityController<PlayerUI> c = player(new Intent(app, PlayerUI.class));
        PlayerUI ui = c.get();
        playing(ui, "Alpha");
        // chooser pauses and stops the player as leaving it would, then returns the Folder View
        // intent.
        Intent folderView = chooser(c, "Folder View");
        FolderViewUI folders = open(FolderViewUI.class, folderView);
        assertEquals(Arrays.asList("jazz(1 Song)\n/m", "rock(2 Songs)\n/m"), texts(folders.getListView(), R.id.LibText));
        click(folders.getListView(), 1);
        Intent tracks = next();
        TrackListUI list = open(TrackListUI.class, tracks);
        assertEquals("rock (2 Songs)", list.getTitle().toString());
        click(list.getListView(), 1);
        // Results go back innermost first: the track list to the folder view, then the folder view
        // to the player, which is restarted and resumed.
        returnTo(folders, tracks, list);
        returnTo(c, folderView, folders);
        playing(ui, "Beta");

        // Beta plays from rock, the second folder row. Next folder reports the first-folder
        // message, and previous folder moves to Gamma in jazz.
        View nextFolder = ui.findViewById(R.id.puic_ib_next_folder);
        View previousFolder = ui.findViewById(R.id.puic_ib_previous_folder);
        assertEquals(View.VISIBLE, nextFolder.getVisibility());
        nextFolder.performClick();
        assertEquals(app.getString(R.string.strFirstFolderMsg), ShadowToast.getTextOfLatestToast());
        previousFolder.performClick();
        playing(ui, "Gamma");
        previousFolder.performClick();
        // A second previous-folder press from jazz gives the last-folder message.
        assertEquals(app.getString(R.string.strLastFolderMsg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nowPlayingMarksThePlayingRowAndJumps() throws Exception {
        threeTracks();
        ActivityController<PlayerUI> c = player(new Intent(app, PlayerUI.class));
        PlayerUI ui = c.get();
        playing(ui, "Alpha");
        Intent nowPlaying = chooser(c, "Now Playing");
        NowPlayingUI now = open(NowPlayingUI.class, nowPlaying);
        ListView rows = now.getListView();
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), texts(rows, R.id.iTitle));
        // The playing row's title uses ThemeBlue. Another row's title does not.
        int blue = app.getResources().getColor(R.color.ThemeBlue);
        assertEquals(blue, ((TextView) rows.getChildAt(0).findViewById(R.id.iTitle)).getCurrentTextColor());
        assertNotEquals(blue, ((TextView) rows.getChildAt(2).findViewById(R.id.iTitle)).getCurrentTextColor());
        // Picking row 2 finishes the screen with Gamma as its result.
        click(rows, 2);
        returnTo(c, nowPlaying, now);
        playing(ui, "Gamma");
    }

    @Test
    public void nowPlayingWithNoServiceRunningJustCloses() {
        // The static artwork is cleared first. With no service running, create alone finishes the
        // screen, and destroy then releases the controller.
        NowPlayingUI.artwork = null;
        ActivityController<NowPlayingUI> c = Robolectric.buildActivity(NowPlayingUI.class).create();
        assertTrue(c.get().isFinishing());
        c.destroy();
    }

    @Test
    public void aTrackPickedFromTheAudioTabPlays() throws Exception {
        artistLibrary();
        Audio audio = library();
        click(audio.gridView, 1);
        Intent artistsIntent = next();
        AudioArtistUI artists = open(AudioArtistUI.class, artistsIntent);
        waitFor("artists", 30000, () -> artists.adapter != null);
        // Expanding Ann makes row 1 AlbA, and its second track is Two.
        click(artists.listView, 0);
        click(artists.listView, 1);
        Intent tracks = next();
        TrackListUI list = open(TrackListUI.class, tracks);
        click(list.getListView(), 1);
        // The result goes up through the artists screen to the Audio tab, which then starts
        // PlayerUI with the pick.
        returnTo(artists, tracks, list);
        returnTo(audio, artistsIntent, artists);
        Intent pick = next();
        assertEquals(PlayerUI.class.getName(), pick.getComponent().getClassName());
        playing(player(pick).get(), "Two");
    }

    @Test
    public void resumeBarShowsTheLastTrackAndContinuesIt() throws Exception {
        threeTracks();
        library();
        int[] id = new int[1];
        // Gets the id of the track at index 1 of All Tracks, which is saved as last played with
        // that same index.
        cf().Pellatia_Command_GetTrackList(0, "All Tracks", 1, 1, id, new int[1]);
        lastPlayed(0, "All Tracks", 1, id[0], "Beta");
        // A newly built tab reads the saved track when it is created.
        Audio audio = tab();
        assertEquals("All Tracks", ((TextView) audio.findViewById(R.id.audio_txtPlaylist)).getText().toString());
        assertEquals("Beta", ((TextView) audio.findViewById(R.id.audio_txtTrack)).getText().toString());

        // the bar of a list opened from the tab continues through the tab
        click(audio.gridView, 0);
        Intent tracks = next();
        TrackListUI list = open(TrackListUI.class, tracks);
        list.findViewById(R.id.tracklist_resume_bar).performClick();
        // A list's resume bar finishes the list with CallFromNotification 2. The tab turns that
        // result into a player start with 1.
        assertEquals(2, shadowOf(list).getResultIntent().getIntExtra("CallFromNotification", -1));
        returnTo(audio, tracks, list);
        assertEquals(1, next().getIntExtra("CallFromNotification", -1));

        // the tab's own bar starts the player, which resumes the last played track
        audio.findViewById(R.id.audio_resume_bar).performClick();
        Intent resume = next();
        assertEquals(1, resume.getIntExtra("CallFromNotification", -1));
        playing(player(resume).get(), "Beta");
    }

    @Test
    public void pausedTrackLeftWithBackContinuesFromItsPositionOnTheResumeBar() throws Exception {
        threeTracks();
        library();
        ActivityController<PlayerUI> c = player(new Intent(app, PlayerUI.class));
        PlayerUI ui = c.get();
        playing(ui, "Alpha");
        // At least two seconds must have played, so a restart from 0:00 would show.
        waitFor("2 s played", 20000, () -> ui.trackInfo.m_iElapsedTime >= 2000);
        // The play button pauses, and the elapsed time at the pause is the least the resumed
        // position may show.
        ui.findViewById(R.id.puic_ib_play).performClick();
        int at = ui.trackInfo.m_iElapsedTime;
        // Back, followed by pause, stop and destroy, is how the player is left in this test.
        ui.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        c.pause().stop().destroy();
        run(300);
        // A fresh tab's resume bar starts the player with the intent read by next.
        tab().findViewById(R.id.audio_resume_bar).performClick();
        PlayerUI again = player(next()).get();
        playing(again, "Alpha");
        run(1000);
        // After a further second of playing, the position must be at least the paused one.
        assertTrue("continued from " + at + ", not from 0:00", again.trackInfo.m_iElapsedTime >= at);
    }

    @Test
    public void reversedSortOrderReversesListsPicksAndNext() throws Exception {
        threeTracks();
        Audio audio = library();
        click(audio.gridView, 0);
        Intent tracks = next();
        TrackListUI list = open(TrackListUI.class, tracks);
        // The menu popup is kept in the controller's private field menuWindow, read by reflection.
        // Its Sort row's parent handles the click.
        list.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        View sort = find(((PopupWindow) getField(list.controller, "menuWindow")).getContentView(), "Sort");
        ((View) sort.getParent()).performClick();
        // Item 1 of the sort dialog reverses the order.
        shadowOf(dialog()).clickOnItem(1);
        assertEquals(Arrays.asList("Gamma", "Beta", "Alpha"), texts(list.getListView(), R.id.iTitle));
        click(list.getListView(), 0);
        // Row 0 now shows Gamma, whose index in the unreversed list is 2, so picks carry the
        // stored index and not the shown one.
        assertEquals(2, shadowOf(list).getResultIntent().getIntExtra("IndexNo", -1));
        returnTo(audio, tracks, list);
        PlayerUI ui = player(next()).get();
        playing(ui, "Gamma");
        // Next follows the reversed order, so Gamma is followed by Beta.
        ui.findViewById(R.id.puic_ib_next).performClick();
        playing(ui, "Beta");
    }

    @Test
    public void olderLibraryScreenListsCategoriesAndOpensTrackList() throws Exception {
        threeTracks();
        library();
        // LibraryUI opens on the Audio categories.
        LibraryUI old = open(LibraryUI.class, new Intent().setClassName(app, LibraryUI.class.getName()));
        assertEquals(Arrays.asList("All Tracks", "Artists", "Albums", "Genres"), texts(old.getListView(), R.id.LibText));
        // Back goes up to the top list of media kinds.
        old.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Arrays.asList("Audio", "Video", "Favorites"), texts(old.getListView(), R.id.LibText));
        // Position 0 returns to the Audio categories, where position 2 is Albums.
        click(old.getListView(), 0);
        click(old.getListView(), 2);
        Intent albums = next();
        assertEquals(2, albums.getIntExtra("PlayListId", -1));
        assertEquals("Albums", albums.getStringExtra("PlayListName"));
        // The albums intent, opened in TrackListUI, shows three rows.
        assertEquals(3, open(TrackListUI.class, albums).getListView().getCount());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void resumeBarNamesTheGroupOfABuiltList() throws Exception {
        library();
        // The list name stored for the built list holds the category and the group text. The
        // resume bar shows only the group name, Ann.
        lastPlayed(15, "Artists (Ann (2 Albums)", 0, 1, "One");
        Audio audio = tab();
        assertEquals("Ann", ((TextView) audio.findViewById(R.id.audio_txtPlaylist)).getText().toString());
        assertEquals("One", ((TextView) audio.findViewById(R.id.audio_txtTrack)).getText().toString());
    }

    // ---------------------------------------------------------------- helpers

    /** The media store; its query (the volume check a scan starts with) waits for the test. */
    public static class HeldMediaStore extends ContentProvider {
        /**
         * Set by the test before the provider is created. A query fails the test if release is not
         * counted down within 60 seconds.
         */
        static CountDownLatch release;

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            try {
                assertTrue(release.await(60, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return null;
        }

        /**
         * The remaining operations do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /** Whether a shown dialog shows a text matching the pattern. */
    private static boolean shown(String pattern) {
        // Only dialogs still showing count. Each text view in a dialog's window is tested against
        // the whole pattern.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && textViews(d.getWindow().getDecorView())
                .stream().anyMatch(t -> t.getText().toString().matches(pattern)));
    }

    /** Starts the library as the launcher does and its Audio tab as the TabHost would (embedded). */
    private Audio library() {
        // Startup counts as finished when the tab host is visible and the service runs. The Audio
        // tab is then built as the current tab.
        lib = Robolectric.buildActivity(TabbedLibraryUI.class).setup().get();
        waitFor("library", 60000, () -> lib.getTabHost().getVisibility() == View.VISIBLE && AudioService.isServiceRunning());
        return tab();
    }

    private Audio tab() {
        // Built from the current tab's content intent and parented to lib, so its starts and
        // results behave as in an embedded tab.
        Audio audio = Robolectric.buildActivity(Audio.class, tabIntent()).setup().get();
        shadowOf(audio).setParent(lib);
        return audio;
    }

    private Intent tabIntent() {
        return shadowOf(shadowOf(lib.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
    }

    /** The rows a category of the Audio tab opens to, as its grid opens it: titles or groups. */
    private List<String> category(Audio audio, int pos) {
        click(audio.gridView, pos);
        Intent intent = next();
        // Position 0 opens a track list and its titles are read. Any other position opens a
        // grouped list, whose group texts are read once its adapter is set.
        if (pos == 0) {
            return texts(open(TrackListUI.class, intent).getListView(), R.id.iTitle);
        }
        AudioArtistUI groups = open(AudioArtistUI.class, intent);
        waitFor("groups", 30000, () -> groups.adapter != null);
        return texts(groups.listView, R.id.artist_grouptext);
    }

    private FolderViewUI folders() {
        // Started directly by its class, without going through the library.
        return open(FolderViewUI.class, new Intent(app, FolderViewUI.class));
    }

    private static CCommandFramework cf() {
        // A new command object is made for each call, and none is kept between uses.
        return new CCommandFramework();
    }

    /** Three tracks long enough that none ends (and moves playback on) while a test runs. */
    private void threeTracks() throws Exception {
        // Three thirty-second files by one artist on one album, differing only in title and tone.
        wav(new File(mediaDir(), "m/a.wav"), 30, 8000, 440, "Alpha", "Ann", "Alb", "Gen");
        wav(new File(mediaDir(), "m/b.wav"), 30, 8000, 550, "Beta", "Ann", "Alb", "Gen");
        wav(new File(mediaDir(), "m/c.wav"), 30, 8000, 660, "Gamma", "Ann", "Alb", "Gen");
    }

    private void artistLibrary() throws Exception {
        // Four one-second tracks: Ann has AlbA with two and AlbB with one, and Bob has AlbC. Three
        // are Rock and one is Jazz.
        wav(new File(mediaDir(), "m/1.wav"), 1, 8000, 440, "One", "Ann", "AlbA", "Rock");
        wav(new File(mediaDir(), "m/2.wav"), 1, 8000, 440, "Two", "Ann", "AlbA", "Rock");
        wav(new File(mediaDir(), "m/3.wav"), 1, 8000, 440, "Three", "Ann", "AlbB", "Rock");
        wav(new File(mediaDir(), "m/4.wav"), 1, 8000, 440, "Four", "Bob", "AlbC", "Jazz");
    }

    /** The last played track as a player session leaves it. */
    private void lastPlayed(int listId, String listName, int index, int trackId, String title) {
        // Builds the same extras a player session would pass and saves them through
        // LastPlayedTrack into the default preferences.
        LastPlayedTrack.saveFromIntent(new Intent().putExtra("PlayListId", listId).putExtra("PlayListName", listName)
                .putExtra("IndexNo", index).putExtra("lptTrackId", trackId).putExtra("lptTitle", title),
                PreferenceManager.getDefaultSharedPreferences(app));
    }

    private Intent next() {
        // Takes the oldest started intent not yet read, and fails when there is none.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing was started", intent);
        return intent;
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        // The intent must name the expected class before the activity is built from it.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Hands a finished screen's result to the screen that started it for result, as Android does. */
    private void returnTo(Activity caller, Intent request, Activity finished) {
        // Drains every for-result start of the caller into forResult. Negative request codes are
        // skipped, since Android treats them as plain starts. The answered request must be among
        // them, and leftovers wait for later calls.
        assertTrue(finished.isFinishing());
        for (ShadowActivity.IntentForResult r; (r = shadowOf(caller).getNextStartedActivityForResult()) != null; ) {
            if (r.requestCode >= 0) {
                forResult.add(r.intent);
            }
        }
        assertTrue("not started for result: " + request, forResult.remove(request));
        // Delivers the finished screen's code and intent to the caller.
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** The player comes back to the front with the result of the list it opened. */
    private void returnTo(ActivityController<PlayerUI> player, Intent request, Activity finished) {
        returnTo(player.get(), request, finished);
        // Restart, start and resume bring the stopped player back to the front after the result,
        // as when it is uncovered.
        player.restart().start().resume();
    }

    /** Opens the player's playlist chooser and picks an entry; returns the list it starts. */
    private Intent chooser(ActivityController<PlayerUI> player, String entry) {
        // The info button opens the chooser, and the entry is found by its row text.
        player.get().findViewById(R.id.puit_ib_info).performClick();
        AlertDialog d = dialog();
        shadowOf(d).clickOnItem(texts(d.getListView(), 0).indexOf(entry));
        // The player is paused and stopped as when another screen covers it, and next then returns
        // the chosen list's intent.
        player.pause().stop();
        return next();
    }

    /** Starts PlayerUI and answers its licence check as a passed check leaves it. */
    private ActivityController<PlayerUI> player(Intent intent) {
        ActivityController<PlayerUI> c = Robolectric.buildActivity(PlayerUI.class, intent).setup();
        // The check counts as asked once licenseChecker is set and some thread in TIMED_WAITING
        // has initServiceAndLicense on its stack. The checker is then shut down and the callback
        // told allow.
        PlayerUI ui = c.get();
        // the check is asked (LoadTask waits for its answer) before it is answered
        waitFor("licence check", 60000, () -> getField(ui, "licenseChecker") != null && Thread.getAllStackTraces().entrySet()
                .stream().anyMatch(t -> t.getKey().getState() == Thread.State.TIMED_WAITING && Arrays.stream(t.getValue())
                .anyMatch(f -> f.getMethodName().equals("initServiceAndLicense"))));
        ((LicenseChecker) getField(ui, "licenseChecker")).onDestroy();
        ((LicenseCheckerCallback) getField(ui, "licenseCallback")).allow();
        return c;
    }

    private void playing(PlayerUI ui, String title) {
        // The player counts as playing once m_iIsPlayed is 1 and the title matches.
        waitFor("playing " + title, 60000, () -> ui.trackInfo.m_iIsPlayed == 1 && title.equals(ui.trackInfo.m_sTitle));
    }

    private static AlertDialog dialog() {
        // The latest dialog must be an AlertDialog that is still showing.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing());
        return d;
    }

    private static void click(AdapterView<?> list, int pos) {
        // Lays the list out first, then maps the adapter position to a child by subtracting the
        // first visible position. It fails when that row is not shown.
        layout(list);
        View row = list.getChildAt(pos - list.getFirstVisiblePosition());
        assertNotNull("row " + pos + " is not shown", row);
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
    }

    private static void longClick(AdapterView<?> list, int pos) {
        // The row must exist and report the long click as handled.
        assertTrue(list.getChildAt(pos - list.getFirstVisiblePosition()).performLongClick());
    }

    /** Clicks an action of the open quick-action popup. */
    private static void popupAction(QuickActionPopup popup, String title) {
        // The popup must be showing. The first text equal to the title is clicked directly.
        assertTrue(popup.popup.isShowing());
        find(popup.popup.getContentView(), title).performClick();
    }

    private static View find(View root, String text) {
        // Returns the first text view in layout order whose characters equal the text, or null.
        return textViews(root).stream().filter(t -> text.contentEquals(t.getText())).findFirst().orElse(null);
    }

    /** The texts of a view id in the rows an adapter view shows (id 0: the row's first text). */
    private static List<String> texts(AdapterView<?> list, int id) {
        // Id 0 takes each row's first text view. Rows without the given id are skipped.
        layout(list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView t = id == 0 ? textViews(row).get(0) : (TextView) row.findViewById(id);
            if (t != null) {
                out.add(t.getText().toString());
            }
        }
        return out;
    }

    /** Lays a list out at once (as the next frame would), so rows just added are shown. */
    private static void layout(View list) {
        // Fixed exact size of 480 by 2000 pixels, so every row within that height is attached as a
        // child.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
    }

    /** The text views under a view, in layout order. */
    private static List<TextView> textViews(View v) {
        // Pre-order: a view is listed before its children, and children in index order.
        List<TextView> out = new ArrayList<>();
        if (v instanceof TextView) {
            out.add((TextView) v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(textViews(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }
}
