/*
 * Holds a gapless-playback setting and a crossfade length in public fields, with no logic.
 */
package com.pellatia.utils;

public final class PlaybackSettings   {
	
	public int gaplessPlayback;

	public int CrossFadeSecond;
}
