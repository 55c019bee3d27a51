package com.pellatia.library;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

/**
 * Opens the market search for the publisher's other applications, in the same way as
 * FavoriteMenu.openMarketPage: the market: scheme first, then the https URL.
 */
final class MoreAppsClickListener implements Preference.OnPreferenceClickListener
{
	private PreferencesUI preferencesUi;
	
	MoreAppsClickListener (PreferencesUI ui)
	{
		preferencesUi = ui;
	}
	
	@Override 
	public boolean onPreferenceClick (Preference preference)
	{
		// Uri.encode turns the space into %20, so the name stays inside one query parameter.
		String query = "search?q=pub:" + Uri.encode("Sample Studio");
		Intent goToMarket = new Intent(Intent.ACTION_VIEW);
		goToMarket.setData(Uri.parse("market://" + query));
		try {
		    preferencesUi.startActivity(goToMarket);
		} catch (ActivityNotFoundException anfe) {
		    // No app handles market:, so the web address is tried. If that also has no handler,
		    // the exception is thrown to the caller.
		    goToMarket.setData(Uri.parse("https://market.android.com/" + query));
		    preferencesUi.startActivity(goToMarket);
		}
		// Returning true marks the click as handled.
		return true;
	}
}
