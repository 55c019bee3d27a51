package com.pellatia.library;

import android.view.View;
import android.widget.AdapterView;

import com.pellatia.utils.QuickActionPopup;

final class FavoriteLongClickListener implements AdapterView.OnItemLongClickListener
{
	private FavoriteUI favoriteUi;
	
	FavoriteLongClickListener (FavoriteUI ui)
	{
		favoriteUi = ui;
	}
	
	@Override 
	public boolean onItemLongClick (AdapterView<?> arg0, View view, int position, long arg3)
	{
		// The next menu action reads this position to find its play list.
		favoriteUi.selectedPosition = position;
		favoriteUi.selectedRowView = view;
	
		// Rows 0 and 1 are the built-in lists, so they cannot be deleted and only offer play-all.
		if ((favoriteUi.selectedPosition == 0) || (favoriteUi.selectedPosition == 1))
		{
			// the pre built play lists only get the play-all menu item
			favoriteUi.actionPopup = new QuickActionPopup (view);
			favoriteUi.actionPopup.addAction(favoriteUi.playAllMenuItem);
			favoriteUi.actionPopup.setLayoutMode(3);
			favoriteUi.actionPopup.showAtAnchor();
		}
		else
		{
			favoriteUi.actionPopup = new QuickActionPopup (view);
			favoriteUi.actionPopup.addAction(favoriteUi.deleteMenuItem);
			favoriteUi.actionPopup.addAction(favoriteUi.playAllMenuItem);
			favoriteUi.actionPopup.setLayoutMode(3);
			favoriteUi.actionPopup.showAtAnchor();
		}
		
		// Returning true consumes the long click, so no normal click follows it.
		return true;
	}
}
