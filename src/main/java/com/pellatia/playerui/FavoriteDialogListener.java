/*
 * Opens the library screen picked by index in the player's list-choice dialog, with request code
 * 9999 so PlayerUI receives what that screen returns. Indexes 0, 12, 13 and 15 each open their own
 * screen; every other index opens AudioArtistUI with that index as its list id.
 */
package com.pellatia.playerui;

import android.content.Intent;

import com.pellatia.utils.ItemSelectListener;
import com.pellatia.wp.R;

final class FavoriteDialogListener implements ItemSelectListener {
	private PlayerUI playerUi;
	
	FavoriteDialogListener(PlayerUI playerUi) {
		this.playerUi = playerUi;
	}

	public final void onItemSelected(int index) {
		playerUi.sleepRequested = false;
		
        String[] subListNames = playerUi.getResources().getStringArray(R.array.strarrSubList);

        /* Launch corresponding activity */
    	Intent intent = new Intent ();
    	if (index == 0) {
    		intent.setClassName(playerUi.getString(R.string.strPackageName), "com.pellatia.library.TrackListUI");
    		intent.putExtra("PlayListId", index);
    		intent.putExtra("PlayListName", subListNames[0]);
    	}
    	else if (index == 13) {
    		intent.setClassName(playerUi.getString(R.string.strPackageName), "com.pellatia.library.FavoriteUI");
    	}
    	else if (index == 12) {
    		intent.setClassName(playerUi.getString(R.string.strPackageName), "com.pellatia.library.NowPlayingUI");
    		intent.putExtra("PlayListName", playerUi.playlistName);
    		// PlayListId is 12 here, so the list being played and the position in it travel as
    		// separate extras.
    		intent.putExtra("PlayListId", 12);
    		intent.putExtra("ActualPlaylistId", playerUi.playlistId);
    		intent.putExtra("IndexNo", playerUi.playlistIndex);
    	}
    	else if (index == 15) {
    		intent.setClassName(playerUi.getString(R.string.strPackageName), "com.pellatia.library.FolderViewUI");
    	}
    	else {
    		intent.setClassName(playerUi.getString(R.string.strPackageName), "com.pellatia.library.AudioArtistUI");
    		// Any other index must lie within strarrSubList; the entry at the same index names the
    		// list, e.g. index 3 takes subListNames[3].
    		intent.putExtra("PlayListId", index);
    		intent.putExtra("PlayListName", subListNames[index]);
    	}

    	playerUi.startActivityForResult(intent, 9999);
	}
}
