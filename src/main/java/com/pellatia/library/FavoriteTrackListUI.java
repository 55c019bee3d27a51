package com.pellatia.library;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pellatia.utils.CCommandFramework;
import com.pellatia.utils.CTrackInfo;
import com.pellatia.utils.FavoriteMenu;
import com.pellatia.utils.LastPlayedTrack;
import com.pellatia.utils.PlaybackPosition;
import com.pellatia.utils.QuickActionPopup;
import com.pellatia.utils.SelectionCallback;
import com.pellatia.utils.TrackSelectListener;
import com.pellatia.wp.R;

import java.util.ArrayList;

/**
 * The tracks of one built-in or favourite list, loaded by SortPlaylistTask each time the screen
 * comes to the front. A tap plays a track (result 999); a long press offers play, info and, except
 * for the built-in lists 6 and 7, remove. The menu of a favourite list modifies (FavoriteAddUI,
 * result 1000) and renames it.
 */
public class FavoriteTrackListUI extends ListActivity implements TrackSelectListener, SelectionCallback {
    /**
     * These fields are static, so a second instance of this screen overwrites the first one's list
     * id, name and tracks.
     */
    static CCommandFramework framework;
    static int playlistId;
    static String playlistName;
    static Intent resultIntent;
    static int trackCount;
    /**
     * The ids of the shown tracks. renameList reads the first trackCount of them, so trackCount
     * must never exceed the list's size.
     */
    static ArrayList<Integer> trackIds = new ArrayList<Integer>();
    static ListAdapter adapter;
    static CTrackInfo trackInfo;
    static Bitmap defaultArtwork;

    QuickActionPopup actionPopup;
    int selectedPosition;
    View selectedRowView;
    FavoriteMenu menuController;
    SharedPreferences preferences;
    LastPlayedTrack playItem;
    LastPlayedTrack trackInfoItem;
    LastPlayedTrack removeFromFavoriteItem;

    /** The title is the name followed by the count, e.g. "Mix (2 Songs)". */
    final void setPlaylistTitle(String name, int count) {
        // A count of 0 or 1 takes strSong and any other count takes strSongs, so 0 reads as
        // "Song", not "Songs".
        int unit = (count == 0 || count == 1) ? R.string.strSong : R.string.strSongs;
        setTitle(name + " (" + count + " " + getResources().getString(unit) + ")");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FavoriteMenu.applyOrientation(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.generic_list);
        framework = AudioService.initFramework(this);
        trackInfo = new CTrackInfo();
        // Integer.MIN_VALUE marks a missing extra. It matches neither 6 nor 7, so such a list gets
        // the edit menu.
        playlistId = getIntent().getIntExtra("PlayListId", Integer.MIN_VALUE);
        playlistName = getIntent().getStringExtra("PlayListName");
        defaultArtwork = CTrackInfo.getDefaultArtwork(this, playlistId);

        playItem = new LastPlayedTrack();
        playItem.setTitle("Play");
        playItem.setDrawable(getResources().getDrawable(R.drawable.now_playing));
        playItem.setClickListener(new EditTrackClickListener(this));
        trackInfoItem = new LastPlayedTrack();
        trackInfoItem.setTitle("Info");
        trackInfoItem.setDrawable(getResources().getDrawable(R.drawable.omenu_trackinfo));
        trackInfoItem.setClickListener(new TrackOptionsClickListener(this));
        removeFromFavoriteItem = new LastPlayedTrack();
        removeFromFavoriteItem.setTitle("Remove");
        removeFromFavoriteItem.setDrawable(getResources().getDrawable(R.drawable.omenu_deletefav));
        removeFromFavoriteItem.setClickListener(new TrackDeleteClickListener(this));
        getListView().setOnItemLongClickListener(new TrackLongClickListener(this));
    }

    /** Also called by TrackDeleteClickListener to reload the list after a removal. */
    @Override
    protected void onResume() {
        FavoriteMenu.applyOrientation(this);
        PreferencesUI.loadTheme(this);
        // FavoriteMenu's dialogs use the context of the last FavoriteMenu made, so the menu is made
        // each time this screen comes to the front.
        menuController = new FavoriteMenu(1, this);
        menuController.setMenuCallback(this);
        menuController.setInflater(getLayoutInflater());
        menuController.setOnMenuListener(this);
        menuController.markDismissed();
        menuController.setPortraitColumns(4);
        menuController.setLandscapeColumns(4);
        // the built-in lists cannot be modified or renamed
        if (playlistId == 6 || playlistId == 7) {
            menuController.rebuildBaseMenu();
        } else {
            menuController.buildEditListMenu();
        }
        setTitle(playlistName);
        // The tracks are loaded again on every resume, so changes made on another screen show when
        // this one returns.
        new SortPlaylistTask(this).execute();

        LastPlayedTrack.setupClick(this, R.id.tracklist_resume_bar);
        LastPlayedTrack.updateViews(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // An open menu is hidden before the pause so it is not left showing over another screen.
        if (menuController.isMenuShowing()) {
            menuController.hideMenu();
        }
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The Menu key opens the custom menu. Returning true stops the system options menu.
            menuController.toggleMenu(findViewById(android.R.id.list));
            return true;
        }
        // With the menu open, Back only closes it, so a second press is needed to leave the
        // screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && menuController.isMenuShowing()) {
            menuController.hideMenu();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onListItemClick(ListView list, View v, int position, long id) {
        // A tap plays the track as the long-press "Play" action does.
        selectedPosition = position;
        selectedRowView = v;
        // This calls the same listener as the popup's Play entry. selectedPosition and
        // selectedRowView are set just before it runs.
        playItem.getClickListener().onClick(v);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both codes must be 1000: the request is the modify picker, and the result is its
        // confirm.
        if (requestCode == 1000 && resultCode == 1000) {
            // The list is made anew with the tracks checked in FavoriteAddUI; onResume reloads it.
            framework.Pellatia_Command_CreateCustomPlayList(13, playlistName, data.getIntArrayExtra("FavTrackIds"),
                    data.getIntExtra("FavTrackCount", 0), 0);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onSelect(PlaybackPosition item) {
        // Entry 11 is handled here because the picker needs trackIds. Every other entry goes to
        // FavoriteMenu with this list's name.
        if (item.getIndexNo() == 11) {
            // Modify list: all tracks, with this list's tracks checked.
            Intent intent = new Intent();
            intent.setClassName(getString(R.string.strPackageName), "com.pellatia.library.FavoriteAddUI");
            intent.putExtra("PlayListId", 0);
            intent.putExtra("PlayListName", playlistName);
            // A copy of the current ids is passed, so later reloads of trackIds do not change what
            // the picker receives.
            intent.putIntegerArrayListExtra("FavTrackIds", new ArrayList<Integer>(trackIds));
            startActivityForResult(intent, 1000);
        } else {
            menuController.setFavoriteListName(playlistName);
            menuController.performAction(item.getIndexNo());
        }
    }

    @Override
    public final void onTrackSelected(String name, int id) {
        // Id 12 carries the new name for a rename. Ids 2 and 40 refresh the resume bar, and 2 does
        // so only while IsPlaybackOn is false.
        if (id == 12) {
            renameList(name);
        } else if (((id == 2) && !preferences.getBoolean("IsPlaybackOn", false)) || (id == 40)) {
            LastPlayedTrack.updateViews(this);
        }
    }

    /**
     * The list is made anew under the new name and the old one removed. A name already in use,
     * this list's own included (names match ignoring case), is refused.
     */
    private void renameList(String name) {
        // count is an out parameter filled by the call. Only the first count[0] entries of names
        // are read.
        int[] count = new int[1];
        String[] names = framework.Pellatia_Command_GetFavoriteCount(13, count, null);
        for (int i = 0; i < count[0]; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                // The same -1 result is shown for a name that is taken and for a create that
                // fails.
                FavoriteMenu.showFavoriteResult(name, -1);
                return;
            }
        }
        // The engine takes an int[], so the first trackCount ids are copied out of the Integer
        // list.
        int[] ids = new int[trackCount];
        for (int i = 0; i < trackCount; i++) {
            ids[i] = trackIds.get(i);
        }
        // The new list is made before the old one is removed, so a failed create leaves the old
        // list as it was.
        if (framework.Pellatia_Command_CreateCustomPlayList(13, name, ids, trackCount, 0) < 0) {
            FavoriteMenu.showFavoriteResult(name, -1);
            return;
        }
        framework.Pellatia_Command_RemoveCustomPlayList(13, playlistName);
        playlistName = name;
        // The intent's name is kept in step with playlistName.
        getIntent().putExtra("PlayListName", name);
        // The count is unchanged, because the same track ids were copied into the new list.
        setPlaylistTitle(playlistName, trackCount);
    }
}
