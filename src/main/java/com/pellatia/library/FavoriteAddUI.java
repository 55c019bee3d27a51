/*
 * Shows the tracks of one playlist with checkboxes so the user can pick tracks to add, or change
 * which ones are picked. onCreate applies the orientation preference, finishes if the audio
 * service isn't running, and wires up the list and the add button. onResume reads the playlist
 * name, the id and any existing track ids from the intent, then fetches each track id through the
 * framework. It builds the parallel static lists trackIds and checkedStates before setting the
 * adapter. syncSelectAll keeps the select-all row in line with the track rows.
 */
package com.pellatia.library;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.pellatia.utils.CCommandFramework;
import com.pellatia.utils.CTrackInfo;
import com.pellatia.utils.LastPlayedTrack;
import com.pellatia.wp.R;

import java.util.ArrayList;

/**
 * Lets the user check tracks of a playlist. Position 0 in trackIds and checkedStates is a "select
 * all" row, so track i sits at index i + 1.
 */
public class FavoriteAddUI extends ListActivity {
    /**
     * Number of tracks in the playlist, or 0 when it has none; trackIds and checkedStates hold one
     * more entry than this.
     */
    private static int trackCount;

    /**
     * Reset to -1 on every onCreate.
     */
    static int lockedPosition = -1;
    private FavoriteAddAdapter adapter;
    private ListView listView;
    static CCommandFramework framework;
    static SharedPreferences preferences;
    public static CTrackInfo trackInfo;
    static String playlistName;
    /**
     * True in modify mode unless the last played track is in the playlist but not among the
     * existing track ids.
     */
    static boolean hasPlayingTrack = false;
    static ArrayList trackIds;
    private static int playListId;
    static ArrayList checkedStates;
    /**
     * Sized to trackCount on each onResume that finds tracks.
     */
    static int[] selectedTrackIds;
    private static int[] trackIdBuf;
    private static int[] trackFlagBuf;

    /**
     * Sets the select-all row to checked only when every track is checked. Its view is updated
     * while it is shown.
     */
    public final void syncSelectAll() {
        // Counts checked tracks at indices 1 to trackCount; for example, 3 tracks with 3 checked
        // mark the select-all row checked, and 2 of 3 clear it.
        int checkedCount = 0;
        for (int i = 0; i < trackCount; i++) {
            if ((Boolean)FavoriteAddUI.checkedStates.get(i + 1)) {
                checkedCount++;
            }
        }
        boolean allChecked;
        if (checkedCount == trackCount) {
            allChecked = true;
        } else {
            allChecked = false;
        }
        // The select-all row is child 0 only while the list is scrolled to its top.
        FavoriteAddUI.checkedStates.set(0, allChecked);
        // When the list is scrolled, the index is negative and getChildAt returns null, so only
        // the stored state changes.
        View firstView = this.listView.getChildAt(-this.listView.getFirstVisiblePosition());
        if (firstView != null) {
            FavoriteAddViewHolder holder = (FavoriteAddViewHolder)firstView.getTag();
            if (holder != null) {
                holder.checkBox.setChecked(allChecked);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int currentOrientation = getRequestedOrientation();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String screenOrientation = preferences.getString("prefKeyOrientation", "0");

        // Only the values Landscape and Portrait force an orientation, and only when it differs
        // from the current request; the default "0" leaves it alone.
        if (screenOrientation.equalsIgnoreCase("Landscape")) {
            if (currentOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (screenOrientation.equalsIgnoreCase("Portrait")) {
            if (currentOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // finish() only schedules closing, so the setup below still runs.
        if (!AudioService.isServiceRunning()) {
            finish();
        }
        setContentView(R.layout.favadd_main);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        framework = AudioService.initFramework(this);
        lockedPosition = -1;
        hasPlayingTrack = false;

        listView = findViewById(android.R.id.list);
        listView.setItemsCanFocus(false);
        listView.setOnItemClickListener(new FavoriteAddItemClickListener(this));

        Button btnAdd = findViewById(R.id.favadd_main_add);
        btnAdd.setText(R.string.strAdd);
        btnAdd.setOnClickListener(new FavoriteAddSaveListener(this));
    }

    @Override
    protected void onResume() {
        // Orientation and theme are applied again on every resume, so a preference changed while
        // this screen was paused takes effect.
        int currentOrientation = getRequestedOrientation();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String screenOrientation = preferences.getString("prefKeyOrientation", "0");
        if (screenOrientation.equalsIgnoreCase("Landscape")) {
            if (currentOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (screenOrientation.equalsIgnoreCase("Portrait")) {
            if (currentOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        PreferencesUI.loadTheme(this);

        Intent callerIntent = getIntent();
        playlistName = callerIntent.getStringExtra("PlayListName");
        // Integer.MIN_VALUE stands in for a missing id, and the name is passed alongside it to
        // every framework call.
        playListId = callerIntent.getIntExtra("PlayListId", Integer.MIN_VALUE);
        ArrayList<Integer> existingTrackIds = callerIntent.getIntegerArrayListExtra("FavTrackIds");
        // The presence of FavTrackIds switches to modify mode: the button is relabelled and the
        // listed tracks start checked.
        if (existingTrackIds != null) {
            Button btnAdd = findViewById(R.id.favadd_main_add);
            btnAdd.setText(R.string.menuModifyList);
            hasPlayingTrack = true;
        }

        trackCount = framework.Pellatia_Command_GetTrackCount(playListId, playlistName);
        if (trackCount > 0) {
            adapter = new FavoriteAddAdapter(this);
            trackInfo = new CTrackInfo();
            trackIdBuf = new int[1];
            trackFlagBuf = new int[1];
            selectedTrackIds = new int[trackCount];
            trackIds = new ArrayList();
            checkedStates = new ArrayList();
            int checkedCount = 0;
            int lastPlayedId = LastPlayedTrack.getIntValue("lptTrackId", preferences);
            for (int i = 0; i < trackCount; i++) {
                // Tracks are fetched one at a time into one-element buffers. When a fetch fails,
                // -1 is stored and checked for membership.
                int result = framework.Pellatia_Command_GetTrackList(playListId, playlistName, i, 1, trackIdBuf, trackFlagBuf);
                if (result == 0) {
                    trackIds.add(trackIdBuf[0]);
                } else {
                    trackIdBuf[0] = -1;
                    trackIds.add(-1);
                }
                if (existingTrackIds != null) {
                    // A failed fetch compares -1 against the existing ids.
                    if (existingTrackIds.contains(new Integer(trackIdBuf[0]))) {
                        checkedStates.add(true);
                        checkedCount++;
                    } else {
                        if (lastPlayedId == trackIdBuf[0]) {
                            hasPlayingTrack = false;
                        }
                        checkedStates.add(false);
                    }
                } else {
                    checkedStates.add(false);
                }
            }
            // The select-all row is inserted at index 0 after the loop, shifting track i to i + 1,
            // and starts checked only when every track was preselected.
            trackIds.add(0, -1);
            if (checkedCount == trackCount) {
                checkedStates.add(0, true);
            } else {
                checkedStates.add(0, false);
            }
            setListAdapter(adapter);
        } else {
            // A negative count is reset to 0 before the screen closes.
            trackCount = 0;
            Toast.makeText(this, "No tracks found to add in " + playlistName, Toast.LENGTH_SHORT).show();
            finish();
        }
        setTitle(playlistName);
        // super.onResume runs last, after the adapter and lists are ready.
        super.onResume();
    }
}
