/*
 * Handles a preference click by calling FavoriteMenu.showTrackDetails with the preferences screen
 * and returning true, which marks the click as consumed.
 */
package com.pellatia.library;

import android.preference.Preference;

import com.pellatia.utils.FavoriteMenu;

final class AppPreferenceClickListener implements Preference.OnPreferenceClickListener
{
	private PreferencesUI preferencesUi;
	
	AppPreferenceClickListener (PreferencesUI ui)
	{
		preferencesUi = ui;
	}
	
	@Override 
	public boolean onPreferenceClick (Preference preference)
	{
		FavoriteMenu.showTrackDetails (preferencesUi); 
		return true;
	}
}
