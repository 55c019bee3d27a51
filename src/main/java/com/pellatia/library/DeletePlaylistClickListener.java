package com.pellatia.library;

import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.pellatia.wp.R;

final class DeletePlaylistClickListener implements View.OnClickListener
{
	private FavoriteUI favoriteUi;
	
	DeletePlaylistClickListener (FavoriteUI ui)
	{
		favoriteUi = ui;
	}
	
	@Override 
	public void onClick (View view)
	{
		// Hide the popup since user made a selection
		favoriteUi.actionPopup.popup.dismiss();

		// Get the name of the play list
		String playlistName = FavoriteUI.getPlaylistName (favoriteUi.selectedPosition);
	
		// Delete the play list from the database, and also delete from the favorite playlist buffer.
		int result = FavoriteUI.commandFramework.Pellatia_Command_RemoveCustomPlayList(13, playlistName);

		// If the actual play list is deleted by the user,
		// remove the entry of the play list from the ArrayList
		if(result == 0)
		{
			// Names match ignoring case, and only the first match is removed.
			for(int i = 0; i < FavoriteUI.favoritePlaylists.size (); i++)
			{
				String tempPlaylistName = FavoriteUI.favoritePlaylists.get (i);
				if (tempPlaylistName.equalsIgnoreCase (playlistName) == true)
				{
					FavoriteUI.favoritePlaylists.remove (i);
					break;
				}
						  
			}
				  
			// Refresh the play list view
			ListView listView = (ListView) favoriteUi.findViewById (android.R.id.list); 
			// Setting the adapter again rebuilds the list, so the row count drops by one.
			listView.setAdapter (FavoriteUI.playlistAdapter);
		}
		else
		{
			// Since the play list is not deleted, show the appropriate error message.
			Toast.makeText (favoriteUi.getApplicationContext (), R.string.strFavoriteListDeleteError, Toast.LENGTH_SHORT).show();
		}
	}
}
