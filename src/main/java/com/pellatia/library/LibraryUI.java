/*
 * The top-level library browser. On creation it disables the keyguard, points the native command
 * framework at the app's files directory and at external storage, and initialises it. It then
 * shows a list driven by LibraryListAdapter. Navigation depth and the chosen row at each depth are
 * kept in static fields. When navigate reports a leaf, TrackListUI opens on the derived playlist.
 */
package com.pellatia.library;

import android.app.KeyguardManager;
import android.app.ListActivity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.pellatia.utils.CCommandFramework;
import com.pellatia.wp.R;

public class LibraryUI extends ListActivity {
	public static int[] selectionIndices;
	public static int navigationLevel;
	public static String[] playlistNames;
	private static Intent intent;
	private static LibraryListAdapter adapter;
	private KeyguardManager.KeyguardLock m_keyguardLock;
	
	private boolean m_bKeyguardLocked = false;
	private CCommandFramework m_oCF;
	private KeyguardManager m_keyguardManager;
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		m_keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		m_keyguardLock = m_keyguardManager.newKeyguardLock("PellatiaPlayer");

		// Remembers whether the keyguard was showing on entry. onDestroy re-enables it either way,
		// since it is disabled below either way.
		if (m_keyguardManager.inKeyguardRestrictedInputMode()) {
			m_bKeyguardLocked = true;
		} else {
			m_bKeyguardLocked = false;
		}

		m_keyguardLock.disableKeyguard();
		final String strDatabasePath = getFilesDir().getAbsolutePath();
		final String strMediaPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		m_oCF = new CCommandFramework();
		// Both paths are set before Init is called.
		m_oCF.Pellatia_Command_SetDatabasePath(strDatabasePath);
		m_oCF.Pellatia_Command_SetMediaPath(strMediaPath);
		m_oCF.Pellatia_Command_Init();

		// Holds one chosen row per navigation level, three levels in all, each starting at 0. The
		// starting row at level 0 comes from the Position extra.
		selectionIndices = new int[3];
		navigationLevel = 0;
		selectionIndices[2] = selectionIndices[1] = selectionIndices[0] = 0;

		intent = this.getIntent();
		selectionIndices[navigationLevel] = intent.getIntExtra("Position", 0);

		adapter = new LibraryListAdapter(this);

		adapter.navigate(selectionIndices[navigationLevel], 1);
		setListAdapter(adapter);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the disableKeyguard call in onCreate.
		m_keyguardLock.reenableKeyguard();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		final int nLevel = navigationLevel;
		// Below the top level, back or delete moves one level up and the key is consumed. At the
		// top level, keys get the default handling.
		if (navigationLevel != 0) {
			if ((keyCode == KeyEvent.KEYCODE_BACK)
					|| (keyCode == KeyEvent.KEYCODE_DEL)) {
				adapter.navigate(0, -1);

				if (nLevel != 0) {
					return true;
				}
			}

		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onListItemClick(final ListView l, final View v,
			final int position, final long id) {
		// navigate returns true when the click reaches a playlist. Otherwise the list scrolls back
		// to the chosen row at the current level.
		if (adapter.navigate(position, 1)) {
			intent = new Intent();
			intent.setClassName(getString(R.string.strPackageName),
					"com.pellatia.library.TrackListUI");
			final String[] strarrSubList = getResources().getStringArray(
					R.array.strarrSubList);

			// For example, with four sub-list entries, category 2 and entry 1 give playlist id
			// 2*4+1 = 9.
			final int nPlayListId = selectionIndices[0] * strarrSubList.length
					+ selectionIndices[1];
			intent.putExtra("PlayListId", nPlayListId);
			intent.putExtra("PlayListName", playlistNames[selectionIndices[1]]);
			startActivity(intent);
		} else {
			setSelection(selectionIndices[navigationLevel]);
		}

	}

	@Override
	protected void onResume() {
		PreferencesUI.loadTheme(this);

		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
