/*
 * Shows details for the long-pressed track: it closes the quick-action popup, looks up the track
 * id at selectedPosition, and passes that id to FavoriteMenu.
 */
package com.pellatia.library;

import android.view.View;

import com.pellatia.utils.FavoriteMenu;

final class TrackOptionsClickListener
implements View.OnClickListener
{
private FavoriteTrackListUI ui;

TrackOptionsClickListener(FavoriteTrackListUI ui)
{
 this.ui = ui;
}

public final void onClick(View view)
{
 int[] trackId = new int[1];
 int[] status = new int[1];
 this.ui.actionPopup.popup.dismiss();
 new FavoriteMenu(13, this.ui);
 FavoriteTrackListUI.framework.Pellatia_Command_GetTrackCount(FavoriteTrackListUI.playlistId, FavoriteTrackListUI.playlistName);
 FavoriteTrackListUI.framework.Pellatia_Command_GetTrackList(FavoriteTrackListUI.playlistId, FavoriteTrackListUI.playlistName, this.ui.selectedPosition, 1, trackId, status);
 // Set first because showCurrentTrackDetails takes no track argument.
 FavoriteMenu.setCurrentTrackId(trackId[0]);
 FavoriteMenu.showCurrentTrackDetails();
 }
 }
