/*
 * Handles a preference click by reading the package name string resource and passing it, with the
 * preferences screen, to FavoriteMenu.openMarketPage; returning true marks the click as consumed.
 */
package com.pellatia.library;

import android.preference.Preference;

import com.pellatia.utils.FavoriteMenu;
import com.pellatia.wp.R;

final class PackagePreferenceClickListener implements Preference.OnPreferenceClickListener
{
	private PreferencesUI preferencesUi;
	
	PackagePreferenceClickListener (PreferencesUI ui)
	{
		preferencesUi = ui;
	}
	
	@Override 
	public boolean onPreferenceClick (Preference preference)
	{
		String strName = preferencesUi.getString (R.string.strEMPPkgName);
		FavoriteMenu.openMarketPage (preferencesUi, strName); 
		return true;
	}
}
