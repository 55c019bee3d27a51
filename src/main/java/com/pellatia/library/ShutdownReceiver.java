/*
 * Marks playback off in the default preferences, has AudioService save its playlist state, and
 * then stops that service.
 */
package com.pellatia.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ShutdownReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{

		SharedPreferences prefsPreference = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefsPreference.edit();
		editor.putBoolean("IsPlaybackOn", false);
		editor.commit();

		// The context must be the AudioService itself, because it is cast to that type.
		AudioService audioService = (AudioService)context;
		audioService.savePlaylistState();

		audioService.stopSelf();

	}
}
