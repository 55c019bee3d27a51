/*
 * Lists the tracks of the playlist named by the intent extras and lets the user pick one to play.
 * Track ids are read one by one from the command framework into trackIds. displayOrder is that
 * list either as is or reversed, depending on the stored sort order, and playlist 13 always keeps
 * its original order. Picking a row returns result 999 to the caller, with the row mapped back to
 * its original index. onTrackSelected lets other code re-sort the list, reload the tracks, open a
 * stream or re-highlight the last played track.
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
import com.pellatia.utils.SelectionCallback;
import com.pellatia.utils.TrackSelectListener;
import com.pellatia.wp.R;

import java.util.ArrayList;

public class NowPlayingUI extends ListActivity implements TrackSelectListener, SelectionCallback {

	static int nTrackCount;
	static SharedPreferences prefs;
	
	private static NowPlayingAdapter adapter;
	static Bitmap artwork;
	private FavoriteMenu menuHelper;
	private ListView listView;
	
	private static String strPlayListName;
	private static int nPlayListId;
	
	public static int actualPlaylistId;
	public static CTrackInfo trackInfo;
	private static Intent intent;
	/**
	 * Holds one entry per track position, with -1 where the framework call failed, so its indices
	 * line up with the framework's track positions.
	 */
	private static ArrayList trackIds = new ArrayList();
	static ArrayList displayOrder = new ArrayList();
	static int playingPosition;
	static CCommandFramework commandFramework;
	
	/**
	 * Builds displayOrder from trackIds and scrolls to the last played track's row. Under reversed
	 * order the stored IndexNo is flipped: with 10 tracks, IndexNo 2 becomes row 10-2-1 = 7.
	 */
	private void refreshList() {
		int sortOrder = menuHelper.loadSortOrder();
		// Playlist 13 ignores the stored sort order.
		if(actualPlaylistId == 13){
			sortOrder = 0;
		}
		int curPosition = LastPlayedTrack.getIntValue("IndexNo", prefs);
		this.displayOrder.clear();
		// Any sort order other than 0 or 1 leaves displayOrder empty.
		if(sortOrder == 0){
			displayOrder.addAll(this.trackIds);
		} else if (sortOrder == 1) {
			for (int i = this.trackIds.size() - 1; i >= 0; i--) {
				displayOrder.add(this.trackIds.get(i));
			}
			curPosition = this.trackIds.size() - curPosition - 1;
		}
		listView = findViewById(android.R.id.list);
		listView.setAdapter(adapter);
		listView.setSelection(curPosition);
	}
	@Override
	public final void onSelect(PlaybackPosition track) {		
		menuHelper.performAction(track.getIndexNo());
	}
	@Override
	public final void onTrackSelected(String path, int id) {
		// id 0 only re-sorts. id 2 reloads the track count and ids first. id 3 opens the path as a
		// stream.
		if(id == 0) {			
			refreshList();			
		} 
		else if(id == 2) {
			nTrackCount = commandFramework.Pellatia_Command_GetTrackCount(nPlayListId, strPlayListName);
			// An empty playlist shows a toast and sets result -999 before finishing.
			if (nTrackCount <= 0) {
				Toast.makeText(NowPlayingUI.this, "No tracks found in " + strPlayListName
						+ " playlist", Toast.LENGTH_SHORT).show();
	            
				setResult(-999);
				finish();
			}
	        final int[] trackId = new int[1];
	        final int[] status = new int[1];
	        trackIds.clear();
	        for(int i=0; i<nTrackCount; i++) {
	               int iResult = commandFramework.Pellatia_Command_GetTrackList(nPlayListId,
	            		   strPlayListName, i, 1, trackId, status);
	               if(iResult >= 0) {
	            	   trackIds.add(trackId[0]);
	               } else {
	            	   trackIds.add(-1);
	               }
	        }
	        refreshList();
		} else if (id == 3) {
			CTrackInfo.openStreamingUrl(this, prefs, path);
		}
		final boolean playbackStarted = prefs.getBoolean("IsPlaybackOn",
				false);
		// After a start with playback off, or for id 40, the last played track's visible rows turn
		// ThemeBlue and all other rows turn white.
		if (id == 2 && !playbackStarted
				|| id == 40) {
			
			LastPlayedTrack.updateViews(NowPlayingUI.this);
			final ListView lv = findViewById(android.R.id.list);

			final int childCount = lv.getChildCount();

			final int iLastPlayedTrackId = LastPlayedTrack.getIntValue("lptTrackId",
					prefs);

			// Only visible rows are checked, so playingPosition is an index among the visible
			// children.
			for (int i = 0; i < childCount; i++) {
				final TrackItemHolder holder = (TrackItemHolder) lv
						.getChildAt(i).getTag();
				if (iLastPlayedTrackId == holder.trackId) {
					holder.titleText
							.setTextColor(getResources().getColor(
									R.color.ThemeBlue));
					holder.metadataText.setTextColor(getResources().getColor(R.color.ThemeBlue));
				
					playingPosition = i;
				} else {
					holder.titleText
							.setTextColor(getResources().getColor(
									R.color.white));
					holder.metadataText.setTextColor(getResources().getColor(R.color.white));
					
				}
				// With shuffle on, the list scrolls to the stored IndexNo rather than to the
				// highlighted row.
				if(prefs.getInt("ShuffleOn", 0)==1){
					
					final int nTrackIndex = LastPlayedTrack.getIntValue("IndexNo",
							prefs);
					listView.setSelection(nTrackIndex);
				}
			}

		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		menuHelper.hideMenu();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FavoriteMenu.applyOrientation(NowPlayingUI.this);
	
		prefs = PreferenceManager
		.getDefaultSharedPreferences(NowPlayingUI.this);
		if (!AudioService.isServiceRunning()) {
			finish();
		}
		
		menuHelper = new FavoriteMenu(1, this);
		menuHelper.setMenuCallback(this);
		menuHelper.setInflater(getLayoutInflater());
		menuHelper.setOnMenuListener(this);
		menuHelper.markDismissed();
		menuHelper.setPortraitColumns(5);
		menuHelper.setLandscapeColumns(5);
		menuHelper.rebuildDefaultMenu();
		
		// Comes from AudioService and is held statically for onTrackSelected and onResume.
		commandFramework = AudioService.initFramework(this);
		trackInfo = new CTrackInfo();
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.generic_list);
	
	}

	@Override
	protected void onDestroy(){
		
		// Null when onCreate finished the screen before any resume.
		if (artwork != null)
			artwork.recycle();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean bRet = true;
		switch (keyCode) {	
		case (KeyEvent.KEYCODE_MENU):
			menuHelper.toggleMenu(findViewById(android.R.id.list));
			break;
		// Back with no menu showing falls through into the default handling.
		case KeyEvent.KEYCODE_BACK:
			if (menuHelper.isMenuShowing()) {
				menuHelper.hideMenu();
				break;
			}
		default: {
			bRet = super.onKeyDown(keyCode, event);
		}
		}
		return bRet;
	}

	@Override
	protected void onListItemClick(final ListView l, final View v, final int position,
			final long id) {    	
		    	intent = new Intent();   
		    	intent.setClassName(getString(R.string.strPackageName), 
		    			CTrackInfo.getPlayerClassName(
		    			PreferenceManager.getDefaultSharedPreferences(this),
		    			nPlayListId));

		    	intent.putExtra("PlayListId", actualPlaylistId);
		    	intent.putExtra("PlayListName", strPlayListName);
		    	final TrackItemHolder tag = (TrackItemHolder)v.getTag();
		    	intent.putExtra("TrackTitle", tag.titleText.getText());
		    	intent.putExtra("CallFromNotification", 0);
		    	
		    	int sortOrder = menuHelper.loadSortOrder();				
		    	if(actualPlaylistId == 13){
		    		sortOrder = 0;
		    	}		    	
		    	// Undoes the reversal in refreshList: with 10 tracks, row 7 sends IndexNo 10-7-1 =
		    	// 2.
		    	if(sortOrder == 0){
		    		intent.putExtra("IndexNo", position);	
		    	} else{
		    		intent.putExtra("IndexNo", nTrackCount - position - 1);
		    	}
		    	// The caller reads the 999 result and these extras after this screen closes.
		    	setResult(999, intent);
		    	
		    	finish();
		    	
	}
	@Override
	protected void onPause() {
		if (menuHelper.isMenuShowing()) {
			menuHelper.hideMenu();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		
		FavoriteMenu.applyOrientation(NowPlayingUI.this);
		PreferencesUI.loadTheme(this);
 		intent = this.getIntent();
		strPlayListName = intent.getStringExtra("PlayListName");
    	// A missing extra gives Integer.MIN_VALUE.
    	nPlayListId = intent.getIntExtra("PlayListId", Integer.MIN_VALUE);
    	actualPlaylistId = intent.getIntExtra("ActualPlaylistId", Integer.MIN_VALUE);
    	nTrackCount = commandFramework.Pellatia_Command_GetTrackCount(nPlayListId, strPlayListName);
		if (nTrackCount <= 0) {
			Toast.makeText(NowPlayingUI.this, "No tracks found in " + strPlayListName
					+ " playlist", Toast.LENGTH_SHORT).show();
			
			// Playlist 8 stays open even when it is empty.
			if (nPlayListId != 8) {
			        setResult(-999);
			        finish();
			}
		}

		// Reassigned on each resume; onDestroy recycles the last one.
		artwork = CTrackInfo.getDefaultArtwork(this, actualPlaylistId);

		final int[] trackId = new int[1];
        final int[] status = new int[1];
        trackIds.clear();
        // Makes one framework call per track, asking for a single track at index i.
        for(int i=0; i<nTrackCount; i++) {
               int iResult = commandFramework.Pellatia_Command_GetTrackList(nPlayListId,
            		   strPlayListName, i, 1, trackId, status);
               
               if(iResult >= 0) {
            		   trackIds.add(trackId[0]);
               } else {
            	   trackIds.add(-1);
               }
        }
		
		LastPlayedTrack.setupClick(NowPlayingUI.this, R.id.tracklist_resume_bar);
		LastPlayedTrack.updateViews(this);
		adapter = new NowPlayingAdapter(this);
		refreshList();
		// For example, "Now Playing - Rock (12 Songs)".
		NowPlayingUI.this.setTitle("Now Playing" + " - " + strPlayListName + " (" + nTrackCount + " Songs)");
        super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
