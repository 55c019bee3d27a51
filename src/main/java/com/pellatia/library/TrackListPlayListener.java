/*
 * Handles a popup action for the long-pressed track. It passes the track's title through the
 * shared intent, resolves the stored position to a track id and shows that track's details through
 * FavoriteMenu.
 */
package com.pellatia.library;

import android.view.View;

import com.pellatia.utils.FavoriteMenu;

final class TrackListPlayListener
    implements android.view.View.OnClickListener
{

    private TrackListUI trackList;

    TrackListPlayListener(TrackListUI trackListUI)
    {
        trackList = trackListUI;
    }

    public final void onClick(View view)
    {
        int trackId[] = new int[1];
        int status[] = new int[1];
        trackList.actionPopup.popup.dismiss();
        TrackViewHolder holder = (TrackViewHolder)trackList.selectedRowView.getTag();
        TrackListUI.intent.putExtra("TrackTitle", holder.titleView.getText());
        new FavoriteMenu(13, trackList);
        // A nonzero sort order means the list is shown reversed, so the position is mirrored in
        // place; for example, trackCount 10 and position 2 give 7.
        if(trackList.controller.loadSortOrder()!=0)
        {
        trackList.savedPosition = (TrackListUI.trackCount - trackList.savedPosition) - 1;
        }
        // Fetches one track id at that position into trackId[0].
        TrackListUI.commandFramework.Pellatia_Command_GetTrackList(TrackListUI.playlistId, TrackListUI.playlistName, trackList.savedPosition, 1, trackId, status);
        FavoriteMenu.setCurrentTrackId(trackId[0]);
        FavoriteMenu.showCurrentTrackDetails();
    }

}
