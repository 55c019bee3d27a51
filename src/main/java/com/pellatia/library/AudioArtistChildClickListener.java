/*
 * Opens the track list for a tapped album child on playlist 1, passing the album's title and its
 * level-2 index. On other playlists this listener does nothing.
 */
package com.pellatia.library;

import android.view.View;
import android.widget.ExpandableListView;

final class AudioArtistChildClickListener
    implements android.widget.ExpandableListView.OnChildClickListener
{

    private AudioArtistUI owner;

    AudioArtistChildClickListener(AudioArtistUI ui)
    {
        owner = ui;
    }

    public final boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id)
    {
        if(AudioArtistUI.playListId == 1)
        {
            ArtistItem artistItem = (ArtistItem)owner.adapter.getChild(groupPosition, childPosition);
            AudioArtistUI.showTrackList(owner, artistItem.title, artistItem.index, 2);
        }
        // Returning false leaves the click unconsumed, so the list's default child handling still
        // runs.
        return false;
    }

}
