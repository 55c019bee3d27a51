package com.pellatia.library;

import android.view.View;

/**
 * Plays the long-pressed track on its own, stopping whatever is playing first.
 */
final class TrackListReverseListener
    implements android.view.View.OnClickListener
{

    private TrackListUI trackList;

    TrackListReverseListener(TrackListUI trackListUI)
    {
        trackList = trackListUI;
    }

    public final void onClick(View view)
    {
        trackList.actionPopup.popup.dismiss();
        int trackId[] = new int[1];
        int status[] = new int[1];
        if (trackList.controller.isMenuShowing())
        {
            trackList.controller.hideMenu();
        }
        // the list is shown in reverse order: map the position to the stored order
        if(trackList.controller.loadSortOrder()!=0)
        {
        // With a non-zero sort order the list is reversed. For example, with trackCount 10 the
        // shown position 2 maps to stored index 7. This overwrites savedPosition itself, so
        // running it twice would undo it.
        trackList.savedPosition = (TrackListUI.trackCount - trackList.savedPosition) - 1;
        }
        // Fetches one track id at the mapped position into trackId[0].
        TrackListUI.commandFramework.Pellatia_Command_GetTrackList(TrackListUI.playlistId, TrackListUI.playlistName, trackList.savedPosition, 1, trackId, status);
        trackList.controller.setTrackIds(trackId, 1);
        trackList.controller.showAddToFavoritesMenu();
    }

}
