package com.pellatia.library;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.pellatia.utils.CTrackInfo;
import com.pellatia.wp.R;

final class PlayFavoriteClickListener implements View.OnClickListener
{
	private FavoriteUI favoriteUi;
	
	PlayFavoriteClickListener (FavoriteUI ui)
	{
		favoriteUi = ui;
	}
	
	@Override 
	public void onClick (View view)
	{
		// Get the play list name
		String playlistName = FavoriteUI.getPlaylistName (favoriteUi.selectedPosition);
	
		// Get the play list ID
		int playlistId = FavoriteUI.getPlaylistId (favoriteUi.selectedPosition);
	
		// Get track count of this list
		int trackCount = FavoriteUI.commandFramework.Pellatia_Command_GetTrackCount(playlistId, playlistName);

		// If there are no tracks in this list, display appropriate info message.
		if(trackCount == 0)
		{
			Toast.makeText (favoriteUi, "No Tracks in the favorite play list.", Toast.LENGTH_SHORT).show();
			favoriteUi.actionPopup.popup.dismiss();
		}
		else
		{
			// Get the tracks from the list...
			int[] mTrackIds = new int[trackCount];
			int[] mFlags = new int[trackCount];
		
			FavoriteUI.commandFramework.Pellatia_Command_GetTrackList(playlistId, playlistName, 0, trackCount, mTrackIds, mFlags);

			// Pass the play list and its first track to the player activity
			FavoriteUI.trackIntent = new Intent ();

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(favoriteUi);
			String className = CTrackInfo.getPlayerClassName(prefs, playlistId);
			// Which player activity opens depends on the preferences and this play list id.
			FavoriteUI.trackIntent.setClassName(favoriteUi.getString(R.string.strPackageName), className);
		
			FavoriteUI.trackIntent.putExtra("PlayListId", playlistId);
			FavoriteUI.trackIntent.putExtra("PlayListName", playlistName);
			FavoriteUI.trackIntent.putExtra("CallFromNotification", 0);
		
			// Play always starts from the first track, matching IndexNo 0 below.
			String title = FavoriteUI.commandFramework.Pellatia_Command_GetTrackInfo(mTrackIds[0], 3, (String)null);
		
			FavoriteUI.trackIntent.putExtra("TrackTitle", title);
			FavoriteUI.trackIntent.putExtra("IndexNo", 0);
		
			// The caller reads the play list from this intent when the result is 999.
			favoriteUi.actionPopup.popup.dismiss();
			favoriteUi.play(FavoriteUI.trackIntent);
		}
	}
}
