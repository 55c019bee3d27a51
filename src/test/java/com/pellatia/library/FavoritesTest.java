/*
 * Exercises the favourite-list screens end to end under Robolectric. Each test starts the tabbed
 * library with three generated tracks, builds lists through CCommandFramework, opens screens from
 * intents, and checks their rows, toasts, dialogs and result intents. A screen started by another
 * is never run on its own. The test takes the started intent from the shadow application, builds
 * that activity itself and hands its result back with receiveResult, so open, act and return must
 * happen in that order. Background loading is awaited by polling in waitRows and waitToast, and
 * main-looper work is flushed after clicks. startLibrary sets cf, library and the three track ids,
 * and the helpers share them.
 */
package com.pellatia.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pellatia.AppTestBase;
import com.pellatia.utils.CCommandFramework;
import com.pellatia.utils.LastPlayedTrack;
import com.pellatia.utils.MenuItem2;
import com.pellatia.wp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The favourites screens (FavoriteUI, FavoriteTrackListUI, FavoriteAddUI) and "Add to favourites". */
public class FavoritesTest extends AppTestBase {
    /**
     * Command object the helpers use to create, read, rename and remove lists in the engine.
     * startLibrary creates it after the library activity is set up.
     */
    private CCommandFramework cf;
    private TabbedLibraryUI library;
    /**
     * Engine ids of the tracks titled Alpha, Bravo and Charlie. startLibrary learns them by
     * matching titles, so tests never depend on the order the engine lists tracks in.
     */
    private int alpha, bravo, charlie;
    /**
     * Intent that FavoriteUI last started for result in pickForNewList. saveNewList passes it back
     * to receiveResult so the result is paired with that request.
     */
    private Intent lastPick;

    // ---------------------------------------------------------------- jobs

    @Test
    public void favouritesTabShowsTheListsAndATapOpensOne() throws Exception {
        startLibrary();
        makeList("Mix", alpha, bravo);
        // The intent of the current tab spec after switching to tab 1 is the one the TabHost would
        // launch. FavoriteUI is built from it and parented to the library like an embedded tab.
        library.getTabHost().setCurrentTab(1);
        Intent tab = shadowOf(shadowOf(library.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
        FavoriteUI fav = Robolectric.buildActivity(FavoriteUI.class, tab).setup().get();
        shadowOf(fav).setParent(library);
        // Two built-in rows come before the one made list, so Mix is at position 2.
        waitRows(fav, 3);
        assertEquals(Arrays.asList("Recently Played\n0 Song", "Most Played\n0 Song", "Mix\n2 Songs"),
                rows(fav, R.id.LibText));

        tap(fav, 2);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(FavoriteTrackListUI.class.getName(), open.getComponent().getClassName());
        // 13 is the id makeList creates lists under, so the opened list carries that id and the
        // tapped name.
        assertEquals(13, open.getIntExtra("PlayListId", -1));
        assertEquals("Mix", open.getStringExtra("PlayListName"));

        // the track picked there is played by the tab itself, which has no player behind it
        FavoriteTrackListUI list = open(FavoriteTrackListUI.class, open).get();
        waitRows(list, 2);
        tap(list, 1);
        // The track list's code and intent are handed to the tab as Android would on finishing.
        // The tab then starts PlayerUI itself from that result.
        shadowOf(fav).receiveResult(open, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals("com.pellatia.playerui.PlayerUI", play.getComponent().getClassName());
        assertEquals("Bravo", play.getStringExtra("TrackTitle"));
        // Starting the player from the tab must leave the hosting library open.
        assertFalse(library.isFinishing());
    }

    @Test
    public void longPressPlaysAllOrDeletesAList() throws Exception {
        startLibrary();
        // Bravo is put first so the Play All result shows list order rather than title order:
        // index 0 is Bravo.
        makeList("Mix", bravo, alpha);
        makeList("Old", charlie);
        FavoriteUI fav = open(FavoriteUI.class, screen(FavoriteUI.class)).get();
        // Four rows: two built-ins, then Mix at 2 and Old at 3, in the order they were made.
        waitRows(fav, 4);

        longPress(fav, 3);
        click(fav.actionPopup.popup.getContentView(), "Delete");
        // Waiting for the reloaded three rows before the next long-press keeps position 2 pointing
        // at Mix.
        waitRows(fav, 3);
        assertFalse(favouriteNames().contains("Old"));

        longPress(fav, 2);
        click(fav.actionPopup.popup.getContentView(), "Play All");
        // Play All finishes the screen and returns the player intent as its result instead of
        // starting PlayerUI directly.
        assertTrue(fav.isFinishing());
        assertEquals(999, shadowOf(fav).getResultCode());
        Intent play = shadowOf(fav).getResultIntent();
        assertEquals("com.pellatia.playerui.PlayerUI", play.getComponent().getClassName());
        assertEquals(13, play.getIntExtra("PlayListId", -1));
        assertEquals("Mix", play.getStringExtra("PlayListName"));
        assertEquals("Bravo", play.getStringExtra("TrackTitle"));
        assertEquals(0, play.getIntExtra("IndexNo", -1));
    }

    @Test
    public void trackListRemovesShowsInfoAndPlays() throws Exception {
        startLibrary();
        makeList("Mix", alpha, bravo, charlie);
        // The track list is opened straight from an intent with no favourites screen behind it, so
        // only its result is checked here.
        FavoriteTrackListUI list = open(FavoriteTrackListUI.class, trackList(13, "Mix")).get();
        waitRows(list, 3);
        assertEquals("Mix (3 Songs)", list.getTitle().toString());

        // Removing position 1 (Bravo) changes the engine list, the shown rows and the count in the
        // title together.
        longPress(list, 1);
        click(list.actionPopup.popup.getContentView(), "Remove");
        waitRows(list, 2);
        assertArrayEquals(new int[] { alpha, charlie }, list("Mix"));
        assertEquals(Arrays.asList("Alpha", "Charlie"), rows(list, R.id.iTitle));
        assertEquals("Mix (2 Songs)", list.getTitle().toString());

        longPress(list, 0);
        click(list.actionPopup.popup.getContentView(), "Info");
        // Info opens a dialog whose list items are MenuItem2 entries. The first entry is the title
        // line of the long-pressed track.
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title:  Alpha", ((MenuItem2) info.getListView().getAdapter().getItem(0)).text.toString());

        // After the removal only Alpha and Charlie remain, so position 1 is Charlie and the result
        // carries IndexNo 1.
        tap(list, 1);
        assertEquals(999, shadowOf(list).getResultCode());
        Intent play = shadowOf(list).getResultIntent();
        assertEquals("Charlie", play.getStringExtra("TrackTitle"));
        assertEquals(1, play.getIntExtra("IndexNo", -1));
        assertEquals("Mix", play.getStringExtra("PlayListName"));
    }

    @Test
    public void trackListMenuModifiesAndRenamesTheList() throws Exception {
        startLibrary();
        makeList("Mix", bravo);
        makeList("Other", charlie);
        // The controller is kept so the screen can be paused and resumed after the modify result.
        // The reloaded rows are awaited only after that.
        ActivityController<FavoriteTrackListUI> c = open(FavoriteTrackListUI.class, trackList(13, "Mix"));
        FavoriteTrackListUI list = c.get();
        waitRows(list, 1);

        menu(list, app.getString(R.string.menuModifyList));
        ShadowActivity.IntentForResult modify = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(FavoriteAddUI.class.getName(), modify.intent.getComponent().getClassName());
        FavoriteAddUI add = open(FavoriteAddUI.class, modify.intent).get();
        // Row 0 checks every row when tapped. Rows 1 to 3 are Alpha, Bravo and Charlie, so only
        // Bravo, already in Mix, starts checked.
        waitRows(add, 4);
        assertEquals(Arrays.asList(false, false, true, false), checks(add));
        tap(add, 0);
        assertEquals(Arrays.asList(true, true, true, true), checks(add));
        click(add.findViewById(R.id.favadd_main_add), app.getString(R.string.menuModifyList));
        // The picker finishes with code 1000. That code and the picker's intent are then delivered
        // to the track list by hand.
        assertEquals(1000, shadowOf(add).getResultCode());
        shadowOf(list).receiveResult(modify.intent, 1000, shadowOf(add).getResultIntent());
        c.pause().resume();
        waitRows(list, 3);
        assertArrayEquals(new int[] { alpha, bravo, charlie }, list("Mix"));

        // Renaming to "other" is refused with a toast while a list named Other exists, so names
        // clash regardless of case. Other keeps its single track.
        rename(list, "other");
        assertEquals("Unable to create 'other'.", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new int[] { charlie }, list("Other"));
        // A free name renames in place: Mix leaves the names, and Road holds its three tracks in
        // the same order.
        rename(list, "Road");
        assertEquals(Arrays.asList("Other", "Road"), favouriteNames());
        assertArrayEquals(new int[] { alpha, bravo, charlie }, list("Road"));
        assertEquals("Road (3 Songs)", list.getTitle().toString());
    }

    @Test
    public void quickActionAddsToANewOrAnExistingList() throws Exception {
        startLibrary();
        // Id 0 with the name All Tracks is the same pair startLibrary uses to enumerate every
        // track.
        Intent all = screen(TrackListUI.class).putExtra("PlayListId", 0).putExtra("PlayListName", "All Tracks");
        TrackListUI tracks = open(TrackListUI.class, all).get();
        waitRows(tracks, 3);

        // Row 0 is Alpha, and picker choice 0 with no favourite list yet opens a name dialog that
        // proposes Favorite_List_0.
        addFromTrackList(tracks, 0, 0);
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Favorite_List_0", ((EditText) name.findViewById(R.id.edt_url)).getText().toString());
        ok(name);
        assertArrayEquals(new int[] { alpha }, list("Favorite_List_0"));

        // Choice 1 is now the list just made. Adding Bravo twice gives the append toast, then the
        // already-present toast, and stores Bravo once. Toasts are polled because they may appear
        // after the click returns.
        addFromTrackList(tracks, 1, 1);
        waitToast("Selected track(s) added to existing favorite list <Favorite_List_0>.");
        addFromTrackList(tracks, 1, 1);
        waitToast("Current track(s) already existing in <Favorite_List_0>.");
        assertArrayEquals(new int[] { alpha, bravo }, list("Favorite_List_0"));
    }

    @Test
    public void favouritesMenuCreatesAListOfTheCheckedTracks() throws Exception {
        startLibrary();
        // The controller is kept because saveNewList pauses and resumes FavoriteUI around the
        // result.
        ActivityController<FavoriteUI> c = open(FavoriteUI.class, screen(FavoriteUI.class));
        FavoriteUI fav = c.get();
        waitRows(fav, 2);

        // A null name keeps the proposed name, which also becomes the picker's title.
        FavoriteAddUI add = pickForNewList(fav, null);
        assertEquals("Favorite_List_0", add.getTitle().toString());
        assertEquals(app.getString(R.string.strAdd), ((TextView) add.findViewById(R.id.favadd_main_add)).getText());
        // Rows 1 and 3 are Alpha and Charlie. Row 0 would check every row.
        tap(add, 1);
        tap(add, 3);
        saveNewList(c, add);
        assertEquals("Selected track(s) added to new favorite list <Favorite_List_0>.", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new int[] { alpha, charlie }, list("Favorite_List_0"));
        // The new list shows as the third row once FavoriteUI has resumed in saveNewList.
        waitRows(fav, 3);
        assertEquals("Favorite_List_0\n2 Songs", rows(fav, R.id.LibText).get(2));
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void addingUnderAnExistingNameAppendsWithoutDuplicates() throws Exception {
        startLibrary();
        makeList("Mix", charlie);
        ActivityController<FavoriteUI> c = open(FavoriteUI.class, screen(FavoriteUI.class));
        waitRows(c.get(), 3);

        // Typing "mix" while Mix exists adds to Mix instead of creating a list. Charlie stays
        // first, Alpha is appended, and the toast uses the name as typed.
        FavoriteAddUI add = pickForNewList(c.get(), "mix");
        tap(add, 1);
        tap(add, 3);
        saveNewList(c, add);
        assertEquals("Selected track(s) added to existing favorite list <mix>.", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new int[] { charlie, alpha }, list("Mix"));
        assertEquals(Arrays.asList("Mix"), favouriteNames());
    }

    @Test
    public void builtInListsAreReadOnly() throws Exception {
        startLibrary();
        FavoriteUI fav = open(FavoriteUI.class, screen(FavoriteUI.class)).get();
        waitRows(fav, 2);
        // Row 0 is a built-in list. Its popup has no Delete, and Play All on it, with no tracks,
        // shows a toast rather than finishing the screen.
        longPress(fav, 0);
        View popup = fav.actionPopup.popup.getContentView();
        assertNull(find(popup, "Delete"));
        click(popup, "Play All");
        assertEquals("No Tracks in the favorite play list.", ShadowToast.getTextOfLatestToast());
        assertFalse(fav.isFinishing());

        // The built-in list opened with id 6 and its name gets a menu that keeps menuPref but has
        // no modify or rename items.
        FavoriteTrackListUI list = open(FavoriteTrackListUI.class, trackList(6, "Recently Played")).get();
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        View menu = shadowOf(app).getLatestPopupWindow().getContentView();
        assertNotNull(find(menu, app.getString(R.string.menuPref)));
        assertNull(find(menu, app.getString(R.string.menuModifyList)));
        assertNull(find(menu, app.getString(R.string.menuEditListName)));
    }

    @Test
    public void theTrackInUseCannotBeRemovedOrUnchecked() throws Exception {
        startLibrary();
        makeList("Mix", alpha, bravo);
        Intent lpt = new Intent().putExtra("lptTrackId", bravo).putExtra("PlayListId", 13)
                .putExtra("PlayListName", "Mix").putExtra("lptTitle", "Bravo");
        // Saving Bravo of Mix as the last played track marks it in use, both for removal in the
        // list and for its checkbox in the picker.
        LastPlayedTrack.saveFromIntent(lpt, PreferenceManager.getDefaultSharedPreferences(app));
        FavoriteTrackListUI list = open(FavoriteTrackListUI.class, trackList(13, "Mix")).get();
        waitRows(list, 2);

        // Position 1 is Bravo, so removal is refused. Alpha at position 0 is removed normally.
        longPress(list, 1);
        click(list.actionPopup.popup.getContentView(), "Remove");
        assertEquals("Track is in Use Can't delete", ShadowToast.getTextOfLatestToast());
        longPress(list, 0);
        click(list.actionPopup.popup.getContentView(), "Remove");
        waitRows(list, 1);
        assertArrayEquals(new int[] { bravo }, list("Mix"));

        menu(list, app.getString(R.string.menuModifyList));
        FavoriteAddUI add = open(FavoriteAddUI.class, shadowOf(list).getNextStartedActivityForResult().intent).get();
        waitRows(add, 4);
        // Row 2 is Bravo, the track in use.
        CheckBox locked = (CheckBox) ((ListView) add.getListView()).getChildAt(2).findViewById(R.id.favadd_checkbox);
        assertFalse(locked.isEnabled());
        // Tapping the locked row does not uncheck it. Tapping row 0 twice checks all and then
        // clears all but the locked row, so the result carries Bravo alone.
        tap(add, 2);
        tap(add, 0);
        tap(add, 0);
        assertEquals(Arrays.asList(false, false, true, false), checks(add));
        click(add.findViewById(R.id.favadd_main_add), app.getString(R.string.menuModifyList));
        Intent result = shadowOf(add).getResultIntent();
        assertEquals(1, result.getIntExtra("FavTrackCount", 0));
        assertEquals(bravo, result.getIntArrayExtra("FavTrackIds")[0]);
    }

    @Test
    public void menuDeletesSeveralListsAndAFailedDeleteIsReported() throws Exception {
        startLibrary();
        makeList("A1", alpha);
        makeList("B1", bravo);
        makeList("C1", charlie);
        FavoriteUI fav = open(FavoriteUI.class, screen(FavoriteUI.class)).get();
        waitRows(fav, 5);

        // The menu's delete dialog lists only the made lists. Items 0 and 2 are A1 and C1, which
        // leaves B1.
        menu(fav, app.getString(R.string.menuDelFmFav));
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(pick).clickOnItem(0);
        shadowOf(pick).clickOnItem(2);
        ok(pick);
        assertEquals(Arrays.asList("B1"), favouriteNames());
        waitRows(fav, 3);

        // B1 is removed directly in the engine while its row is still shown. Deleting that row
        // then fails, shows the error toast, and the adapter keeps three rows.
        cf.Pellatia_Command_RemoveCustomPlayList(13, "B1");
        longPress(fav, 2);
        click(fav.actionPopup.popup.getContentView(), "Delete");
        assertEquals(app.getString(R.string.strFavoriteListDeleteError), ShadowToast.getTextOfLatestToast());
        assertEquals(3, fav.getListView().getAdapter().getCount());
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Starts the library as the launcher does (its StartupTask starts the engine, scans the media
     * folder and starts the service).
     */
    private void startLibrary() throws Exception {
        // Three half-second files are written under the media folder before the library starts, so
        // the startup scan finds them.
        wav(new File(mediaDir(), "music/a.wav"), 0.5, 8000, 440, "Alpha", "Art", "Alb", "Gen");
        wav(new File(mediaDir(), "music/b.wav"), 0.5, 8000, 550, "Bravo", "Art", "Alb", "Gen");
        wav(new File(mediaDir(), "music/c.wav"), 0.5, 8000, 660, "Charlie", "Art", "Alb", "Gen");
        library = Robolectric.buildActivity(TabbedLibraryUI.class).setup().get();
        cf = new CCommandFramework();
        // Startup counts as finished when the tab host is visible and AudioService reports
        // running.
        waitFor("library", 20000, () -> library.getTabHost().getVisibility() == View.VISIBLE
                && AudioService.isServiceRunning());
        // Each id is fetched with a window of one track at index i. The string GetTrackInfo
        // returns for it is compared with the titles, and any title other than Alpha or Bravo is
        // stored as Charlie.
        assertEquals(3, cf.Pellatia_Command_GetTrackCount(0, "All Tracks"));
        int[] id = new int[1];
        int[] type = new int[1];
        for (int i = 0; i < 3; i++) {
            cf.Pellatia_Command_GetTrackList(0, "All Tracks", i, 1, id, type);
            String title = cf.Pellatia_Command_GetTrackInfo(id[0], 3, "");
            if (title.equals("Alpha")) alpha = id[0];
            else if (title.equals("Bravo")) bravo = id[0];
            else charlie = id[0];
        }
    }

    /**
     * Creates a list under id 13 with the given ids in order. A negative return fails the test.
     */
    private void makeList(String name, int... ids) {
        assertTrue(cf.Pellatia_Command_CreateCustomPlayList(13, name, ids, ids.length, 0) >= 0);
    }

    /**
     * Reads a list's ids in stored order. With zero tracks the array stays empty and the track
     * list is never requested.
     */
    private int[] list(String name) {
        int n = cf.Pellatia_Command_GetTrackCount(13, name);
        int[] ids = new int[n];
        if (n > 0) {
            cf.Pellatia_Command_GetTrackList(13, name, 0, n, ids, new int[n]);
        }
        return ids;
    }

    /**
     * The engine puts the count in n[0], and only the first n[0] entries of the returned names
     * count. They are copied and sorted in natural order, so comparisons ignore creation order.
     */
    private List<String> favouriteNames() {
        int[] n = new int[1];
        String[] names = cf.Pellatia_Command_GetFavoriteCount(13, n, null);
        List<String> sorted = new ArrayList<String>(Arrays.asList(names).subList(0, n[0]));
        sorted.sort(null);
        return sorted;
    }

    /**
     * Explicit intent naming an app activity by class name.
     */
    private Intent screen(Class<?> c) {
        return new Intent().setClassName(app, c.getName());
    }

    private Intent trackList(int id, String name) {
        return screen(FavoriteTrackListUI.class).putExtra("PlayListId", id).putExtra("PlayListName", name);
    }

    /**
     * setup drives the new activity through create, start and resume until it is visible, so lists
     * can load and lay out.
     */
    private <T extends Activity> ActivityController<T> open(Class<T> c, Intent intent) {
        return Robolectric.buildActivity(c, intent).setup();
    }

    /** Waits until the list holds the given number of rows, laid out (loaders run in the background). */
    private void waitRows(ListActivity a, int n) {
        // A matching row count is not enough. The rows must also be attached and laid out before
        // positions are clicked or read.
        ListView l = a.getListView();
        waitFor(n + " rows", 10000, () -> l.getAdapter() != null && l.getAdapter().getCount() == n
                && l.getChildCount() > 0 && !l.isLayoutRequested());
    }

    /**
     * Reads the given text view from each attached row, in display order.
     */
    private static List<String> rows(ListActivity a, int textId) {
        List<String> texts = new ArrayList<String>();
        ListView l = a.getListView();
        for (int i = 0; i < l.getChildCount(); i++) {
            texts.add(((TextView) l.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /**
     * Reads the checkbox state of each attached row, in display order.
     */
    private static List<Boolean> checks(FavoriteAddUI a) {
        List<Boolean> states = new ArrayList<Boolean>();
        ListView l = a.getListView();
        for (int i = 0; i < l.getChildCount(); i++) {
            states.add(((CheckBox) l.getChildAt(i).findViewById(R.id.favadd_checkbox)).isChecked());
        }
        return states;
    }

    /**
     * The position doubles as the row id. The main looper is then flushed so work posted by the
     * click runs before the test checks.
     */
    private void tap(ListActivity a, int position) {
        ListView l = a.getListView();
        l.performItemClick(l.getChildAt(position), position, position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Calls the long-click listener directly. The popup it opens is then read from the activity's
     * actionPopup.
     */
    private void longPress(ListActivity a, int position) {
        ListView l = a.getListView();
        l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(position), position, position);
    }

    /** Opens the screen's menu (Menu key) and clicks the named item. */
    private void menu(Activity a, String item) {
        // The Menu key opens a popup window, and the app's latest popup window is the one searched
        // for the item.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        click(shadowOf(app).getLatestPopupWindow().getContentView(), item);
    }

    /**
     * The dialog must start filled with the current name held in FavoriteTrackListUI.playlistName.
     */
    private void rename(FavoriteTrackListUI list, String name) {
        menu(list, app.getString(R.string.menuEditListName));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText text = (EditText) dialog.findViewById(R.id.edt_url);
        assertEquals(FavoriteTrackListUI.playlistName, text.getText().toString());
        text.setText(name);
        ok(dialog);
    }

    /** Long-press "Add To Favorite" in the track list, then the given entry of the picker. */
    private void addFromTrackList(TrackListUI tracks, int row, int choice) {
        // The row is long-pressed through its listener. "Add To Favorite" in the quick-action
        // popup opens the list picker dialog, whose item is then chosen.
        ListView l = tracks.getListView();
        l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(row), row, row);
        click(tracks.actionPopup.popup.getContentView(), "Add To Favorite");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
    }

    /** Menu "Add to Favorites", the name dialog (name typed unless null), then the check list. */
    private FavoriteAddUI pickForNewList(FavoriteUI fav, String name) {
        // OK in the name dialog makes FavoriteUI start FavoriteAddUI for result. Its intent is
        // saved in lastPick for saveNewList, and the picker built from it is returned once its
        // four rows are shown.
        menu(fav, app.getString(R.string.menuAddToFav));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (name != null) {
            ((EditText) dialog.findViewById(R.id.edt_url)).setText(name);
        }
        ok(dialog);
        ShadowActivity.IntentForResult pick = shadowOf(fav).getNextStartedActivityForResult();
        assertEquals(FavoriteAddUI.class.getName(), pick.intent.getComponent().getClassName());
        lastPick = pick.intent;
        FavoriteAddUI add = open(FavoriteAddUI.class, pick.intent).get();
        waitRows(add, 4);
        return add;
    }

    /** Clicks the Add button and hands its result back to FavoriteUI as Android would. */
    private void saveNewList(ActivityController<FavoriteUI> c, FavoriteAddUI add) {
        // Pause, result, resume follows the order Android uses when a result comes back: the
        // caller is paused, receives onActivityResult, and then resumes.
        click(add.findViewById(R.id.favadd_main_add), app.getString(R.string.strAdd));
        assertEquals(1000, shadowOf(add).getResultCode());
        c.pause();
        shadowOf(c.get()).receiveResult(lastPick, 1000, shadowOf(add).getResultIntent());
        c.resume();
    }

    /** The dialog's positive button; its listener runs from the main looper. */
    private static void ok(AlertDialog dialog) {
        // The click is followed by a main-looper flush so the listener's work is done before the
        // test continues.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Polls the latest toast for up to ten seconds, since it may be shown after the action
     * returns.
     */
    private void waitToast(String text) {
        waitFor(text, 10000, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Clicks the view that handles clicks on the text shown. */
    private static void click(View root, String text) {
        // Finds the exact text, then climbs the parents to the first view with a click listener,
        // since the text may sit inside the clickable item.
        View v = find(root, text);
        assertNotNull("no \"" + text + "\"", v);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first match in child order. contentEquals compares the
     * characters, so a styled text still matches a plain string.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
