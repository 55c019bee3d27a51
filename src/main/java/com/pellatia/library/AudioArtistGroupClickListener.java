/*
 * Opens the track list of a tapped group on playlists 2 and 3, whose groups have no children.
 */
package com.pellatia.library;

import android.view.View;
import android.widget.ExpandableListView;

final class AudioArtistGroupClickListener
    implements android.widget.ExpandableListView.OnGroupClickListener
{

    private AudioArtistUI owner;

    AudioArtistGroupClickListener(AudioArtistUI ui)
    {
        owner = ui;
    }

    public final boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id)
    {
        if(AudioArtistUI.playListId == 3 || AudioArtistUI.playListId == 2)
        {
            ArtistItem artistItem = (ArtistItem)owner.adapter.getGroup(groupPosition);
            AudioArtistUI.showTrackList(owner, artistItem.title, artistItem.index, 1);
            // Returning true consumes the click, so the group does not expand.
            return true;
        } else
        {
            // On playlist 1 the default handling expands or collapses the artist's albums.
            return false;
        }
    }

}
