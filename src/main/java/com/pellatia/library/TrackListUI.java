/*
 * Shows the tracks of one playlist, chosen by the "PlayListId" and "PlayListName" extras. A tapped
 * track is returned to the caller as a result instead of starting playback here. Each onResume
 * reloads everything: it counts the tracks through the command framework, builds the title, and
 * fills trackIds one id per call. refreshTrackList then copies trackIds into visibleTrackIds in
 * stored or reversed order. Much of the state is static, so all instances share it. onCreate
 * creates the framework that onResume depends on.
 */
package com.pellatia.library;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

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

public class TrackListUI extends ListActivity implements TrackSelectListener, SelectionCallback {

    public static String playlistName;
    public static Bitmap albumArt;
    public static int playlistId;
    public static CTrackInfo trackInfo;
    /**
     * Track ids in framework order, one per index, with -1 wherever a lookup failed.
     */
    private static ArrayList trackIds = new ArrayList();
    private static TrackListAdapter2 trackAdapter;
    /**
     * Ids in display order, rebuilt from trackIds on every refreshTrackList call.
     */
    static ArrayList visibleTrackIds = new ArrayList();
    static CCommandFramework commandFramework;
    QuickActionPopup actionPopup;
    View selectedRowView;
    int savedPosition;
    FavoriteMenu controller;
    private SharedPreferences prefs;
    /**
     * Reused for both the incoming launch intent and the result intent built when a row is tapped.
     */
    static Intent intent;

    /**
     * Count from the last Pellatia_Command_GetTrackCount call; it also bounds the id loops and
     * maps reversed rows back to indices.
     */
    static int trackCount;

    /**
     * Fills visibleTrackIds by the stored sort order. Order 0 keeps the order, and order 1
     * reverses it, so [7, 3, 9] becomes [9, 3, 7]. Any other value leaves the list empty. Setting
     * the adapter again makes the list reload.
     */
    private void refreshTrackList() {
        int sortBy = controller.loadSortOrder();
        visibleTrackIds.clear();

        if (sortBy == 0) {

            visibleTrackIds.addAll(trackIds);

        } else if (sortBy == 1) {

            for (int i = trackIds.size() - 1; i >= 0; i--) {
                visibleTrackIds.add(trackIds.get(i));
            }
        }

        ListView list = (ListView) this.findViewById(android.R.id.list);
        list.setAdapter(trackAdapter);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The popup menu is hidden on every configuration change this activity receives.
        controller.hideMenu();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FavoriteMenu.applyOrientation(this);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // finish() only schedules the close, so the rest of onCreate still runs.
        if (!AudioService.isServiceRunning()) {

            finish();

        }
        this.controller = new FavoriteMenu(1, this);
        this.controller.setMenuCallback(this);
        this.controller.setInflater(getLayoutInflater());
        this.controller.setOnMenuListener(this);
        this.controller.markDismissed();
        this.controller.setPortraitColumns(5);
        this.controller.setLandscapeColumns(5);
        this.controller.buildSortMenu();
        // The framework is kept in a static field because onResume and onTrackSelected call it
        // without creating it.
        commandFramework = AudioService.initFramework(this);
        trackInfo = new CTrackInfo();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.generic_list);
        // Three long-press actions are built, each with a title, icon and its own listener holding
        // this activity, and all three go to the list's long-click listener.
        LastPlayedTrack favItem = new LastPlayedTrack();
        favItem.setTitle("Add To Favorite");
        favItem.setDrawable(getResources().getDrawable(R.drawable.omenu_addfav));
        favItem.setClickListener(new TrackListReverseListener(this));
        LastPlayedTrack playItem = new LastPlayedTrack();
        playItem.setTitle("Play");
        playItem.setDrawable(getResources().getDrawable(R.drawable.now_playing));
        playItem.setClickListener(new TrackPickListener(this));
        LastPlayedTrack infoItem = new LastPlayedTrack();
        infoItem.setTitle("Info");
        infoItem.setDrawable(getResources().getDrawable(R.drawable.omenu_trackinfo));
        infoItem.setClickListener(new TrackListPlayListener(this));
        ListView list = (ListView) this.findViewById(android.R.id.list);
        list.setOnItemLongClickListener(new TrackListLongClickListener(this, favItem, playItem, infoItem));
    }

    @Override
    protected void onDestroy() {
        if (albumArt != null) {
            // recycle() frees the bitmap's pixels; onResume assigns a new one from
            // getDefaultArtwork before it is used again.
            albumArt.recycle();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The Menu key toggles the menu and is consumed. Back is consumed only to close an open
        // menu, and other keys get the default handling.
        boolean returnValue = true;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            this.controller.toggleMenu(this.findViewById(android.R.id.list));
        } else if (keyCode == KeyEvent.KEYCODE_BACK && this.controller.isMenuShowing()) {
            this.controller.hideMenu();
        } else {
            returnValue = super.onKeyDown(keyCode, event);
        }
        return returnValue;
    }

    @Override
    protected void onListItemClick(ListView list, View v, int pos, long id) {

        // Builds a result naming the player class for this playlist, the title and the tapped
        // index, then closes; the caller gets result code 999.
        TrackListUI.intent = new Intent();
        String className = CTrackInfo.getPlayerClassName(PreferenceManager.getDefaultSharedPreferences(this), playlistId);
        TrackListUI.intent.setClassName(this.getString(R.string.strPackageName), className);
        TrackListUI.intent.putExtra("PlayListId", playlistId);
        TrackListUI.intent.putExtra("PlayListName", playlistName);
        TrackViewHolder trackTag = (TrackViewHolder) v.getTag();
        TrackListUI.intent.putExtra("TrackTitle", trackTag.titleView.getText());
        TrackListUI.intent.putExtra("CallFromNotification", 0);
        // The row is mapped back to the framework index. When sorted in reverse with trackCount
        // 10, row 0 becomes index 9 and row 9 becomes index 0.
        if (this.controller.loadSortOrder() == 0) {
            TrackListUI.intent.putExtra("IndexNo", pos);
        } else {
            TrackListUI.intent.putExtra("IndexNo", trackCount - pos - 1);
        }
        this.setResult(999, TrackListUI.intent);
        this.finish();
    }

    @Override
    protected void onPause() {
        if (this.controller.isMenuShowing()) {
            this.controller.hideMenu();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        FavoriteMenu.applyOrientation(this);
        PreferencesUI.loadTheme(this);
        TrackListUI.intent = this.getIntent();
        TrackListUI.playlistName = TrackListUI.intent.getStringExtra("PlayListName");
        // A missing id extra reads as Integer.MIN_VALUE, which is then passed to the framework as
        // it is.
        TrackListUI.playlistId = TrackListUI.intent.getIntExtra("PlayListId", Integer.MIN_VALUE);
        TrackListUI.trackCount = commandFramework.Pellatia_Command_GetTrackCount(TrackListUI.playlistId, TrackListUI.playlistName);
        // With no tracks the activity closes with result -555. Playlist id 8 is the exception: it
        // stays open and shows an empty list.
        if (TrackListUI.trackCount <= 0) {
            Toast.makeText(this, "No tracks found in " + TrackListUI.playlistName + " playlist", Toast.LENGTH_SHORT).show();
            if (TrackListUI.playlistId != 8) {
                this.setResult(-555);
                this.finish();
            }
        }
        String trackListTitle = TrackListUI.intent.getStringExtra("TrackListTitle");
        // Without a "TrackListTitle" extra the title is the name plus the count. Counts 0 and 1
        // use strSong, so a count of 1 gives name, " (1 ", strSong, ")". All other counts,
        // negative ones included, use strSongs.
        if (trackListTitle == null) {
            if (TrackListUI.trackCount == 0 || TrackListUI.trackCount == 1) {
                StringBuilder builder = new StringBuilder(String.valueOf(TrackListUI.playlistName));
                builder.append(" (").append(TrackListUI.trackCount).append(" ").append(this.getResources().getString(R.string.strSong)).append(")");
                trackListTitle = builder.toString();
            } else {
                StringBuilder builder = new StringBuilder(String.valueOf(TrackListUI.playlistName));
                builder.append(" (").append(TrackListUI.trackCount).append(" ").append(this.getResources().getString(R.string.strSongs)).append(")");
                trackListTitle = builder.toString();
            }
        }
        this.setTitle(trackListTitle);
        TrackListUI.albumArt = CTrackInfo.getDefaultArtwork(this, TrackListUI.playlistId);
        int[] trackId = new int[1];
        int[] status = new int[1];
        TrackListUI.trackIds.clear();
        // Each call fetches one id at index i. A negative code stores -1 so list positions still
        // line up with framework indices.
        for (int i = 0; i < TrackListUI.trackCount; i++) {
            int code = commandFramework.Pellatia_Command_GetTrackList(TrackListUI.playlistId, TrackListUI.playlistName, i, 1, trackId, status);
            if (code >= 0) {
                TrackListUI.trackIds.add(Integer.valueOf(trackId[0]));
            } else {
                TrackListUI.trackIds.add(Integer.valueOf(-1));
            }
        }
        LastPlayedTrack.setupClick(this, R.id.tracklist_resume_bar);
        LastPlayedTrack.updateViews(this);
        // A new adapter is made on each resume before the sorted list is rebuilt and attached.
        TrackListUI.trackAdapter = new TrackListAdapter2(this);
        this.refreshTrackList();
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public final void onSelect(PlaybackPosition selectedItem) {
        // Forwards the chosen menu entry's index to the controller, which performs the action.
        this.controller.performAction(selectedItem.getIndexNo());
    }

    @Override
    public final void onTrackSelected(String item, int action) {
        // Action 0 re-sorts. Action 2 reloads ids from the framework, action 3 opens item as a
        // streaming URL, and action 5 adds item to favorites.
        if (action == 0) {
            this.refreshTrackList();
        } else if (action == 2) {
            TrackListUI.trackCount = commandFramework.Pellatia_Command_GetTrackCount(TrackListUI.playlistId, TrackListUI.playlistName);
            // Unlike in onResume, playlist 8 is not exempt: an empty reload closes the activity
            // with result -999.
            if (TrackListUI.trackCount <= 0) {
                Toast.makeText(this, "No tracks found in " + TrackListUI.playlistName + " playlist", Toast.LENGTH_SHORT).show();
                this.setResult(-999);
                this.finish();
            }
            int[] trackId = new int[1];
            int[] status = new int[1];
            TrackListUI.trackIds.clear();
            for (int i = 0; i < TrackListUI.trackCount; i++) {
                int code = commandFramework.Pellatia_Command_GetTrackList(TrackListUI.playlistId, TrackListUI.playlistName, i, 1, trackId, status);
                if (code >= 0) {
                    TrackListUI.trackIds.add(Integer.valueOf(trackId[0]));
                } else {
                    TrackListUI.trackIds.add(Integer.valueOf(-1));
                }
            }
            this.refreshTrackList();
        } else if (action == 3) {
            CTrackInfo.openStreamingUrl(this, this.prefs, item);
        } else if (action == 5) {
            this.controller.addToFavorites(item);
        }
        // After a reload, the resume bar is refreshed only when nothing is playing. For action 40
        // it is always refreshed.
        boolean isPlaying = this.prefs.getBoolean("IsPlaybackOn", false);
        if (action == 2 && !isPlaying || action == 40) {
            LastPlayedTrack.updateViews(this);
        }
    }

}
