/*
 * Removes the long-pressed track from the current favorites playlist, unless it is the track last
 * played from that same playlist. The track's index comes from selectedPosition, which
 * TrackLongClickListener sets. After a removal, onResume is called on the list activity to reload
 * the list.
 */
package com.pellatia.library;

import android.view.View;
import android.widget.Toast;

import com.pellatia.utils.LastPlayedTrack;

final class TrackDeleteClickListener
implements View.OnClickListener
{
private FavoriteTrackListUI ui;

TrackDeleteClickListener(FavoriteTrackListUI ui)
{
 this.ui = ui;
}

public final void onClick(View view)
{
 this.ui.actionPopup.popup.dismiss();
 FavoriteTrackListUI.framework.Pellatia_Command_GetTrackCount(FavoriteTrackListUI.playlistId, FavoriteTrackListUI.playlistName);
 int[] trackId = new int[1];
 int[] status = new int[1];
 if (this.ui.menuController.isMenuShowing())
   this.ui.menuController.hideMenu();
 // Looks up the id of the track at the long-pressed index, which TrackLongClickListener keeps in
 // selectedPosition.
 FavoriteTrackListUI.framework.Pellatia_Command_GetTrackList(FavoriteTrackListUI.playlistId, FavoriteTrackListUI.playlistName, this.ui.selectedPosition, 1, trackId, status);
 String lastPlayedPath = "";
 // Tracks are compared by the string returned for info field 10, not by their ids.
 String trackPath = FavoriteTrackListUI.framework.Pellatia_Command_GetTrackInfo(trackId[0], 10, "");
 String lastPlaylistName;
 if (LastPlayedTrack.isPresent(this.ui.preferences))
 {
   String lastTitle = this.ui.preferences.getString("lptTitle", "");
   int lastPlayedId = LastPlayedTrack.getIntValue("lptTrackId", this.ui.preferences);
   lastPlaylistName = LastPlayedTrack.getStringValue("PlayListName", this.ui.preferences);
   lastPlayedPath = FavoriteTrackListUI.framework.Pellatia_Command_GetTrackInfo(lastPlayedId, 10, lastTitle);
 }
 else
 {
   lastPlaylistName = null;
 }
 // the track last played from this playlist cannot be removed
 if (lastPlayedPath.compareTo(trackPath) != 0)
 {
   FavoriteTrackListUI.framework.Pellatia_Command_RemoveTrackFromFavoriteList(FavoriteTrackListUI.playlistId, FavoriteTrackListUI.playlistName, trackId[0], this.ui.selectedPosition);
   this.ui.onResume();
 }
 else if (lastPlaylistName.compareTo(FavoriteTrackListUI.playlistName) != 0)
 {
   FavoriteTrackListUI.framework.Pellatia_Command_RemoveTrackFromFavoriteList(FavoriteTrackListUI.playlistId, FavoriteTrackListUI.playlistName, trackId[0], this.ui.selectedPosition);
   this.ui.onResume();
 }
 else
 {
   Toast.makeText(this.ui, "Track is in Use Can't delete", Toast.LENGTH_SHORT).show();
 }
 }
 }
