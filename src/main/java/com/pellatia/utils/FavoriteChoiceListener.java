package com.pellatia.utils;

import android.content.Context;

import com.pellatia.wp.R;

/** Listener for a choice in the favorite list popup. */
final class FavoriteChoiceListener implements ItemSelectListener {
	private final String[] names;
	private final int[] nameCount;
	private FavoriteMenu owner;
	
	FavoriteChoiceListener(FavoriteMenu owner, String[] names, int[] nameCount) {
		this.owner = owner;
		this.names = names;
		this.nameCount = nameCount;
	}

	/** Invoked when a list choice is made of an item in the popup list. If
	 * the first item is chosen, a new uniquely named list is set up and the
	 * user is prompted for its name, otherwise the selection is added to the
	 * chosen list in the background.
	 * @param choice the index of the item chosen in the list
	 */
	@Override
	public final void onItemSelected(int choice) {

		// Index 0 is the entry for a new list; any other index is an existing list, whose position
		// is kept in lastChoice for AddFavoriteTask.
		if (choice==0) 
		{
			// If the user chose to create a new list, then create a list and add item + prompt name of list
			owner.setFavoriteListName(owner.makeUniqueName("Favorite_List_", this.names, this.nameCount[choice]));
			owner.showFavoriteNameDialog(5, R.string.menuAddToFav, R.string.menuAddToFav);
		} 
		else 
		{
		    // Else if the user chose an existing list, then use that
			owner.lastChoice = choice;
			// add to the chosen list in the background
			new AddFavoriteTask(owner).execute(new Context[] {FavoriteMenu.appContext});
		}
	}
}
