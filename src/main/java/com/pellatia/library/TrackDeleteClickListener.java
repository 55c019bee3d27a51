package com.pellatia.library;

import android.view.View;
import android.widget.Toast;

import com.pellatia.utils.LastPlayedTrack;

/**
 * Removes the long-pressed track unless it is the last played track of this same playlist.
 */
final class TrackDeleteClickListener
implements View.OnClickListener
{
private FavoriteTrackListUI ui;

TrackDeleteClickListener(FavoriteTrackListUI paramFavoriteTrackListUI)
{
 this.ui = paramFavoriteTrackListUI;
}

public final void onClick(View paramView)
{
 this.ui.listAdapterHelper.popup.dismiss();
 FavoriteTrackListUI.framework.Pellatia_Command_GetTrackCount(FavoriteTrackListUI.playlistId, FavoriteTrackListUI.playlistName);
 int[] arrayOfInt1 = new int[1];
 int[] arrayOfInt2 = new int[1];
 if (this.ui.menuController.isMenuShowing())
   this.ui.menuController.hideMenu();
 // Looks up the id of the track at the long-pressed index, which TrackLongClickListener keeps in
 // unusedCounter.
 FavoriteTrackListUI.framework.Pellatia_Command_GetTrackList(FavoriteTrackListUI.playlistId, FavoriteTrackListUI.playlistName, this.ui.unusedCounter, 1, arrayOfInt1, arrayOfInt2);
 String str2 = "";
 String str1 = FavoriteTrackListUI.framework.Pellatia_Command_GetTrackInfo(arrayOfInt1[0], 10, "");
 String str4;
 if (LastPlayedTrack.isPresent(this.ui.preferences))
 {
   String str3 = this.ui.preferences.getString("lptTitle", "");
   int i = LastPlayedTrack.getIntValue("lptTrackId", this.ui.preferences);
   str4 = LastPlayedTrack.getStringValue("PlayListName", this.ui.preferences);
   str2 = FavoriteTrackListUI.framework.Pellatia_Command_GetTrackInfo(i, 10, str3);
 }
 else
 {
   str4 = null;
 }
 // the track last played from this playlist cannot be removed
 if (str2.compareTo(str1) != 0)
 {
   FavoriteTrackListUI.framework.Pellatia_Command_RemoveTrackFromFavoriteList(FavoriteTrackListUI.playlistId, FavoriteTrackListUI.playlistName, arrayOfInt1[0], this.ui.unusedCounter);
   this.ui.onResume();
 }
 else if (str4.compareTo(FavoriteTrackListUI.playlistName) != 0)
 {
   FavoriteTrackListUI.framework.Pellatia_Command_RemoveTrackFromFavoriteList(FavoriteTrackListUI.playlistId, FavoriteTrackListUI.playlistName, arrayOfInt1[0], this.ui.unusedCounter);
   this.ui.onResume();
 }
 else
 {
   Toast.makeText(this.ui, "Track is in Use Can't delete", Toast.LENGTH_SHORT).show();
 }
 }
 }
