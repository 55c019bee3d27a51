package com.pellatia.library;

import android.view.View;
import android.widget.ExpandableListView;

/**
 * On playlists 2 and 3, tapping a group opens its tracks instead of expanding it.
 */
final class AudioArtistGroupClickListener
    implements android.widget.ExpandableListView.OnGroupClickListener
{

    private AudioArtistUI owner;

    AudioArtistGroupClickListener(AudioArtistUI audioartistui)
    {
        owner = audioartistui;
    }

    public final boolean onGroupClick(ExpandableListView expandablelistview, View view, int i, long l)
    {
        if(AudioArtistUI.playListId == 3 || AudioArtistUI.playListId == 2)
        {
            ArtistItem artistItem = (ArtistItem)owner.adapter.getGroup(i);
            AudioArtistUI.showTrackList(owner, artistItem.title, artistItem.index, 1);
            return true;
        } else
        {
            // Returning false on playlist 1 lets the group expand normally.
            return false;
        }
    }

}
