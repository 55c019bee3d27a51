/*
 * Settings screen for the player. onCreate applies the stored orientation, loads the preferences
 * XML and sets the icons, text and click listeners of three entries. Back or delete reopens the
 * player when playback is on and then finishes. onPause finishes the screen whenever it is left
 * any other way. A list click enables the crossfade-seconds entry only while gapless playback is
 * off.
 */
package com.pellatia.library;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.pellatia.utils.CCommandFramework;
import com.pellatia.wp.R;

public class PreferencesUI extends PreferenceActivity
{
	private SharedPreferences prefsPreference;
	/**
	 * Set only in onKeyDown; onPause reads it to tell a back press from any other way of leaving.
	 */
	private boolean bKeyBack;

	/**
	 * Also called from TabbedLibraryUI in onCreate and onResume.
	 */
	public static void loadTheme(final Context context)
	{
		// the theme is read but not applied
		String strTheme = PreferenceManager.getDefaultSharedPreferences(context).getString("prefKeyTheme", "");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		CCommandFramework cf = new CCommandFramework();
		cf = AudioService.initFramework(this);

		int iOrientation = getRequestedOrientation();
		prefsPreference = PreferenceManager.getDefaultSharedPreferences(this);
		String strOrientation = prefsPreference.getString("prefKeyOrientation", "0");

		// Any other stored value, including the default "0", keeps the current requested
		// orientation.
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

		addPreferencesFromResource(R.xml.preferences);
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Looked up before the entries are changed and set again as the screen at the end.
		PreferenceScreen rootScreen = (PreferenceScreen)getPreferenceManager().findPreference("prefMain");

		// The casts require that these keys are declared as IconPreferenceScreen entries in the
		// preferences XML.
		IconPreferenceScreen voiceInfoScreen = (IconPreferenceScreen)findPreference("prefKeyVoiceInfo");
		voiceInfoScreen.setIcon(getResources().getDrawable(R.drawable.information));
		voiceInfoScreen.setOnPreferenceClickListener(new AppPreferenceClickListener(this));

		IconPreferenceScreen whatsNewScreen = (IconPreferenceScreen)findPreference("prefKeywhatsNew");
		whatsNewScreen.setIcon(getResources().getDrawable(R.drawable.euphony_icon));
		whatsNewScreen.setTitle("Try Euphony Music Player");
		whatsNewScreen.setSummary("Download Euphony Music Player from the play store");
		whatsNewScreen.setOnPreferenceClickListener(new PackagePreferenceClickListener(this));

		IconPreferenceScreen moreAppsScreen = (IconPreferenceScreen)findPreference("prefMoreApp");
		moreAppsScreen.setIcon(getResources().getDrawable(R.drawable.more_app));
		moreAppsScreen.setTitle("More apps");
		moreAppsScreen.setSummary("Other applications by Sample Studio");
		moreAppsScreen.setOnPreferenceClickListener(new MoreAppsClickListener(this));

		setPreferenceScreen(rootScreen);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The delete key is handled the same way as back.
		if((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_DEL))
		{
			String strTrackPath = AudioService.getPrimaryLabel();
			bKeyBack = true;

			// While playing, the player activity is reopened with the service's current label as
			// the track path.
			if(prefsPreference.getBoolean("IsPlaybackOn", false) == true)
			{
				Intent intent = new Intent();
				intent.setClassName(getString(R.string.strPackageName), "com.pellatia.playerui.OpenWith");
				intent.putExtra("CurrentTrackPath", strTrackPath);
				intent.putExtra("CallFromNotification", 1);
				startActivity(intent);
			}

			this.finish();
		}

		// The key event is still passed to the base class after finish has been requested.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		PreferenceScreen rootScreen = (PreferenceScreen)getPreferenceManager().findPreference("prefMain");

		CheckBoxPreference gaplessCheckBoxPreference = (CheckBoxPreference)rootScreen.findPreference("prefKeyGaplessPlayback");
		EditTextPreference crossfadeEdTextPreference = (EditTextPreference)rootScreen.findPreference("prefKeyCrossfadingSecond");

		// Runs on any list item click and reads the checkbox's current state; for example, gapless
		// checked disables the crossfade entry.
		if(gaplessCheckBoxPreference.isChecked() == true)
			crossfadeEdTextPreference.setEnabled(false);
		else
			crossfadeEdTextPreference.setEnabled(true);
	}

	@Override
	public void onPause()
	{
		// Unless back was pressed, leaving the screen ends it, so it is not resumed later.
		if(bKeyBack == false)
			this.finish();

		super.onPause();

	}
}
