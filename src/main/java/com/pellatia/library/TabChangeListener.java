/*
 * On every tab change, reapplies the tab theme across the whole tab host of the library screen;
 * the new tab's id is not used.
 */
package com.pellatia.library;

import android.widget.TabHost;

final class TabChangeListener implements TabHost.OnTabChangeListener
{
	private TabbedLibraryUI libraryUi;
	
	TabChangeListener (TabbedLibraryUI ui)
	{
		libraryUi = ui;
	}
	
	@Override
	public void onTabChanged (String arg0)
	{
		libraryUi.applyTabTheme(libraryUi.getTabHost());
	}
}
