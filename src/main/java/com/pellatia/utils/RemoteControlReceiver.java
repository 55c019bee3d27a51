/*
 * Turns a media button press into a toggle broadcast. On the key-down of play/pause or headset
 * hook, it reads the last played track id, playlist id, index and playlist name from the default
 * shared preferences and sends them as extras on a toggle_play_pause intent. Key-up events and
 * other keys are ignored, so each press yields one broadcast.
 */
package com.pellatia.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

public class RemoteControlReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive (Context context, Intent intent)
	{
		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
		{
			KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK))
			{
				SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
				int lptTrackId = LastPlayedTrack.getIntValue("lptTrackId", sPref);
				int lptPlaylistId = LastPlayedTrack.getIntValue("PlayListId", sPref);
				
				Intent toggleIntent = new Intent("com.pellatia.toggle_play_pause");
				toggleIntent.putExtra("PlayListId", lptPlaylistId);
				toggleIntent.putExtra("IndexNo", LastPlayedTrack.getIntValue("IndexNo", sPref));
				toggleIntent.putExtra("PlayListName", LastPlayedTrack.getStringValue("PlayListName",sPref));
				toggleIntent.putExtra("lptTrackId", lptTrackId);				
				
				// Deliver only to dynamically registered receivers.
				toggleIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
				
				
				context.sendBroadcast(toggleIntent);
			}
		}
	}
}
