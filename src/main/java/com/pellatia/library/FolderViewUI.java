/*
 * Browses the library by folder. Folder ids, names and track counts are loaded once from the
 * native command framework into static arrays, which every instance and the static next/previous
 * helpers share. Picking a folder, or stepping to a neighbour, fetches that folder's track ids and
 * rebuilds custom playlist 19 under the folder's name, and TrackListUI then opens on that
 * playlist. A negative m_iTrackCount marks the arrays as not yet loaded, and m_iPosition holds the
 * folder last loaded.
 */
package com.pellatia.library;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.pellatia.utils.CCommandFramework;
import com.pellatia.utils.CTrackInfo;
import com.pellatia.utils.FavoriteMenu;
import com.pellatia.utils.LastPlayedTrack;
import com.pellatia.utils.PlaybackPosition;
import com.pellatia.utils.SelectionCallback;
import com.pellatia.utils.TrackSelectListener;
import com.pellatia.wp.R;

public class FolderViewUI extends ListActivity implements TrackSelectListener, SelectionCallback {
	/**
	 * Created by initFolders and kept static so the static helpers can reach it without an
	 * activity instance.
	 */
	static CCommandFramework oCommandFramework;
	private static int[] iarrFolders;
	static String[] strarrFolders;
	static int[] iarrFolderTrackCounts;
	static int iFolders = 0;

	static final String strMediaPath = Environment.getExternalStorageDirectory()
			.getAbsolutePath();
	private FavoriteMenu menuHelper;
	private FolderListAdapter adapter;
	private SharedPreferences prefs;
	/**
	 * A negative value means the folder arrays are not loaded. resetFolders sets it back to -1, so
	 * the next next/previous call reloads them.
	 */
	private static int m_iTrackCount = -1;
	private static int m_iPosition;
	static int[] iarrFolderTrackIds;

	static public Bitmap coverArt;

	/**
	 * Loads the following folder into playlist 19 and returns its name, or "" at the last folder.
	 * With five folders and m_iPosition 4, the test 4 >= 4 gives "". With m_iPosition 2, folder 3
	 * is loaded and becomes current.
	 */
	static public String getNextFolder(SharedPreferences prefs) {
		if (m_iTrackCount < 0) {
			initFolders();
		}
		if (m_iPosition >= iFolders - 1) {
			return "";
		} else {
			return loadFolder(m_iPosition + 1);
		}
	}

	static public void resetFolders() {
		m_iTrackCount = -1;
		m_iPosition = 0;
	}

	static public void setCurrentFolder(int position) {
		m_iPosition = position;
	}

	/**
	 * The three arrays are parallel, so one index selects a folder's name, count and id. The index
	 * array is sized by the folder's count, and the framework fills it before the playlist is
	 * built from it.
	 */
	private static String loadFolder(int iSelectedPosition) {
		String folderName = strarrFolders[iSelectedPosition];
		int trackCount = iarrFolderTrackCounts[iSelectedPosition];
		int[] trackIndices = new int[trackCount];
		oCommandFramework.Pellatia_Command_GetFolderTrackList(
				iarrFolders[iSelectedPosition], trackCount, trackIndices);

		oCommandFramework.Pellatia_Command_CreateCustomPlayList(
				19, folderName, trackIndices, trackCount, 0);
		m_iPosition = iSelectedPosition;

		return folderName;
	}

	/**
	 * Mirrors getNextFolder: it returns "" at folder 0, and otherwise loads the preceding folder
	 * and makes it current.
	 */
	static public String getPreviousFolder(SharedPreferences prefs) {
		if (m_iTrackCount < 0) {
			initFolders();
		}
		if (m_iPosition == 0) {
			return "";
		} else {
			return loadFolder(m_iPosition - 1);
		}
	}

	static public void resetIndex() {
		m_iPosition = 0;
	}

	public static int getCurrentFolder() {
		return m_iPosition;
	}

	public static int getCurrentFolderTrackCount() {
		return iarrFolderTrackCounts[m_iPosition];
	}

	/**
	 * The names arrive as one ";"-separated string in the same order as the id and count arrays.
	 * iFolders comes back through the one-element out array.
	 */
	private static void initFolders() {
		if (m_iTrackCount < 0) {
			oCommandFramework = new CCommandFramework();
			m_iTrackCount = oCommandFramework.Pellatia_Command_GetTrackCount(
					0, "All Tracks");
			iarrFolders = new int[m_iTrackCount];
			iarrFolderTrackCounts = new int[m_iTrackCount];
			iarrFolderTrackIds = new int[m_iTrackCount];
			int[] iarrFolderCount = new int[1];
			String strFolderNames = oCommandFramework.Pellatia_Command_GetFolderData(
					m_iTrackCount, iarrFolders, iarrFolderTrackIds,
					iarrFolderTrackCounts, iarrFolderCount);

			iFolders = iarrFolderCount[0];
			strarrFolders = strFolderNames.split(";");
		}
	}

	@Override
	public final void onSelect(PlaybackPosition track) {
		menuHelper.performAction(track.getIndexNo());
	}

	@Override
	public final void onTrackSelected(String path, int id) {
		boolean bIsPlaybackOn = prefs.getBoolean("IsPlaybackOn", false);
		// Refreshes the resume bar when id is 2 while playback is off, or whenever id is 40.
		if (((id == 2) && !bIsPlaybackOn)
				|| (id == 40)) {
			LastPlayedTrack.updateViews(this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 9999 is the request code onListItemClick uses to open TrackListUI.
		if (requestCode == 9999) {
			if (resultCode == 999) {
				// A 999 result is passed on to this screen's caller with the same data, and this
				// screen closes.
				setResult(resultCode, data);
				finish();
			} else {
				// For any other result, the current folder is loaded again and its name is passed
				// in to remove playlist 19.
				oCommandFramework.Pellatia_Command_RemoveCustomPlayList(
						19, loadFolder(m_iPosition));
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		menuHelper.hideMenu();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		if (!AudioService.isServiceRunning()) {
			finish();
		}
		setContentView(R.layout.generic_list);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setTitle(R.string.strFolderView);
		menuHelper = new FavoriteMenu(1, this);
		menuHelper.setMenuCallback(this);
		menuHelper.setInflater(getLayoutInflater());
		menuHelper.setOnMenuListener(this);
		menuHelper.markDismissed();
		menuHelper.setPortraitColumns(4);
		menuHelper.setLandscapeColumns(4);
		menuHelper.rebuildBaseMenu();

		// Static, so every instance shares it; onDestroy recycles it.
		coverArt = CTrackInfo.getDefaultArtwork(FolderViewUI.this, 20);

		// Does nothing when the arrays are already loaded.
		initFolders();

	}

	@Override
	protected void onDestroy() {
		coverArt.recycle();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean bRet = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			menuHelper.toggleMenu(findViewById(android.R.id.list));
			break;
		case KeyEvent.KEYCODE_BACK:
			// Back first closes an open menu and is consumed. Only when no menu is showing does it
			// reach the default handling.
			if (menuHelper.isMenuShowing()) {
				menuHelper.hideMenu();
				break;
			}
			bRet = super.onKeyDown(keyCode, event);
			break;
		default:
			bRet = super.onKeyDown(keyCode, event);
		}
		return bRet;
	}

	@Override
	protected void onListItemClick(final ListView l, final View v,
			final int position, final long id) {

		// Builds playlist 19 for the clicked folder and makes it current before TrackListUI opens
		// on it.
		String folderName = loadFolder(position);

		Intent aIntent = new Intent();
		aIntent.setClassName(getString(R.string.strPackageName),
				"com.pellatia.library.TrackListUI");
		aIntent.putExtra("PlayListId", 19);
		aIntent.putExtra("PlayListName", folderName);
		startActivityForResult(aIntent, 9999);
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
		FavoriteMenu.applyOrientation(this);
		PreferencesUI.loadTheme(this);
		adapter = new FolderListAdapter(this);
		final ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(adapter);

		LastPlayedTrack.setupClick(this, R.id.tracklist_resume_bar);
		LastPlayedTrack.updateViews(this);

		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
