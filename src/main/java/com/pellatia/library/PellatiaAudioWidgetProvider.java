/*
 * Builds and refreshes the home-screen widget from the last-played-track values kept in the
 * default shared preferences, and handles the widget's own broadcasts. updateWidgetControls fills
 * a RemoteViews with the title, album art, play or pause icon and click intents. onUpdate and the
 * custom update action call it, then push the views to the widget manager. The toggle action
 * redraws the widget with the play icon flipped and broadcasts a play/pause request that only
 * dynamically registered receivers get. onEnabled and the toggle action start AudioService when it
 * is not running.
 */
package com.pellatia.library;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.pellatia.utils.CCommandFramework;
import com.pellatia.utils.CTrackInfo;
import com.pellatia.utils.LastPlayedTrack;
import com.pellatia.wp.R;

public class PellatiaAudioWidgetProvider extends AppWidgetProvider
{
	/**
	 * Fetched again before each use in updateWidgetControls and the toggle branch, so no value is
	 * carried from one broadcast to the next.
	 */
	private SharedPreferences sharedPrefs;
	/**
	 * The update action is also passed to the service as the "Command" extra in onUpdate. The
	 * toggle action is set on the play button's broadcast PendingIntent, so pressing the button
	 * calls onReceive.
	 */
	private static String updateWidgetAction = "ActionUpdateWidget";
	private static String toggleWidgetAction = "ToggleActionWidget";

	/**
	 * Starts from the defaults "Open Player", playlist 0, index 0 and "All Tracks", and replaces
	 * them with the stored last-played track when one exists. With no stored track and 0 tracks in
	 * "All Tracks", only the title changes, to "Playlist Empty". With no stored track and, say, 5
	 * tracks, the title stays "Open Player".
	 */
	private void updateWidgetControls(Context context, RemoteViews views)
	{
		boolean bContainsLPT = false;
		String strTitle = "Open Player";
		int iTrackId, iPlayListId = 0, iIndexNo = 0;
		Bitmap bitmap = null;
		boolean bArtFound = false;
		String strPlayListName = "All Tracks";

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

		CCommandFramework cf = AudioService.initFramework(context);

		bContainsLPT = LastPlayedTrack.isPresent(sharedPrefs);
		if(bContainsLPT)
		{
			iPlayListId = LastPlayedTrack.getIntValue("PlayListId", sharedPrefs);
			strTitle = LastPlayedTrack.getStringValue("lptTitle", sharedPrefs);
			iTrackId = LastPlayedTrack.getIntValue("lptTrackId", sharedPrefs);
			iIndexNo = LastPlayedTrack.getIntValue("IndexNo", sharedPrefs);
			strPlayListName = LastPlayedTrack.getStringValue("PlayListName", sharedPrefs);

			// 7 requests the album art path of the track
			String strArtPath = cf.Pellatia_Command_GetTrackInfo(iTrackId, 7, "");
			// A null or empty path skips decoding, and the default art drawable is set further
			// down.
			if(strArtPath != null && strArtPath.length() != 0)
			{
				bitmap = BitmapFactory.decodeFile(strArtPath);

				if(bitmap != null)
				{
					bArtFound = true;
					// The art is scaled to the widget size because RemoteViews carries the bitmap
					// itself. The full-size bitmap is recycled once the scaled copy exists, if the scale
					// made a copy.
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, CTrackInfo.getScaledArtWidth(context), CTrackInfo.getScaledArtHeight(context), true);
					views.setImageViewBitmap(R.id.widget_aa, scaledBitmap);
					if(scaledBitmap != bitmap)
						bitmap.recycle();
				}
			}
		}
		else
		{
			// Without a stored track, this is the only case that changes any default; the other
			// three values are set to the defaults they already hold.
			if(cf.Pellatia_Command_GetTrackCount(0, "All Tracks") == 0)
			{
				strTitle = "Playlist Empty";
				strPlayListName = "All Tracks";
				iIndexNo = 0;
				iPlayListId = 0;
			}
		}

		views.setTextViewText(R.id.widget_title, strTitle);

		// Covers every path without decoded art: no stored track, no art path, or a file that
		// fails to decode.
		if(!bArtFound)
		{
			views.setImageViewResource(R.id.widget_aa, R.drawable.widget_aa);
		}

		Intent intent = new Intent();

		// The extra is 1 while playback is on and -1 otherwise; the play button then shows a pause
		// icon while playing.
		if(sharedPrefs.getBoolean("IsPlaybackOn", false) == true)
		{
			intent.putExtra("CallFromNotification", 1);
			views.setImageViewResource(R.id.widget_play, R.drawable.widget_pause);
		}
		else
		{
			intent.putExtra("CallFromNotification", -1);
			views.setImageViewResource(R.id.widget_play, R.drawable.widget_play);
		}
		String strClassPath = CTrackInfo.getPlayerClassName(sharedPrefs, iPlayListId);
		intent.putExtra("PlayListId", iPlayListId);
		intent.putExtra("IndexNo", iIndexNo);
		intent.putExtra("PlayListName", strPlayListName);
		intent.setClassName(context.getPackageName(), strClassPath);
		intent.setComponent(new ComponentName(context, strClassPath));
		// The intent's hashCode is used as the request code; flags 0 leaves PendingIntent's
		// default matching behaviour.
		PendingIntent playerPendingIntent = PendingIntent.getActivity(context, intent.hashCode(), intent, 0);
		views.setOnClickPendingIntent(R.id.widget_aa, playerPendingIntent);

		Intent widgetIntent = new Intent(context, PellatiaAudioWidgetProvider.class);
		widgetIntent.setAction(toggleWidgetAction);
		PendingIntent togglePendingIntent = PendingIntent.getBroadcast(context, widgetIntent.hashCode(), widgetIntent, 0);
		
		// Without a stored track there is nothing to toggle, so the play button opens the player
		// instead, like the art does.
		if(bContainsLPT)
			views.setOnClickPendingIntent(R.id.widget_play, togglePendingIntent);
		else
			views.setOnClickPendingIntent(R.id.widget_play, playerPendingIntent);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetId)
	{
	}

	@Override
	public void onDisabled(Context context)
	{
	}

	@Override
	public void onEnabled(Context context)
	{

		// ValidStart is set to true on every start request this class sends.
		if(!AudioService.isServiceRunning())
		{
			Intent startService = new Intent(context, AudioService.class);
			startService.putExtra("ValidStart", true);
			context.startService(startService);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		// Deletion is handled here, and the method returns before super.onReceive, so the base
		// class does not pass the same broadcast on again.
		if(AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action))
		{

			// Reads the id from getExtras() without a null check, so a delete broadcast must carry
			// extras.
			final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
				this.onDeleted(context, new int[] {appWidgetId});
			return;
		}
		else if(intent.getAction().equals(updateWidgetAction))
		{
			// Updating by ComponentName redraws every instance of this widget with the same views.
			ComponentName name = new ComponentName(context, PellatiaAudioWidgetProvider.class);
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_main);
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			updateWidgetControls(context, views);
			manager.updateAppWidget(name, views);
		}
		else if(intent.getAction().equals(toggleWidgetAction))
		{
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_main);
			int iTrackId = LastPlayedTrack.getIntValue("lptTrackId", sharedPrefs);
			int iPlayListId = LastPlayedTrack.getIntValue("PlayListId", sharedPrefs);
			boolean bPlaybackOn = sharedPrefs.getBoolean("IsPlaybackOn", false);

			// When the service is not running, the first press only starts it and shows a hint,
			// then returns before super.onReceive; playback is not toggled until the next press.
			if(AudioService.isServiceRunning() == false)
			{
				Intent startService = new Intent(context, AudioService.class);
				startService.putExtra("ValidStart", true);
				context.startService(startService);
				Toast.makeText(context, "Sample Music App is initialized, Press Play again to start playback.", Toast.LENGTH_SHORT).show();
				return;
			}

			// The whole widget is sent again; only its play icon is set apart below.
			updateWidgetControls(context, views);
			// The icon shows the state this toggle leads to, as updateWidgetControls shows it: the
			// broadcast below pauses playback that is on and starts it otherwise.
			if(bPlaybackOn == true)
				views.setImageViewResource(R.id.widget_play, R.drawable.widget_play);
			else
				views.setImageViewResource(R.id.widget_play, R.drawable.widget_pause);

			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			// Falls back to updating by ComponentName if no id array comes back.
			final int[] appWidgetId = manager.getAppWidgetIds(new ComponentName(context, getClass()));
			if(appWidgetId != null)
				manager.updateAppWidget(appWidgetId, views);
			else
				manager.updateAppWidget(new ComponentName(context, getClass()), views);

			// Carries the stored playlist id, index, playlist name and track id.
			// FLAG_RECEIVER_REGISTERED_ONLY limits delivery to receivers registered at runtime, so
			// no manifest-declared component is started by it.
			Intent toggleIntent = new Intent("com.pellatia.toggle_play_pause");
			toggleIntent.putExtra("PlayListId", iPlayListId);
			toggleIntent.putExtra("IndexNo", LastPlayedTrack.getIntValue("IndexNo", sharedPrefs));
			toggleIntent.putExtra("PlayListName", LastPlayedTrack.getStringValue("PlayListName", sharedPrefs));
			toggleIntent.putExtra("lptTrackId", iTrackId);
			toggleIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
			context.sendBroadcast(toggleIntent);
		}
		// Lets the base class send standard widget actions such as update or enable to onUpdate
		// and the other callbacks.
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds)
	{
		// Each widget id gets its own newly built RemoteViews, filled the same way.
		for(int appWidgetId : appWidgetIds)
		{
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_main);
			updateWidgetControls(context, views);
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
		// After drawing, sends the update command and the ids to registered receivers as a
		// runtime-only broadcast.
		Intent serviceCommand = new Intent("com.pellatia.service_command");
		serviceCommand.putExtra("Command", updateWidgetAction);
		serviceCommand.putExtra("appWidgetIds", appWidgetIds);
		serviceCommand.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		context.sendBroadcast(serviceCommand);
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
