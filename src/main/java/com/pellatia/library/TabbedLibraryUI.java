/*
 * Main library activity. On create it applies the stored orientation and default preferences. If
 * playback is on and the service is running, it forwards to the player activity and finishes.
 * Otherwise it clears the stale playback flag, builds two tabs, applies the tab theme and runs
 * StartupTask. PlayerModeEnded is false while the activity exists and true after onDestroy, which
 * also stops the service unless playback is on. startNativeThreads is static: it sets up the
 * framework and starts five named threads.
 */
package com.pellatia.library;

import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.TabHost;

import com.pellatia.utils.CCommandFramework;
import com.pellatia.utils.CTrackInfo;
import com.pellatia.wp.R;

public class TabbedLibraryUI extends TabActivity
{
	private SharedPreferences prefs;
	private boolean bTabsInitialized = false;
	/**
	 * The static thread fields are shared by all instances and replaced on each startNativeThreads
	 * call.
	 */
	private static Thread avEngineThread;
	private static Thread aEngineThread;
	private static Thread ppmThread;
	private static Thread uieThread;
	private static Thread cfThread;
	static CCommandFramework cf;
	private StartupTask startupTask;

	/**
	 * Returns false only when initFramework gives null. Otherwise it creates and starts five new
	 * threads and returns true; calling it again starts another five and overwrites the fields.
	 */
	public static boolean startNativeThreads(Context context)
	{
		boolean bRet = true;
		
		cf = AudioService.initFramework(context);
		
		if(cf == null)
			return false;
		
		avEngineThread = new Thread(new AvEngineRunnable(), "AV Engine native");
		aEngineThread = new Thread(new AudioEngineRunnable(), "AEngine native");
		ppmThread = new Thread(new PpmRunnable(), "PPM native");
		uieThread = new Thread(new UieRunnable(), "UIE native");
		cfThread = new Thread(new CfRunnable(), "CF native");

		avEngineThread.start();
		aEngineThread.start();
		ppmThread.start();
		uieThread.start();
		cfThread.start();
		
		return bRet;
	}

	/**
	 * Only "Deep Blue" and "Black Pearl" (case-insensitive) change the tab backgrounds; any other
	 * value leaves the tabs as they are.
	 */
	public final void applyTabTheme(final TabHost tabHost)
	{

		SharedPreferences prefsPreference = PreferenceManager.getDefaultSharedPreferences(this);

		String strTheme = prefsPreference.getString("prefKeyTheme", "");

		if(strTheme.equalsIgnoreCase("Deep Blue") == true)
		{
			for(int i=0;i<tabHost.getTabWidget().getChildCount();i++)
				tabHost.getTabWidget().getChildAt(i).setBackgroundDrawable(getResources().getDrawable(R.drawable.tabstyle_change_wh));

			tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundDrawable(getResources().getDrawable(R.drawable.tabstyle_change_wh));
		}
		else if(strTheme.equalsIgnoreCase("Black Pearl") == true)
		{
			for(int i=0;i<tabHost.getTabWidget().getChildCount();i++)
				tabHost.getTabWidget().getChildAt(i).setBackgroundDrawable(getResources().getDrawable(R.drawable.tabstyle_change));

			tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundDrawable(getResources().getDrawable(R.drawable.tabstyle_change));
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Stays false while this activity is alive; onDestroy writes true.
		SharedPreferences.Editor endEditor = prefs.edit();
		endEditor.putBoolean("PlayerModeEnded", false);
		endEditor.commit();

		int iOrientation = getRequestedOrientation();
		String strOrientation = prefs.getString("prefKeyOrientation", "0");

		if(strOrientation.equalsIgnoreCase("Landscape") == true)
		{
			if(iOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else if(strOrientation.equalsIgnoreCase("Portrait") == true)
		{
			if(iOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// With false as the last argument, defaults from the XML are written only once rather than
		// on every launch.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

		PreferencesUI.loadTheme(this);

		Intent mainTabIntent = getIntent();
		boolean bSwitchedToNormal = mainTabIntent.getBooleanExtra("SwitchedToNormal", false);
		// Removing the extra means a later read of this same intent sees false.
		mainTabIntent.removeExtra("SwitchedToNormal");

		if(bSwitchedToNormal == false)
		{

			SharedPreferences prefsPreference = PreferenceManager.getDefaultSharedPreferences(this);

			// Playback already on with a running service: the library is skipped in favour of the
			// player screen for the stored playlist.
			if(prefsPreference.getBoolean("IsPlaybackOn", false) == true)
			{
				if(AudioService.serviceRunning == true)
				{
					String [] strSubList = getResources().getStringArray(R.array.strarrSubList);
					// The first entry of strSubList is the fallback playlist name.
					String strPlayListName = prefsPreference.getString("PlayListName", strSubList[0]);
					int iPlayListId = prefsPreference.getInt("PlayListId", 0);

					Intent intent = new Intent();
					String strClassPath = CTrackInfo.getPlayerClassName(prefsPreference, iPlayListId);
					intent.setClassName(getString(R.string.strPackageName), strClassPath);
					intent.putExtra("PlayListId", iPlayListId);
					intent.putExtra("PlayListName", strPlayListName);
					intent.putExtra("CallFromNotification", 1);
					startActivity(intent);
					this.finish();

					return;
				}
				else
				{
					// The flag says playing but the service is not running, so it is cleared;
					// onDestroy will then stop the service.
					SharedPreferences.Editor editor = prefsPreference.edit();
					editor.putBoolean("IsPlaybackOn", false);
					editor.commit();
				}
			}
		}

		setContentView(R.layout.library_tabbedmain);

		String[] mainTabNames = getResources().getStringArray(R.array.strarrMainList);
		TabHost tabHost = getTabHost();
		tabHost.setOnTabChangedListener(new TabChangeListener(this));

		{
			// Tabs use entries 0 and 2 of strarrMainList, so that array needs at least three
			// entries; entry 1 is skipped.
			TabHost.TabSpec tabSpec = tabHost.newTabSpec("Tag" + mainTabNames[0]);

			ComponentName componentName = new ComponentName(getString(R.string.strPackageName), "com.pellatia.library.Audio");
			Intent mainAudioIntent = new Intent().setClassName(getString(R.string.strPackageName), "com.pellatia.library.Audio");
			mainAudioIntent.setComponent(componentName);

			tabSpec.setContent(mainAudioIntent);
			tabSpec.setIndicator(mainTabNames[0], getResources().getDrawable(R.drawable.audio));
			tabHost.addTab(tabSpec);
		}

		{
			TabHost.TabSpec tabSpec = tabHost.newTabSpec("Tag" + mainTabNames[2]);

			ComponentName componentName = new ComponentName(getString(R.string.strPackageName), "com.pellatia.library.FavoriteUI");
			Intent mainPlaylistIntent = new Intent().setClassName(getString(R.string.strPackageName), "com.pellatia.library.FavoriteUI");
			mainPlaylistIntent.setComponent(componentName);

			tabSpec.setContent(mainPlaylistIntent);
			tabSpec.setIndicator(mainTabNames[2], getResources().getDrawable(R.drawable.playlist));
			tabHost.addTab(tabSpec);
		}

		// Set only after both tabs exist; onResume themes tabs only when this is true, which it is
		// not after the early redirect.
		bTabsInitialized = true;
		applyTabTheme(tabHost);

		tabHost.setCurrentTab(0);

		// The activity itself is passed as both the task's owner and its single Context argument.
		startupTask = new StartupTask(this);
		startupTask.execute(new Context[] { this });

	}

	@Override
	protected void onDestroy()
	{

		SharedPreferences prefsPreference = PreferenceManager.getDefaultSharedPreferences(this);

		// The service keeps running after the library closes only when playback is on.
		if(prefsPreference.getBoolean("IsPlaybackOn", false) == false)
		{
			stopService(new Intent(this, AudioService.class));
		}

		SharedPreferences.Editor endEditor = prefsPreference.edit();
		endEditor.putBoolean("PlayerModeEnded", true);
		endEditor.commit();

		super.onDestroy();
	}

	@Override
	protected void onResume()
	{

		int iOrientation = getRequestedOrientation();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String strOrientation = prefs.getString("prefKeyOrientation", "0");

		if(strOrientation.equalsIgnoreCase("Landscape") == true)
		{
			if(iOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else if(strOrientation.equalsIgnoreCase("Portrait") == true)
		{
			if(iOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		PreferencesUI.loadTheme(this);

		// Skipped when onCreate returned before building the tabs.
		if(bTabsInitialized == true)
		{
			TabHost tabHost = this.getTabHost();

			if(tabHost != null)
				applyTabTheme(tabHost);
		}

		super.onResume();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}
}
