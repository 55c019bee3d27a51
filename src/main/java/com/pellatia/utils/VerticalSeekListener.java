/*
 * Callback interface for a VerticalSeekBar: it reports progress changes, with whether the user
 * caused them, and the end of tracking.
 */
package com.pellatia.utils;

public interface VerticalSeekListener {
	void onStopTracking();
	void onProgressChanged( VerticalSeekBar seekBar, int iProgress,boolean fromUser);
}
