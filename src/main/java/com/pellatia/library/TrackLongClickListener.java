/*
 * Records the long-pressed position and row view on the list activity for the action listeners,
 * then shows a quick-action popup anchored to that row.
 */
package com.pellatia.library;

import android.view.View;
import android.widget.AdapterView;

import com.pellatia.utils.QuickActionPopup;

final class TrackLongClickListener
implements AdapterView.OnItemLongClickListener
{
private FavoriteTrackListUI ui;

TrackLongClickListener(FavoriteTrackListUI ui)
{
 this.ui = ui;
}

public final boolean onItemLongClick(AdapterView parent, View view, int position, long id)
{
 this.ui.selectedPosition = position;
 this.ui.selectedRowView = view;
 // playlists 6 and 7 offer no removal action
 if ((FavoriteTrackListUI.playlistId == 6) || (FavoriteTrackListUI.playlistId == 7))
 {
   this.ui.actionPopup = new QuickActionPopup(view);
   this.ui.actionPopup.addAction(this.ui.playItem);
   this.ui.actionPopup.addAction(this.ui.trackInfoItem);
   this.ui.actionPopup.setLayoutMode(3);
   this.ui.actionPopup.showAtAnchor();
 }
 else
 {
   // Other playlists also get the remove action, placed ahead of play and track info.
   this.ui.actionPopup = new QuickActionPopup(view);
   this.ui.actionPopup.addAction(this.ui.removeFromFavoriteItem);
   this.ui.actionPopup.addAction(this.ui.playItem);
   this.ui.actionPopup.addAction(this.ui.trackInfoItem);
   this.ui.actionPopup.setLayoutMode(3);
   this.ui.actionPopup.showAtAnchor();
 }
 // Returning true consumes the long press, so no ordinary item click follows it.
 return true;
 }
 }
