package com.pellatia.utils;

import android.content.DialogInterface;

/** on click listener for the add multiple selection button*/
final class AddSelectedListener implements DialogInterface.OnClickListener {
	private FavoriteMenu owner;
	
	AddSelectedListener(FavoriteMenu owner) {
		this.owner = owner;
	}

	/** Invoked by dialog when there is a click event. Each checked favorite
	 * list is passed to the menu callback. */
	@Override
	public final void onClick(DialogInterface dialog, int which) 
	{
		// Notify caller of each checked favorite list
		for (int index=0; index<owner.favoriteNames.length; index++)
		{
			// favoriteNames and checkedFavorites are read with the same index, so checkedFavorites
			// must be at least as long as favoriteNames.
			if(owner.checkedFavorites[index] == true)
			{
				if (owner.menuCallback != null)
				{
					// Each checked list is reported on its own with request code 6, so several
					// checked lists give several callbacks.
					owner.menuCallback.onTrackSelected(owner.favoriteNames[index].toString(), 6);
				}
			}
		}
		
	}
}
