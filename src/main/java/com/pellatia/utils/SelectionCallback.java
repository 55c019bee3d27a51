package com.pellatia.utils;

/** Provides a method that must be implemented by a class that will respond
 * to a selection of a menu item from within a popup menu. */
public interface SelectionCallback {
	/** This method notifies the callback that a selection has been made */
	public void onSelect(PlaybackPosition item);
}
