package com.pellatia.library;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.pellatia.utils.CCommandFramework;
import com.pellatia.utils.FavoriteMenu;
import com.pellatia.utils.LastPlayedTrack;
import com.pellatia.utils.PlaybackPosition;
import com.pellatia.utils.QuickActionPopup;
import com.pellatia.utils.SelectionCallback;
import com.pellatia.utils.TrackSelectListener;
import com.pellatia.wp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The favourites screen (library tab and the player's playlist chooser): the built-in lists
 * (strarrFavList, ids 6 and 7) followed by the user's favourite lists (id 13, by name). A tap opens
 * the list's tracks; a long press offers Play all and, for favourite lists, Delete. A list to play
 * is returned to the caller with result 999.
 */
public class FavoriteUI extends ListActivity implements TrackSelectListener, SelectionCallback {
    static CCommandFramework commandFramework;
    /**
     * These are static and refilled on every resume.
     */
    static ArrayList<String> favoritePlaylists = new ArrayList<String>();
    static List builtInPlaylists;
    static ListAdapter playlistAdapter;
    static Intent trackIntent;

    QuickActionPopup actionPopup;
    int selectedPosition;
    View selectedRowView;
    LastPlayedTrack playAllMenuItem;
    LastPlayedTrack deleteMenuItem;
    private FavoriteMenu menuController;
    private SharedPreferences prefs;

    /** Rows start with the built-in lists, then the favourite lists. */
    static String getPlaylistName(int position) {
        // Built-in rows come first. For example, with 2 built-in names, row 3 is favourite 1.
        if (position < builtInPlaylists.size()) {
            return (String) builtInPlaylists.get(position);
        }
        return favoritePlaylists.get(position - builtInPlaylists.size());
    }

    static int getPlaylistId(int position) {
        // Built-in row 0 gives id 6 and row 1 gives id 7. Every favourite row gives 13, so
        // favourites are told apart only by name.
        return position < builtInPlaylists.size() ? 6 + position : 13;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FavoriteMenu.applyOrientation(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.generic_list);
        commandFramework = AudioService.initFramework(this);
        // Arrays.asList gives a fixed-size list, so built-in rows cannot be added or removed
        // through it.
        builtInPlaylists = Arrays.asList(getResources().getStringArray(R.array.strarrFavList));

        playAllMenuItem = new LastPlayedTrack();
        playAllMenuItem.setTitle("Play All");
        playAllMenuItem.setDrawable(getResources().getDrawable(R.drawable.now_playing));
        playAllMenuItem.setClickListener(new PlayFavoriteClickListener(this));
        deleteMenuItem = new LastPlayedTrack();
        deleteMenuItem.setTitle("Delete");
        deleteMenuItem.setDrawable(getResources().getDrawable(R.drawable.omenu_deletefav));
        deleteMenuItem.setClickListener(new DeletePlaylistClickListener(this));
        getListView().setOnItemLongClickListener(new FavoriteLongClickListener(this));
    }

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
        menuController.setPortraitColumns(5);
        menuController.setLandscapeColumns(5);
        menuController.buildFavoritesMenu();

        int[] count = new int[1];
        String[] names = commandFramework.Pellatia_Command_GetFavoriteCount(13, count, null);
        // The list is static and refilled on every resume. Without clearing it first, every row
        // would repeat.
        favoritePlaylists.clear();
        for (int i = 0; i < count[0]; i++) {
            favoritePlaylists.add(names[i]);
        }
        // Only the first count[0] names the engine returned were copied above.
        menuController.fillSortedList(count[0], favoritePlaylists);
        playlistAdapter = new FavoriteListAdapter(this);
        setListAdapter(playlistAdapter);

        LastPlayedTrack.setupClick(this, R.id.tracklist_resume_bar);
        LastPlayedTrack.updateViews(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (menuController.isMenuShowing()) {
            menuController.hideMenu();
        }
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            menuController.toggleMenu(findViewById(android.R.id.list));
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && menuController.isMenuShowing()) {
            menuController.hideMenu();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onListItemClick(ListView list, View v, int position, long id) {
        Intent intent = new Intent();
        intent.setClassName(getString(R.string.strPackageName), "com.pellatia.library.FavoriteTrackListUI");
        // FavoriteTrackListUI reads this pair as PlayListId and PlayListName.
        intent.putExtra("PlayListId", getPlaylistId(position));
        intent.putExtra("PlayListName", getPlaylistName(position));
        // 9999 marks a return from a track list, and a result of 999 from it means play.
        startActivityForResult(intent, 9999);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 9999 && resultCode == 999) {
            play(data);
        } else if (requestCode == 1000 && resultCode == 1000) {
            // The tracks picked for the list named in the "Add to favourites" dialog.
            String name = data.getStringExtra("FavListName");
            // The track ids are handed over first, because addToFavorites takes only the list
            // name.
            menuController.setTrackIds(data.getIntArrayExtra("FavTrackIds"), data.getIntExtra("FavTrackCount", 0));
            FavoriteMenu.showFavoriteResult(name, menuController.addToFavorites(name));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Passes a list or track to play (result 999) up to the caller, and this screen closes. The
     * library tab has no caller behind it, so it starts the player itself, as the Audio tab does;
     * a list's resume bar asks to continue (2), which a new player does as a resume (1).
     */
    final void play(Intent player) {
        if (getParent() != null) {
            if (player.getIntExtra("CallFromNotification", 0) == 2) {
                player.putExtra("CallFromNotification", 1);
            }
            startActivity(player);
            return;
        }
        // 999 tells the caller to play the list or track named in the intent.
        setResult(999, player);
        finish();
    }

    @Override
    public final void onSelect(PlaybackPosition item) {
        // The names are passed fresh each time, since deletions change favoritePlaylists.
        menuController.setFavoriteNames(favoritePlaylists.toArray(new String[favoritePlaylists.size()]));
        menuController.performAction(item.getIndexNo());
    }

    @Override
    public final void onTrackSelected(String name, int id) {
        if (id == 5) {
            // The tracks of the new list are picked from all tracks.
            Intent intent = new Intent();
            intent.setClassName(getString(R.string.strPackageName), "com.pellatia.library.FavoriteAddUI");
            intent.putExtra("PlayListId", 0);
            intent.putExtra("PlayListName", name);
            startActivityForResult(intent, 1000);
        } else if (id == 6) {
            // One call for each list checked in the "Delete from favourites" dialog.
            if (commandFramework.Pellatia_Command_RemoveCustomPlayList(13, name) == 0) {
                // This removes by name, taking the first equal entry, not by position.
                favoritePlaylists.remove(name);
                // Setting the adapter again makes the list redraw without the removed row.
                setListAdapter(playlistAdapter);
            } else {
                Toast.makeText(getApplicationContext(), R.string.strFavoriteListDeleteError, Toast.LENGTH_SHORT).show();
            }
        } else if (((id == 2) && !prefs.getBoolean("IsPlaybackOn", false)) || (id == 40)) {
            LastPlayedTrack.updateViews(this);
        }
    }
}
