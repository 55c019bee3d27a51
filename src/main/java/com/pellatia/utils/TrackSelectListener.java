/*
 * Callback taking a track name and its index.
 */
package com.pellatia.utils;

public interface TrackSelectListener
{
	void onTrackSelected(String trackName, int index);
}
