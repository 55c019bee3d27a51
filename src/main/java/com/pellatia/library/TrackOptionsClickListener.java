package com.pellatia.library;

import android.view.View;

import com.pellatia.utils.FavoriteMenu;

/**
 * Opens the details view for the long-pressed track.
 */
final class TrackOptionsClickListener
implements View.OnClickListener
{
private FavoriteTrackListUI ui;

TrackOptionsClickListener(FavoriteTrackListUI paramFavoriteTrackListUI)
{
 this.ui = paramFavoriteTrackListUI;
}

public final void onClick(View paramView)
{
 int[] arrayOfInt1 = new int[1];
 int[] arrayOfInt2 = new int[1];
 this.ui.listAdapterHelper.popup.dismiss();
 new FavoriteMenu(13, this.ui);
 FavoriteTrackListUI.framework.Pellatia_Command_GetTrackCount(FavoriteTrackListUI.playlistId, FavoriteTrackListUI.playlistName);
 FavoriteTrackListUI.framework.Pellatia_Command_GetTrackList(FavoriteTrackListUI.playlistId, FavoriteTrackListUI.playlistName, this.ui.unusedCounter, 1, arrayOfInt1, arrayOfInt2);
 // The id has to be set before showCurrentTrackDetails, which shows the current track.
 FavoriteMenu.setCurrentTrackId(arrayOfInt1[0]);
 FavoriteMenu.showCurrentTrackDetails();
 }
 }
