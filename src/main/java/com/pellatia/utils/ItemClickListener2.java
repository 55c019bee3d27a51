package com.pellatia.utils;

import android.view.View;

/** Listener for a popup item click event. */
final class ItemClickListener2 implements View.OnClickListener {
	private FavoriteMenu owner;
	private final PlaybackPosition item;
	
	ItemClickListener2(FavoriteMenu owner, PlaybackPosition item) {
		this.owner = owner;
		this.item = item;
	}

	/** Invoked by a click on the item. The selection is passed to the menu
	 * listener and the menu is closed if a close was requested.
	 * @param v the view that was clicked
	 */
	@Override
	public final void onClick(View v) {		
		
		// The listener is notified before the menu is hidden, and the menu stays open unless
		// closeRequested is set.
		owner.onMenuListener.onSelect(item);
		if (owner.closeRequested)
		{
			owner.hideMenu();
		}
	}
}
